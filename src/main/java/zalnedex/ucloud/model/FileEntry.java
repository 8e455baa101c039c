/*
 * Describes one file, either on the device through path or on the server through links, a remote
 * id and a delete code, with its thumbnail kept in viewInfo. loadBitmap fetches the remote
 * thumbnail bytes on the calling thread when linkThumb is set, and otherwise asks MediaStore for a
 * micro thumbnail of the local path. getContentUri and getThumbnail both look up the path's
 * MediaStore id. Entries sort by createDate.
 */
package zalnedex.ucloud.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

import zalnedex.ucloud.App;

public class FileEntry implements Comparable<FileEntry>{
	public String name;
	public Long sizeBytes;
	public String type;
	public String link;
	public String linkThumb;
	public Integer fileIdRemote;
	public String path;				//pentru partajare, curent
	public Uri baseUri;
	public String codDel;	
	public Date createDate;	
	/**
	 * Each entry gets its own ViewInfo.
	 */
	public ViewInfo viewInfo = new ViewInfo(); 
	
	public void loadBitmap()
	{
		// The remote thumbnail wins over the local path. Errors are printed, leaving the previous
		// bitmap in place.
		if(linkThumb != null)
		{
			try
			{
				byte[] response = ApiROL.getInstance().getBinary(linkThumb);
				if(response != null)
				{					
					
					// decodeByteArray returns null for bytes it cannot decode, which then clears
					// the thumbnail.
					Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
					viewInfo.thumbBitmap = bitmap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(path != null) {
			try {
				viewInfo.thumbBitmap = getThumbnail(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public static Bitmap getThumbnail(String path) throws Exception{
	  ContentResolver cr = App.getInstance().getContentResolver();
	  Integer id = getMediaId(path);
	  // Null when the path is not indexed by MediaStore.
	  if(id != null)
		  return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);	  
	  return null;
	}
	public Uri getContentUri() {	
		Uri fileUri = null;
		if(path != null && !isDirectory())
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			{ 
				Integer mediaId = getMediaId(path);				
				if(mediaId != null)
				{
					fileUri = MediaStore.Files.getContentUri("external", mediaId);
				}
				else
				{
					File f = new File(path);
					if(f.exists())
						fileUri = Uri.fromFile(f);
				}
			}
			else
			{
				try {
					ContentResolver cr = App.getInstance().getContentResolver();
					String url;
					// On older versions an image is inserted into the media store to obtain its
					// Uri, while other files get a URI built from their media id.
					if(isImage())
						url = MediaStore.Images.Media.insertImage(cr, path, null, null);
					else
						url = "content://media/external/file/" + getMediaId(path); 
					fileUri = Uri.parse(url);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}		
		return fileUri;
	}
	private boolean isImage()
	{
		// Counts as an image only when BitmapFactory can decode the whole file.
		Bitmap bmp = BitmapFactory.decodeFile(path);
		return bmp != null;
	}
	private static Integer getMediaId(String path)
	{
		ContentResolver cr = App.getInstance().getContentResolver();
		Uri contentUri;
		Integer id = null;
		// Before API 11 only the images table is searched, so other file types get no id there.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			   contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		else
			contentUri = MediaStore.Files.getContentUri("external");
		 
		 // Matches the DATA column exactly, so path must be the same absolute path MediaStore
		 // recorded.
		 Cursor ca = cr.query(contentUri, new String[] {MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
		  new String[] {path}, null);	
		if (ca != null) {
			if (ca.moveToFirst())
				id = ca.getInt(ca.getColumnIndex(MediaStore.MediaColumns._ID));
			ca.close();
		}
		return id;
	}
	/**
	 * An entry is broken only when it has neither a local path nor a remote link.
	 */
	public Boolean isBroken()
	{
		if(path == null)
		{
			if(link == null)
				return true;
			return false;
		}
		else 
			return false;
	}
	public int compareTo(FileEntry term) 
	{
		// Sorts oldest first, and both entries need a createDate.
		return createDate.compareTo(term.createDate);
	}
	
	public boolean isDirectory()
	{
		// A null or empty path counts as not a directory.
		if(path != null && !path.isEmpty())
		{
			File file = new File(path);
			return file.isDirectory();
		}
		
		return false;
	}
	
	public boolean delete()
	{
		// path must not be null; an empty path returns false without touching the file system.
		if(!path.isEmpty())
		{
			File file = new File(path);
			return file.delete();
		}
		
		return false;
	}
	
	public static class ViewInfo {
		public Bitmap thumbBitmap;
		public int thumbResourceId;
		
		public ViewInfo()
		{
			
		}
	}
}
