/*
 * Holds one playback host reference, null by default, for POI screens to look up.
 */
package audio;

/** Holds the current playback host, the one the POI screens attach themselves to. */
public class AudioRegistry {

	private PlaybackHost host;

	public PlaybackHost getHost() {
		return host;
	}
}
