/*
 * Once the user confirms, shows a "Deleting..." dialog and runs DeleteTask on a new thread. The
 * Handler is created here, on the thread that delivers the click, so DeleteTask can post the
 * dismissal back to that thread.
 */
package app.maps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

	final DeleteClickListener clickListener;
	
	DeleteConfirmListener(DeleteClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		AlertDialog ad = new AlertDialog.Builder(clickListener.activity).setMessage(
				clickListener.localizer.getString("Deleting") + "...").show();
		Handler h = new Handler();
		new Thread(new DeleteTask(this, h, ad)).start();
	}
	
}
