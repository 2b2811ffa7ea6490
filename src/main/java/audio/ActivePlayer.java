/*
 * Playback host whose stop only clears the POI screen it is attached to.
 */
package audio;

/** A playback host that is playing on its own; stopping it detaches it from its screen. */
public class ActivePlayer extends PlaybackHost {

	public void stop() {
		setActivity(null);
	}
}
