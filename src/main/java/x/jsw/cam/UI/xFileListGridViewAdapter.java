package x.jsw.cam.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import x.jsw.cam.Bean.FileInfo;
import x.jsw.cam.R;

/**
 * Grid of thumbnails for the files of one dated folder under Global.root; .avi files show the
 * video icon.
 */
public class xFileListGridViewAdapter extends BaseAdapter {
	/** Thumbnails are decoded at no more than about this many pixels a side. */
	private static final int THUMB_SIZE = 160;
	private Context context;
	private LayoutInflater mGroupInflater;
	public List<FileInfo> DataSource;
	private String folder;

	public xFileListGridViewAdapter(Context _context, List<FileInfo> _DataSource, String _folder)
	{
		this.context = _context;
		this.mGroupInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.DataSource = _DataSource;
		this.folder = _folder;
	}

	@Override
	public int getCount() {
		int sum = 0;
		if (this.DataSource != null) {
			sum = this.DataSource.size();
		}
		return sum;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		try {
			ItemHolder holder = null;
			if (convertView == null) {
				view = this.mGroupInflater.inflate(R.layout.item_file_grid, null);
				holder = new ItemHolder();
				holder.T = (ImageView) view.findViewById(R.id.file_grid_image);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemHolder) view.getTag();
			}
			String name = this.DataSource.get(position).getfileName();
			if (name.endsWith("avi")) {
				holder.T.setImageResource(R.drawable.video);
			} else {
				holder.T.setImageBitmap(getThumbnail(Global.root + folder + "/" + name));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Decodes the picture at a power-of-two reduction, so a 1280x720 snapshot is read at 160x90;
	 * null when the file is no picture.
	 */
	private Bitmap getThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= THUMB_SIZE
				&& options.outHeight / (sample * 2) >= THUMB_SIZE / 2) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
