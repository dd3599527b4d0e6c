/*
 * Builds a dialog from the context_cancel_dialog layout. Two text views get the caller's click
 * listeners, and a cancel text view dismisses the dialog. The dialog is kept in a public field so
 * dismiss() can close it later. createDialog must therefore run before dismiss(), or the field is
 * null.
 */
package x.jsw.cam.UI;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import x.jsw.cam.R;

public class xToastCancelDialog {
	
	public Dialog dialog;

	public Dialog createDialog(Context context, View.OnClickListener tip1OnClickListener, View.OnClickListener tip2OnClickListener){
		// Each call replaces the stored dialog, so dismiss() and the cancel button's handler both
		// act on the most recently created one.
		dialog = new Dialog(context, R.style.toast_dialog);
		View v = LayoutInflater.from(context).inflate(R.layout.context_cancel_dialog, null);
		
		TextView tip1Tv = (TextView) v.findViewById(R.id.help_step5);
		tip1Tv.setOnClickListener(tip1OnClickListener);
		
		TextView tip2Tv = (TextView) v.findViewById(R.id.tip_2);
		tip2Tv.setOnClickListener(tip2OnClickListener);
		
		TextView cancelBtn = (TextView) v.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Back cancels the dialog, while touches outside it are ignored.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		Window win = dialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		//设置自定义dialog的尺寸
		lp.width = DensityUtil.dip2px(context, 300);
		// The width is fixed at 300 passed through DensityUtil.dip2px, while the height follows
		// the content; the attributes are applied after setContentView.
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);

		return dialog;
	}
	
	public void dismiss(){
		// Skips the dismiss call when the dialog is not currently on screen.
		if(dialog.isShowing()){
			dialog.dismiss();
		}
	}
}
