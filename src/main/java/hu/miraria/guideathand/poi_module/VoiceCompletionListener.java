package hu.miraria.guideathand.poi_module;

import audio.VoicePlayer;

class VoiceCompletionListener implements VoicePlayer.SoundListener {

	final VoiceSeekListener seekListener;

	VoiceCompletionListener(VoiceSeekListener seekListener) {
		this.seekListener = seekListener;
	}
	
	@Override
	public void onFinished() {
		seekListener.clickListener.activity.audioPlayer.setPaused(true);                    						
	}
}
