/*
 * On a play event, unpauses the activity's audio player, attaches a completion listener and plays
 * the activity's current voice, unless the voice player is already playing.
 */
package hu.miraria.guideathand.poi_module;

import audio.AudioPlayer;

class VoicePlayListener implements AudioPlayer.PlayListener {

	final VoiceClickListener clickListener;

	VoicePlayListener(VoiceClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onPlay() {

		// The guard stops repeated play events from restarting a voice that is already playing.
		if (clickListener.voicePlayer.isPlaying()) {
			return;
		}

		clickListener.activity.audioPlayer.setPaused(false);

		clickListener.voicePlayer.setCompletionListener(new VoiceCompletionListener(this));

		clickListener.voicePlayer.play(clickListener.activity.currentVoiceId);
	}
}
