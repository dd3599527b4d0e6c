/*
 * Caches a row's child views so adapters run findViewById once per inflated row; each adapter
 * fills only the fields its own layout has, and the rest stay null.
 */
package x.jsw.cam.UI;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ItemHolder {
	/*****Dev******/
	public TextView N;
	public TextView O;
	public Button B;
	public View I;
	/*****Alarm******/
	public ImageView TI;
	public TextView S;
	public ImageView T;
	/***Photo******/
	public ProgressBar P;
	public CheckBox CB;
	/*****File*************/
	public xListGridView GV;
	public ImageView SI;
}
