package app.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Common dialogs.
 */
public class DialogUtils {

	/**
	 * Shows a question with a yes and a no button; a null listener only closes the dialog.
	 */
	public static void showYesNo(Activity activity, String message, String yes, DialogInterface.OnClickListener onYes,
			String no, DialogInterface.OnClickListener onNo) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(yes, onYes)
				.setNegativeButton(no, onNo)
				.show();
	}
}
