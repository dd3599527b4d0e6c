/*
 * Two factory methods that build a short-duration Toast from the custom context_toast layout. It
 * sits at the bottom center, 80 pixels up. One method takes a string resource id and the other a
 * String; otherwise the two are identical. Callers must call show() on the result themselves.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import x.jsw.cam.R;

public class xToast  {
        
    public static Toast makeText(Context context,int resId){
    	
        Toast ValueToast = new Toast(context);
        // The y offset in setGravity is measured in pixels, so the distance from the bottom is the
        // same 80 pixels on every screen density.
        ValueToast.setGravity(Gravity.BOTTOM, 0, 80);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.context_toast, null);
        TextView MsgTextView =(TextView)view.findViewById(R.id.tvMsg);
        // The int overload of setText treats the value as a string resource id, so an unknown id
        // throws Resources.NotFoundException here.
        MsgTextView.setText(resId);
        ValueToast.setView(view);   
        ValueToast.setDuration(Toast.LENGTH_SHORT);
        
        return ValueToast;
    }

    public static Toast makeText(Context context,String Msg){
    	
        Toast ValueToast = new Toast(context);
        ValueToast.setGravity(Gravity.BOTTOM, 0, 80);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.context_toast, null);
        TextView MsgTextView =(TextView)view.findViewById(R.id.tvMsg);
        // A null message leaves the toast text empty.
        MsgTextView.setText(Msg);
        ValueToast.setView(view);   
        ValueToast.setDuration(Toast.LENGTH_SHORT);
        
        return ValueToast;
    }
}
