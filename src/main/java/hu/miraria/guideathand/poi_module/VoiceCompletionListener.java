/*
 * Completion callback that shows the activity's audio player as paused when the voice ends,
 * reaching the activity through the play listener's click listener.
 */
package hu.miraria.guideathand.poi_module;

import audio.VoicePlayer;

class VoiceCompletionListener implements VoicePlayer.SoundListener {

	final VoicePlayListener playListener;

	VoiceCompletionListener(VoicePlayListener playListener) {
		this.playListener = playListener;
	}
	
	@Override
	public void onFinished() {
		playListener.clickListener.activity.audioPlayer.setPaused(true);                    						
	}
}
