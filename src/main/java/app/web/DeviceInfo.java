package app.web;

import config.PreferenceStore;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.util.UUID;

/**
 * Identifies this installation.
 */
public class DeviceInfo {

	private final GuideAtHandApplication app;

	public DeviceInfo(GuideAtHandApplication app) {
		this.app = app;
	}

	/**
	 * A random UUID made on first use and kept as the preference "device_id".
	 */
	public synchronized String getDeviceId() {
		PreferenceStore store = app.getRegistrableSingleton(PreferenceStore.class);
		String id = (String) store.get("device_id");
		if (id == null) {
			id = UUID.randomUUID().toString();
			store.put("device_id", id);
		}
		return id;
	}
}
