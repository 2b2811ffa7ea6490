package f5;

/** Holds the current playback host, the one the POI screens attach themselves to. */
public class MapInfo {

	private PlaybackHost host;

	public PlaybackHost getHost() {
		return host;
	}
}
