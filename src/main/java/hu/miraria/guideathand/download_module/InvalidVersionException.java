/*
 * Checked exception that fetchList throws when the update server answers with its invalid-version
 * line.
 */
package hu.miraria.guideathand.download_module;

/** The update server's answer that this app version can no longer get content. */
public class InvalidVersionException extends Exception {

	public InvalidVersionException(String message) {
		super(message);
	}
}
