/*
 * Feeds a Gallery widget one full-size page per file in a list. getCount follows the list size,
 * and getView decodes the file for the requested position afresh on each call, with no recycling.
 * A path ending in "avi" gets a fixed video drawable instead. The bitmap goes into a MyImageView
 * that is given the bitmap's width and height. getItem and getItemId return constants, so callers
 * can only address pages by position.
 */
package x.jsw.cam.UI.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.io.File;
import java.util.List;

import x.jsw.cam.R;

public class GalleryAdapter extends BaseAdapter {

	private Context context;
	public List<File> thumbnailSoures;
	/**
	 * Holds only the bitmap from the latest getView call; each call overwrites it.
	 */
	private Bitmap mBmp;
	
    public GalleryAdapter(Context context,List<File> thumbnailSoures){  
    	this.context = context;
    	this.thumbnailSoures = thumbnailSoures;
    }  
    public int getCount()  
    {  
        return thumbnailSoures.size();
    }  

    public Object getItem(int position)  
    {  
        return null;  
    }  

    public long getItemId(int position)  
    {  
        return 0;  
    }  

    @SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent)  
    {  
    	String bmpFileName = thumbnailSoures.get(position).getAbsolutePath();
    	// The suffix is checked without a dot, so "clip.avi" matches, and so does any path that
    	// simply ends in those three letters.
    	if (bmpFileName.endsWith("avi")) {
			mBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.video);
		} else {
			// decodeFile returns null for a file that is no picture; its page then stays empty.
			mBmp = BitmapFactory.decodeFile(bmpFileName);
		}
    	
		// Passing 0 for both sizes when decoding failed keeps the null bitmap from being
		// dereferenced here.
		MyImageView view = new MyImageView(context, mBmp == null ? 0 : mBmp.getWidth(), mBmp == null ? 0 : mBmp.getHeight());
		view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT)); 
		view.setImageBitmap(mBmp);
		
        return view;        
    }  
}
