/*
 * Wraps one MediaPlayer at a time for POI voices: play, reload and stop always release the old
 * instance before a new one is prepared. A position given to seekTo while nothing is loaded is
 * held and applied once by the next prepare. When a voice ends, finished() releases it before
 * calling the completion listener and then the end listener, so both see isPlaying() false.
 */
package audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import config.AppConfig;

import hu.miraria.guideathand.poi_module.POIViewActivity;

import java.io.IOException;

/**
 * The voice player: plays one POI voice at a time, the file {@code <voiceId>.gh} of the data dir,
 * over a MediaPlayer.
 */
public class VoicePlayer {

	/** Told when a voice has played to its end. */
	public interface SoundListener {
		void onFinished();
	}

	/** Whether the voice should go on when the user comes back to a POI screen. */
	public static boolean resumeOnReturn = false;

	private MediaPlayer player;
	private String voiceId;
	private boolean paused = false;
	private int startPosition = 0;
	private SoundListener completionListener;
	private SoundListener endListener;

	/** Plays the voice from its start, or from the position given to seekTo while none was loaded. */
	public void play(String voiceId) {
		// Releasing first keeps at most one MediaPlayer; stop leaves startPosition alone, so a
		// pending seek still applies.
		stop();
		this.voiceId = voiceId;
		// A failed prepare leaves player null, so nothing plays and isPlaying() stays false.
		if (prepare()) {
			player.start();
		}
	}

	public void pause() {
		if (player != null && !paused) {
			player.pause();
			paused = true;
		}
	}

	public void resume() {
		if (player != null && paused) {
			player.start();
			paused = false;
		}
	}

	public void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		paused = false;
	}

	/** Loads the last voice again from its start, paused, so that play on the panel starts it anew. */
	public void reload() {
		stop();
		if (voiceId != null && prepare()) {
			// Marking it paused makes isPlaying() and isPaused() both true, so AudioPlayer.play
			// resumes this instance.
			paused = true;
		}
	}

	/** Seeks the loaded voice; without one, the next play starts at this position. */
	public void seekTo(int position) {
		if (player != null) {
			player.seekTo(position);
		} else {
			startPosition = position;
		}
	}

	public int getPosition() {
		return player != null ? player.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return player != null ? player.getDuration() : 0;
	}

	/** Whether a voice is loaded and not yet finished, paused or not. */
	public boolean isPlaying() {
		return player != null;
	}

	/** Whether no voice sounds now: none is loaded or the loaded one is paused. */
	public boolean isPaused() {
		return player == null || paused;
	}

	/** Lets the volume keys of the screen showing the player set the voice's volume. */
	public void setActivity(POIViewActivity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public void setCompletionListener(SoundListener listener) {
		completionListener = listener;
	}

	public SoundListener getCompletionListener() {
		return completionListener;
	}

	public boolean hasCompletionListener() {
		return completionListener != null;
	}

	public void setEndListener(SoundListener listener) {
		endListener = listener;
	}

	private boolean prepare() {
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(AppConfig.getDataPath(voiceId + ".gh"));
			mp.prepare();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			Log.e(VoicePlayer.class.getName(), "Cannot play voice " + voiceId, e);
			mp.release();
			return false;
		}
		// Applied once, then cleared: seekTo(4000) before play("a") starts "a" at 4 s and later
		// voices at 0.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.setOnCompletionListener(done -> finished());
		player = mp;
		return true;
	}

	private void finished() {
		stop();
		// Copied to locals so a listener that replaces the other one does not change who is told
		// this time.
		SoundListener completion = completionListener;
		SoundListener end = endListener;
		if (completion != null) {
			completion.onFinished();
		}
		if (end != null) {
			end.onFinished();
		}
	}
}
