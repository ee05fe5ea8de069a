package game.syronor.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import game.syronor.eula.R;

/**
 * Privacy dialog built once from a layout, with buttons to view the policy, reset consent or
 * close.
 */
public class ppresetDialog{
	public AlertDialog dialog = null;
	private Activity activity;

	public View dialogView = null;

	

	public ppresetDialog(Activity activity) {
		this.activity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
        // The view is inflated once and reused for each dialog, so the same view must not be
        // attached to two dialogs at once; the isShowing check below prevents that, and a closed
        // dialog gives the view up before the next one takes it.
        dialogView = inflater.inflate(R.layout.prybacy_dialog,  null);
        ((Button)dialogView.findViewById(R.id.dialog_text_pp)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EulaActivity2.showPrivacyPolicy(ppresetDialog.this.activity);
				// dialog is null until choiceDialogView has run, so a click before that only runs
				// the action.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			
		});
        ((Button)dialogView.findViewById(R.id.dialog_consent_reset)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConsentActivity.showResetConsentMessage(ppresetDialog.this.activity);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			
		});
        ((Button) dialogView.findViewById(R.id.dialog_pp_close)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			
		});
	}
	
	
	public void choiceDialogView() {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {		
				// Returns while a dialog is showing so that the shared view is not given a second
				// parent.
				if ((dialog != null) && (dialog.isShowing())) {
					return;
				}
				// no such dialog, display it
				if (dialogView.getParent() != null) {
					((ViewGroup) dialogView.getParent()).removeView(dialogView);
				}
				dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
								.setView(dialogView)
								.create();
				dialog.show();
			}
		});
	}

	


}
