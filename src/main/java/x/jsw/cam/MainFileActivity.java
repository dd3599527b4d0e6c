/*
 * Shows the entries of the Global.root folder, leaving out any name containing "AD", in the
 * reverse of the order listFiles returns them. Each onResume first removes empty subfolders of
 * that root and then reloads the list. The existing adapter is then told to redraw.
 */
package x.jsw.cam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import x.jsw.cam.Bean.FileInfo;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xFileListAdapter;

public class MainFileActivity extends Activity {

	private xFileListAdapter adapter;

	private ListView fileListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_file);
		initView();
	}

	@Override
	public void onResume() {
		// Empty subfolders are removed before listing, so they never appear as entries.
		deleteDirectory(new File(Global.root));
		if (fileListView != null) {
			adapter.FileFolerList = getFileList();
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	/**
	 * Removes only direct subfolders that contain nothing; plain files and non-empty folders are
	 * kept, and nothing deeper is visited.
	 */
	public static void deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isDirectory() && f.listFiles().length == 0) {
					f.delete();
				}
			}
		}
	}

	private void initView() {
		fileListView = (ListView) findViewById(R.id.file_list);
		adapter = new xFileListAdapter(this, getFileList());
		fileListView.setAdapter(adapter);
	}

	public void goBack(View v) {
		this.finish();
	}

	private List<FileInfo> getFileList() {
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		File dir = new File(Global.root);
		if (dir.listFiles() != null) {
			File[] fileList = dir.listFiles();
			for (int i = fileList.length - 1; i >= 0; i--) {
				// Any name containing "AD" in any position is left out.
				if (!fileList[i].getName().contains("AD")) {
					fileInfos.add(new FileInfo(fileList[i].getName()));
				}
			}
			return fileInfos;
		} else {
			return fileInfos;
		}
	}
}
