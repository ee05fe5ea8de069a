/*
 * Shows a Yes/No alert on the UI thread with a title and message from the caller. Yes calls
 * ConsentActivity.showResetConsentForm, and No only closes the dialog.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import game.syronor.eula.R;

public class messageDialog {
	public AlertDialog dialog;
	private Activity activity;
	public String title;
	public String message; 
	
	public messageDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The text is stored in fields and read when the runnable runs, so a later call made before
	 * that point changes the text that gets shown.
	 */
	public void consentDialogView(final String title, final String message) {
		this.title = title;
		this.message = message;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A call made while the earlier dialog is still showing is dropped, so only one
				// dialog is visible at a time.
				if ((dialog != null) && (dialog.isShowing())) {
					return;
				}
				// no such dialog, display it
				dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle(messageDialog.this.title)
					.setMessage(messageDialog.this.message)
					.setPositiveButton(activity.getString(R.string.eula2_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ConsentActivity.showResetConsentForm(activity);
							}
						})
					.setNegativeButton(activity.getString(R.string.eula2_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
					.show();
			}
		});
	}
}
