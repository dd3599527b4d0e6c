/*
 * Shows one row per folder named in FileFolerList under Global.root, with the folder name, a
 * formatted file count and a nested grid of the folder's files. Each getView call lists the folder
 * from disk again and builds a new grid adapter and click listener, so nothing is cached between
 * binds. Tapping a grid cell starts GalleryActivity with the folder's full path and the tapped
 * cell's position.
 */
package x.jsw.cam.UI;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import x.jsw.cam.Bean.FileInfo;
import x.jsw.cam.GalleryActivity;
import x.jsw.cam.R;

public class xFileListAdapter extends BaseAdapter {
	private String tag=this.getClass().getName();
	/**
	 * Each entry's name is a folder name relative to Global.root, not a full path.
	 */
	public List<FileInfo> FileFolerList;
	private LayoutInflater mGroupInflater;
	private Context context;
	private View.OnClickListener IconOnClickListener;
	
	public xFileListAdapter(Context _context,List<FileInfo> _DataSource)
	{
		this.context=_context;
		this.mGroupInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.FileFolerList=_DataSource;
	}
	@Override
	public int getCount() {
		int sum=0;
		if(this.FileFolerList !=null){
			sum=this.FileFolerList.size();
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
	public View getView(int position, View convertView, ViewGroup arg2) {
		View view =null;
		try{
			// Runs on every bind, recycled rows included, so the count and grid follow the
			// folder's current contents.
			List<FileInfo> FileList= getFileList(position);
			ItemHolder holder=null;
			if(convertView==null){
				view =this.mGroupInflater.inflate(R.layout.item_file_list, null);
				holder =new ItemHolder();
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lp);
				holder.N = (TextView) view.findViewById(R.id.file_date);
				holder.O = (TextView) view.findViewById(R.id.file_count);
				holder.GV = (xListGridView) view.findViewById(R.id.file_gridview);				
				view.setTag(holder);
			}else{
				view=convertView;
				holder =(ItemHolder) view.getTag(); 
			}
			holder.N.setText(this.FileFolerList.get(position).getfileName());
			String sInfoFormat = this.context.getResources().getString(R.string.FileList_Count);
			// The FileList_Count format gets the int file count, for example 3 for a folder
			// holding three files.
			String sFinalInfo = String.format(sInfoFormat, FileList.size());
			holder.O.setText(sFinalInfo);
			// A new grid adapter replaces the one left on a recycled row.
			xFileListGridViewAdapter fileListGvAdapter=new xFileListGridViewAdapter(this.context,FileList,FileFolerList.get(position).getfileName());
			holder.GV.setAdapter(fileListGvAdapter);
			// The listener captures this row's file list and folder index, so a tap resolves
			// against the folder it was drawn from.
			holder.GV.setOnItemClickListener(new FileSetlectOnItemClickListener(FileList,position));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * File.listFiles returns null when the path is not a readable directory, and that case yields
	 * an empty list. Its order is not guaranteed, so grid order follows the file system.
	 */
	private List<FileInfo> getFileList(int index){
		
		List<FileInfo> files=new ArrayList<FileInfo>();
		File Pdir=new File(Global.root+FileFolerList.get(index).getfileName());
		if(Pdir.listFiles() !=null){
			File[] fileList=Pdir.listFiles();
			for (File f : fileList) {
				files.add(new FileInfo(f.getName()));
			}
			return files;
		}
		else{
			return files;
		}
	}
	class FileSetlectOnItemClickListener implements AdapterView.OnItemClickListener
    {
    	private List<FileInfo> fileInfo;
    	/**
    	 * The folder's row index, as distinct from the grid cell position passed to onItemClick.
    	 */
    	private int index;
        public FileSetlectOnItemClickListener(List<FileInfo> fileInfo,int index)
        {
            this.fileInfo=fileInfo;
            this.index=index;
        }
        	    
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	String path=FileFolerList.get(index).getfileName();
        	fileInfo.get(position).getfileName();
        	Intent intent=new Intent();
        	// The path is the absolute folder path built the same way as in getFileList. The
        	// position is the cell index within the grid built from that folder.
        	intent.putExtra("path", Global.root+path);
    		intent.putExtra("position", position);
    		intent.setClass(context, GalleryActivity.class);
    		context.startActivity(intent);
        }
    }
}
