package g5;

import f5.MapInfo;
import f5.PlaybackHost;

/** A playback host that is playing on its own; stopping it ends it as the current host. */
public class ActivePlayer extends PlaybackHost {

	private final MapInfo registry;

	public ActivePlayer(MapInfo registry) {
		this.registry = registry;
	}

	public void stop() {
		setActivity(null);
		if (registry.getHost() == this) {
			registry.setHost(null);
		}
	}
}
