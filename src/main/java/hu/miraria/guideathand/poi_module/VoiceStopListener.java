package hu.miraria.guideathand.poi_module;

import d5.MapViewListener;

class VoiceStopListener implements MapViewListener.SoundListener {

	final VoiceClickListener clickListener;
	
	VoiceStopListener(VoiceClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void onFinished() {
		clickListener.activity.audioPlayer.setPaused(true);                				
	}
}
