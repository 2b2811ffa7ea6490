/*
 * Immutable record of one activity: id, recording date string, optional sync date, type, distance
 * in metres and duration in milliseconds, all set in the constructor.
 */
package records;

import java.io.Serializable;

/**
 * A recorded activity (run) the user kept.
 */
public class Track implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String date;
	private final String syncDate;
	private final String type;
	/**
	 * Together with the duration this gives the pace; for example, 5000 metres in 1800000 ms is 5
	 * km in half an hour.
	 */
	private final float distance;
	private final long duration;

	/**
	 * @param date     when it was recorded, "yyyy-MM-dd HH:mm:ss"
	 * @param syncDate when it was sent to the server, or null when not yet
	 * @param type     the kind of activity
	 * @param distance metres
	 * @param duration milliseconds
	 */
	public Track(int id, String date, String syncDate, String type, float distance, long duration) {
		this.id = id;
		this.date = date;
		this.syncDate = syncDate;
		this.type = type;
		this.distance = distance;
		this.duration = duration;
	}

	public int getId() {
		return id;
	}

	public String getDate() {
		return date;
	}

	public String getSyncDate() {
		return syncDate;
	}

	public String getType() {
		return type;
	}

	public float getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}
}
