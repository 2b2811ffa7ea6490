package app.maps;

/** A screen told by MapManager when the map list or downloads change, or where to show a map. */
public interface MapEventListener {

	void onMapListChanged();

	void onDownloadsChanged();

	void onZoomTo(int zoom);

	void onCenterTo(double lat, double lng);
}
