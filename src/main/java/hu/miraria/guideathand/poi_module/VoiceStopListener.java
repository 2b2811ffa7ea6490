/*
 * Completion callback installed by VoiceClickListener that sets the activity's audio player back
 * to paused when the chosen voice ends.
 */
package hu.miraria.guideathand.poi_module;

import audio.VoicePlayer;

class VoiceStopListener implements VoicePlayer.SoundListener {

	final VoiceClickListener clickListener;
	
	VoiceStopListener(VoiceClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void onFinished() {
		clickListener.activity.audioPlayer.setPaused(true);                				
	}
}
