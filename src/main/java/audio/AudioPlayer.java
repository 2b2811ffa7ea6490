/*
 * Builds and drives the audio panel of a POI screen on top of VoicePlayer. init() must run once
 * the layout is set, since it adds the row into audio_control_panel. Each setter only stores a
 * flag and calls refresh(), which redraws every view from all flags together and does nothing
 * before init. While the panel is active and attached and the voice sounds, updatePosition reposts
 * itself on the main-thread handler to move the seek bar. A play press either resumes a paused
 * voice or goes to the PlayListener.
 */
package audio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import hu.miraria.guideathand_varmuzeum.R;

/**
 * The audio control panel of a POI screen: a play/pause button and a seek bar, built into the
 * layout's {@code audio_control_panel}, over the voice player.
 */
public class AudioPlayer {

	/** Told when play is pressed while no voice is paused, so the screen starts its voice. */
	public interface PlayListener {
		void onPlay();
	}

	/**
	 * Seek bar refresh period in milliseconds, so the position moves at most twice a second.
	 */
	private static final int UPDATE_INTERVAL = 500;

	private final Activity activity;
	private final VoicePlayer player;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One shared Runnable instance, so removeCallbacks can drop the pending update before a new
	 * one is posted.
	 */
	private final Runnable updater = this::updatePosition;
	private PlayListener playListener;
	private LinearLayout row;
	private ImageButton button;
	private SeekBar seekBar;
	/**
	 * Starts paused, so the first button press goes through play().
	 */
	private boolean paused = true;
	private boolean active = false;
	private boolean loading = false;
	private boolean detached = false;
	private boolean expanded = false;
	private boolean collapsed = false;

	public AudioPlayer(Activity activity, VoicePlayer player) {
		this.activity = activity;
		this.player = player;
	}

	/** Builds the button and the seek bar into the panel (once) and shows the current state. */
	public void init() {
		if (row == null) {
			row = new LinearLayout(activity);
			button = new ImageButton(activity);
			// When paused, the press goes through play(), which resumes or starts a voice;
			// otherwise it pauses the player and switches the icon back to play.
			button.setOnClickListener(v -> {
				if (paused) {
					play();
				} else {
					player.pause();
					setPaused(true);
				}
			});
			seekBar = new SeekBar(activity);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
					// Only user drags seek; the progress set by updatePosition also fires this
					// callback and must not seek the voice back.
					if (fromUser) {
						player.seekTo(position);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			row.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.addView(seekBar);
			((ViewGroup) activity.findViewById(R.id.audio_control_panel)).addView(row,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Runs on every call, so a second init only redraws.
		refresh();
	}

	/** Resumes the paused voice, or asks the play listener to start one. */
	public void play() {
		if (player.isPlaying() && player.isPaused()) {
			player.resume();
			setPaused(false);
		} else if (playListener != null) {
			playListener.onPlay();
		}
	}

	public void hide() {
		activity.findViewById(R.id.audio_control_container).setVisibility(View.GONE);
	}

	/** Leaves only the button, e.g. while the screen is scrolled down to its voice list. */
	public void collapse() {
		collapsed = true;
		refresh();
	}

	/** Active while a voice is loaded: only then the seek bar follows and moves it. */
	public void setActive(boolean active) {
		this.active = active;
		refresh();
	}

	/** Detached while its screen is stopped: the seek bar stops following the voice. */
	public void setDetached(boolean detached) {
		this.detached = detached;
		refresh();
	}

	/** Expanded puts the seek bar on its own row under the button, else beside it. */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		refresh();
	}

	/** The button cannot be pressed while the voice loads. */
	public void setLoading(boolean loading) {
		this.loading = loading;
		refresh();
	}

	/** Paused shows the play button, else the pause button. */
	public void setPaused(boolean paused) {
		this.paused = paused;
		refresh();
	}

	public void setPlayListener(PlayListener listener) {
		playListener = listener;
	}

	private void refresh() {
		if (row == null) {
			return;
		}
		row.setOrientation(expanded ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		seekBar.setLayoutParams(expanded
				? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				: new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		button.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
		button.setEnabled(!loading);
		seekBar.setVisibility(collapsed ? View.GONE : View.VISIBLE);
		seekBar.setEnabled(active);
		// An inactive bar is reset to 0 so no stale position stays on screen.
		if (!active) {
			seekBar.setProgress(0);
		}
		updatePosition();
	}

	private void updatePosition() {
		// Removing first keeps at most one pending update, since both refresh and the updater
		// itself call here.
		handler.removeCallbacks(updater);
		if (detached || !active) {
			return;
		}
		seekBar.setMax(player.getDuration());
		seekBar.setProgress(player.getPosition());
		// Polling stops while paused; the next setter call restarts it through refresh.
		if (!player.isPaused()) {
			handler.postDelayed(updater, UPDATE_INTERVAL);
		}
	}
}
