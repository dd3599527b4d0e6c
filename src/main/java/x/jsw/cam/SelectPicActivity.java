package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import x.jsw.cam.UI.xToast;

/**
 * Lets the user take a photo or pick a picture; returns RESULT_OK with the picture's file path
 * under "photo_path" (UpdateUserInfoActivity uploads it as the avatar).
 */
public class SelectPicActivity extends Activity {

	private static final int TAKE_PHOTO_CODE = 1;
	private static final int PICK_PHOTO_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pic);
	}

	/**
	 * Asks for the camera app's own small picture (the "data" extra), which is saved to a fixed
	 * file in the app's external cache folder. No EXTRA_OUTPUT file: with the app's target SDK the
	 * system turns a file uri there into a media store entry, which the cache folder does not
	 * get, and an avatar needs no full-size photo.
	 */
	public void takePhoto(View v) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, TAKE_PHOTO_CODE);
	}

	public void pickPhoto(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, PICK_PHOTO_CODE);
	}

	public void goBack(View v) {
		this.finish();
	}

	private File getPhotoFile() {
		return new File(getExternalCacheDir(), "photo.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		String picPath = null;
		if (requestCode == TAKE_PHOTO_CODE && data != null && data.getExtras() != null) {
			picPath = savePhoto((Bitmap) data.getExtras().get("data"));
		} else if (requestCode == PICK_PHOTO_CODE && data != null && data.getData() != null) {
			picPath = getPath(data.getData());
		}
		if (picPath == null || !new File(picPath).exists()) {
			xToast.makeText(this, R.string.SelectPic_Fail).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("photo_path", picPath);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Null when there is no picture or it cannot be written.
	 */
	private String savePhoto(Bitmap photo) {
		if (photo == null) {
			return null;
		}
		File file = getPhotoFile();
		try {
			FileOutputStream out = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * A file uri gives its path; a content uri is looked up in the media store's data column.
	 */
	private String getPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
