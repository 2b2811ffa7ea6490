/*
 * Runs on a background thread. It pauses the map's download, so any active task stops and its
 * progress is saved, and then deletes the map through MapManager. Finally it posts DismissTask to
 * the handler so the UI work happens on the handler's thread.
 */
package app.maps;

import android.app.AlertDialog;
import android.os.Handler;

class DeleteTask implements Runnable {
	
	final DeleteConfirmListener confirmListener;
	final Handler handler;
	final AlertDialog dialog;
	
	DeleteTask(DeleteConfirmListener confirmListener, Handler handler, AlertDialog dialog) {
		this.confirmListener = confirmListener;
		this.handler = handler;
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		confirmListener.clickListener.manager.pauseItem(confirmListener.clickListener.map);
		confirmListener.clickListener.manager.deleteMap(confirmListener.clickListener.map);
		handler.post(new DismissTask(this));
	}
	
}
