package x.jsw.cam.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import x.jsw.cam.R;

/**
 * Shows a help layout in a dialog; the help pages carry no close control of their own, so a tap
 * anywhere on the page or outside it closes the dialog.
 */
public class xToastHelpDialog {

	/**
	 * The dialog is returned but not shown; the caller must call show().
	 */
	public static Dialog createDialog(Context context, int layoutId) {
		final Dialog dialog = new Dialog(context, R.style.toast_dialog);
		View v = LayoutInflater.from(context).inflate(layoutId, null);
		// The listener sits on the inflated root, so a clickable child inside the layout takes its
		// own taps and does not close the dialog.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(v);
		// The back key cancels as well.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
