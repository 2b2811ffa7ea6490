package hu.miraria.guideathand.poi_module;

import d5.MapViewListener;

class VoiceCompletionListener implements MapViewListener.SoundListener {

	final VoiceSeekListener seekListener;

	VoiceCompletionListener(VoiceSeekListener seekListener) {
		this.seekListener = seekListener;
	}
	
	@Override
	public void onFinished() {
		seekListener.clickListener.activity.audioPlayer.setPaused(true);                    						
	}
}
