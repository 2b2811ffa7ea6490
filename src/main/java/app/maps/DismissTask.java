/*
 * On the handler's thread, tells the manager's listener, if one is set, that the map list changed,
 * then closes the "Deleting..." dialog.
 */
package app.maps;

class DismissTask implements Runnable {
	
	final DeleteTask deleteTask;
	
	DismissTask(DeleteTask deleteTask) {
		this.deleteTask = deleteTask;
	}
	
	@Override
	public void run() {
		MapManager m = deleteTask.confirmListener.clickListener.manager;
		if(m.getListener() != null)
			m.getListener().onMapListChanged();
		deleteTask.dialog.dismiss();
	}
}
