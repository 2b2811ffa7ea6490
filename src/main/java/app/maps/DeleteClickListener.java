/*
 * Asks for confirmation before a map is deleted. The localized confirm message has "%1" replaced
 * by the map's name. The Yes button passes this listener to DeleteConfirmListener, which reads the
 * manager, activity, localizer and map from its fields. The No button only closes the dialog.
 */
package app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import localization.Localizer;

class DeleteClickListener implements View.OnClickListener {

	final MapManager manager;
	final Activity activity;
	final Localizer localizer;
	final MapInfo map;

	DeleteClickListener(MapManager manager, Activity activity, Localizer localizer, MapInfo map) {
		this.manager = manager;
		this.activity = activity;
		this.localizer = localizer;
		this.map = map;
	}

	@Override
	public void onClick(final View view) {
		new AlertDialog.Builder(activity).setIcon(
				android.R.drawable.ic_dialog_alert).setMessage(
						localizer.getString("MapListDeleteConfirm")
						.replace("%1", map.getName()))
						.setPositiveButton(localizer.getString("MapAlertYes"), new DeleteConfirmListener(this))
						.setNegativeButton(localizer.getString("MapAlertNo"), null)
						.show();
	}
}
