package core;

/**
 * A registered service that holds caches or open resources which the application releases in free().
 */
public interface ManagedResource {

	/**
	 * Drops cached data; the service can still be used afterwards.
	 */
	default void clearCaches() {}

	/**
	 * Releases open resources, such as databases.
	 */
	default void close() {}
}
