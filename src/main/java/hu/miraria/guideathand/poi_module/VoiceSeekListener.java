package hu.miraria.guideathand.poi_module;

import audio.AudioPlayer;

class VoiceSeekListener implements AudioPlayer.PlayListener {

	final VoiceClickListener clickListener;

	VoiceSeekListener(VoiceClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onPlay() {

		if (clickListener.mapViewListener.isPlaying()) {
			return;
		}

		clickListener.activity.audioPlayer.setPaused(false);

		clickListener.mapViewListener.setCompletionListener(new VoiceCompletionListener(this));

		clickListener.mapViewListener.play(clickListener.activity.currentPoiId);
	}
}
