/*
 * Displays the media files found under a directory as a full-screen swipeable gallery, opening at
 * a given index, with a filename label and a play icon for avi entries. Selecting an item records
 * its full path in fileFullName, which Share and the delete dialog later use, and clears the
 * pinch-zoom state. A two-finger touch handler grows or shrinks the selected view by rewriting its
 * layout size, and tapping an avi entry hands it to an external video player. Deleting a file
 * reloads the adapter's list and closes the screen.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import x.jsw.cam.UI.gallery.GalleryAdapter;
import x.jsw.cam.UI.gallery.MyGallery;

import x1.Studio.Core.Util.FileUtil;

public class GalleryActivity extends Activity implements View.OnTouchListener {
	private TextView fileNameText;// 显示文件名
	private ImageView imagePlay;// 视频播放按钮
	private MyGallery gallery;
	private GalleryAdapter adapter;
	/**
	 * Filled once in onCreate; the selection and click listeners index it with the positions the
	 * gallery reports.
	 */
	private List<File> ThumbnailFileList;
	private boolean isScale = false;// 判断是否可以缩放
	/**
	 * Holds the squared pointer spacing (see Spacing) at the last applied zoom step, not a true
	 * distance.
	 */
	private float beforeLenght = 0.0f; // 两触点距离
	private float afterLenght = 0.0f; // 两触点距离
	private String filePath;// 文件路径
	private String fileFullName;// 文件完整路径(含名称)
	/**
	 * Multiplier applied to the 480 x 854 base size of the selected view; reset to 1 whenever the
	 * selection changes.
	 */
	private float currentScale = 1.0f;// 拉伸缩放比率
	private Animation ConbarAnimation = null;
	private boolean IsHideBar = false;
	private RelativeLayout ControlBarLayout;// 控制栏

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏显示
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_gallery);

		// The launching intent must carry extras with a directory under "path" and a start index
		// under "position", since getExtras() is dereferenced directly.
		filePath = getIntent().getExtras().getString("path");
		int position = getIntent().getExtras().getInt("position");
		ThumbnailFileList = FileUtil.GetThumbnailFileList(filePath);

		fileNameText = (TextView) findViewById(R.id.filename_tv);
		imagePlay = (ImageView) findViewById(R.id.image_play);
		gallery = (MyGallery) findViewById(R.id.gallery);
		// 关闭边缘渐隐效果
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		adapter = new GalleryAdapter(GalleryActivity.this, ThumbnailFileList);

		gallery.setAdapter(adapter);
		gallery.setOnTouchListener(this);
		// 获得屏幕尺寸
		screenWidth = this.getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		screenHeight = this.getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		// Jumps to the requested start index before the selection listener is installed.
		gallery.setSelection(position);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String fileName = ThumbnailFileList.get(position).getName();
				// Share and deleteFile act only on this path, so it follows the current selection.
				fileFullName = ThumbnailFileList.get(position).toString();
				fileNameText.setText(fileName);
				// Reuses the inner listener just to clear zoom state, so the next pinch starts
				// from scale 1 with no stored spacing.
				new GalleryChangeListener().onItemSelected(parent, view, position, id);
				// Names ending in "avi" are treated as videos: the play icon is shown for them and
				// hidden for everything else.
				if (fileName.endsWith("avi")) {
					if (imagePlay.getVisibility() == View.GONE)
						imagePlay.setVisibility(View.VISIBLE);
				} else {
					if (imagePlay.getVisibility() == View.VISIBLE)
						imagePlay.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (imagePlay.getVisibility() == View.VISIBLE)
					imagePlay.setVisibility(View.GONE);
			}
		});
		// 视频播放事件
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String fileName = ThumbnailFileList.get(position).getName();
				if (fileName.endsWith("avi")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					File video = new File(
							ThumbnailFileList.get(position).toString());
					intent.setDataAndType(Uri.fromFile(video), "video/*");
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Display size in pixels captured in onCreate; being static, every instance shares the most
	 * recently stored values.
	 */
	public static int screenWidth;
	public static int screenHeight;

	// 获取两触点距离
	private float Spacing(MotionEvent event) {
		// Returns the floored squared distance between the first two pointers, with no square
		// root: pointers at (0,0) and (3,4) give 25, not 5, so each 5.0 threshold below compares
		// against this squared value.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.floor(x * x + y * y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer index, so a second finger going down arrives as
		// ACTION_POINTER_DOWN whichever slot it occupies.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// 获取两触点距离
			beforeLenght = Spacing(event);
			// 缩放条件
			if (beforeLenght > 5.0f) {
				// Zooming is armed only when the second finger lands more than about 2.2 pixels
				// (squared spacing above 5) from the first.
				isScale = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (isScale) {
				afterLenght = Spacing(event);
				// Returns without consuming the event when the fingers have nearly merged.
				if (afterLenght < 5.0f)
					return false;
				float gapLenght = afterLenght - beforeLenght;
				if (gapLenght != 0) {
					float beishu = 0;
					// Changes of 5 or less are not applied and beforeLenght is kept, so small
					// moves accumulate until they pass the threshold.
					if (Math.abs(gapLenght) > 5f) {
						// The scale step is the squared-spacing change divided by 854: a change of
						// 427 adds 0.5, a change of -854 subtracts 1.
						beishu = gapLenght / 854;// 拉伸倍数
						// 动画
						Animation myAnimation_Scale = new ScaleAnimation(
								currentScale, currentScale + beishu,
								currentScale, currentScale + beishu,
								Animation.RELATIVE_TO_SELF, 0.5f,
								Animation.RELATIVE_TO_SELF, 0.5f);
						myAnimation_Scale.setDuration(100);
						myAnimation_Scale.setFillAfter(true);
						myAnimation_Scale.setFillEnabled(true);
						currentScale = currentScale + beishu;

						// Resizes the selected view directly; at currentScale 1.5 it becomes 720 x
						// 1281 pixels, with the int cast truncating any fraction.
						gallery.getSelectedView().setLayoutParams(
								new Gallery.LayoutParams((int) (480 * currentScale),
										(int) (854 * currentScale)));
						beforeLenght = afterLenght;
					}
					// Any nonzero spacing change is consumed so the gallery does not also scroll;
					// an unchanged spacing breaks out and returns false.
					return true;
				}
				break;
			}
		// A non-scaling ACTION_MOVE has no break and falls through here, which only leaves isScale
		// false.
		case MotionEvent.ACTION_POINTER_UP:
			isScale = false;
			break;
		}
		return false;
	}

	/**
	 * Serves as a reset hook for the selection listener, clearing the zoom scale and both stored
	 * spacings.
	 */
	private class GalleryChangeListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			currentScale = 1.0f;
			isScale = false;
			beforeLenght = 0.0f;
			afterLenght = 0.0f;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

	public void Share(View v) {
		Intent share = new Intent(Intent.ACTION_SEND);
		// Shares whichever file the last selection recorded, as a file Uri with a wildcard MIME
		// type.
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileFullName)));
		share.setType("*/*");
		startActivity(Intent.createChooser(share, "发送给好友"));
	}

	public void Delete(View v) {
		deleteFile();
	}

	/**
	 * 删除文件
	 */
	private void deleteFile() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.File_Delete_Msg);
		// 设置确定按钮
		builder.setPositiveButton(R.string.app_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a successful delete refreshes the adapter and closes the gallery;
						// on failure this handler does nothing more.
						if (FileUtil.DeleteFile(fileFullName)) {
							updateGallery();
							dialog.dismiss();
							finish();
						}
					}
				});

		// 设置取消按钮，关闭对话框
		builder.setNegativeButton(R.string.app_cannel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// 显示
		builder.show();
	}

	/**
	 * 更新图集
	 */
	private void updateGallery() {
		// Rescans filePath and hands the new list to the adapter before asking the gallery to
		// redraw.
		adapter.thumbnailSoures = FileUtil.GetThumbnailFileList(filePath);
		adapter.notifyDataSetChanged();
	}

	public void back(View v) {
		this.finish();
	}
}
