/*
 * Click handler for an extra voice row. It stops the running voice and any registered active
 * player, marks the activity for forceReload so back stops audio, and plays the chosen voice. It
 * then updates the activity's player state and currentVoiceId, so the play button and the
 * completion listeners refer to the new voice.
 */
package hu.miraria.guideathand.poi_module;

import android.view.View;

import audio.ActivePlayer;
import audio.AudioRegistry;
import audio.PlaybackHost;
import audio.VoicePlayer;

import hu.miraria.guideathand.poi_module.model.POIVoice;

class VoiceClickListener implements View.OnClickListener {

	final POIViewActivity activity;
	final VoicePlayer voicePlayer;
	final AudioRegistry audioRegistry;
	final POIVoice voice;

	VoiceClickListener(POIViewActivity activity, VoicePlayer voicePlayer, AudioRegistry audioRegistry, POIVoice voice) {
		this.activity = activity;
		this.voicePlayer = voicePlayer;
		this.audioRegistry = audioRegistry;
		this.voice = voice;
	}

	@Override
	public void onClick(View v) {
		voicePlayer.stop();
		POIViewActivity.setForceReload(activity, true);
		PlaybackHost current = audioRegistry.getHost();
		if (current instanceof ActivePlayer) {
			((ActivePlayer) current).stop();
		}
		voicePlayer.setCompletionListener(new VoiceStopListener(this));
		voicePlayer.play(Integer.toString(voice.getId()));
		activity.audioPlayer.setPaused(false);
		activity.audioPlayer.setActive(true);
		activity.voicePlaying = true;
		activity.currentVoiceId = Integer.toString(voice.getId());

		activity.audioPlayer.setPlayListener(new VoicePlayListener(this));
	}
}
