/*
 * Static helpers that show and close one shared, non-cancelable ProgressDialog with an empty
 * title. The message comes either from a String or from a string resource id. Only the most
 * recently shown dialog is referenced, so close acts on that one alone.
 */
package x.jsw.cam.UI;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class xProgressDialog {
    
    static ProgressDialog  progressDialog  = null;
    
    public static void showMsg(String msg, Context context, final DialogInterface.OnKeyListener event) {
        
        progressDialog = ProgressDialog.show(context, "", msg);
        // With cancel disabled, Back does not dismiss the dialog; the supplied key listener is the
        // only place key presses are handled.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(event);
    }
    
    public static void showMsg(int res, Context context, final DialogInterface.OnKeyListener event) {
        
        progressDialog = ProgressDialog.show(context, "",
            context.getResources().getString(res));
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(event);
    }
    
    /**
     * Does nothing if no dialog was shown or it is already hidden; the field is cleared only after
     * an actual dismiss.
     */
    public static void close() {
        
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
}
