package hu.miraria.guideathand.poi_module;

import android.view.View;

import audio.ActivePlayer;
import audio.AudioRegistry;
import audio.PlaybackHost;
import audio.VoicePlayer;

import hu.miraria.guideathand.poi_module.model.POIVoice;

class VoiceClickListener implements View.OnClickListener {

	final POIViewActivity activity;
	final VoicePlayer mapViewListener;
	final AudioRegistry mapInfo;
	final POIVoice voice;

	VoiceClickListener(POIViewActivity activity, VoicePlayer mapViewListener, AudioRegistry mapInfo, POIVoice voice) {
		this.activity = activity;
		this.mapViewListener = mapViewListener;
		this.mapInfo = mapInfo;
		this.voice = voice;
	}

	@Override
	public void onClick(View v) {
		mapViewListener.stop();
		POIViewActivity.setForceReload(activity, true);
		PlaybackHost current = mapInfo.getHost();
		if (current instanceof ActivePlayer) {
			((ActivePlayer) current).stop();
		}
		mapViewListener.setCompletionListener(new VoiceStopListener(this));
		mapViewListener.play(Integer.toString(voice.getId()));
		activity.audioPlayer.setPaused(false);
		activity.audioPlayer.setActive(true);
		activity.voicePlaying = true;
		activity.currentPoiId = Integer.toString(voice.getId());

		activity.audioPlayer.setPlayListener(new VoiceSeekListener(this));
	}
}
