/*
 * Lists the files of a local folder as FileEntry records and remembers the last folder listed in
 * private shared preferences, with the public Downloads folder as the default. For each non-hidden
 * child, the lister fills in the name, size, MIME type, modification date and absolute path. When
 * an explicit folder lists successfully, it is saved as the new root, so a later call with null
 * reopens it.
 */
package zalnedex.ucloud.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalnedex.ucloud.App;

public class LocalStorage {
	public List<FileEntry> getFileList(String folder) {
		List<FileEntry> files = new ArrayList<FileEntry>();
		files.addAll(getFileListSandbox(folder));
		return files;
	}
	
	/**
	 * Returns the text after the last slash: "a/b/c.txt" gives "c.txt", and a path with no slash
	 * comes back whole.
	 */
	private String parseFileName(String fullPath) {
		String[] splitted = fullPath.split("/");
		return splitted[splitted.length-1];
	}
	
	private  List<FileEntry> getFileListSandbox(String folder) {
		List<FileEntry> result = new ArrayList<FileEntry>();
		String path = folder;
		if (folder == null)
			path = getFileRoot();
		Log.d("Files", "Path: " + path);
		Log.d("Files", "Dld: " + Environment.getDataDirectory().toString());
		File f = new File(path);        
		// listFiles gives null when the path is not a readable directory; the result is then an
		// empty list and the stored root is left unchanged.
		File file[] = f.listFiles();
		Log.d("Files", "Size: "+ (file == null?"not a directory":String.valueOf(file.length)));
		if (file != null) {
			for (int i=0; i < file.length; i++) {
				Log.d("Files", "FileName:" + file[i].getName());
				FileEntry fileEntry = new FileEntry();
				fileEntry.name = file[i].getName();
				fileEntry.sizeBytes = file[i].length();
				fileEntry.type = getMimeType(file[i].getPath());
				fileEntry.createDate = new Date(file[i].lastModified());
				fileEntry.path = file[i].getAbsolutePath();
				if (file[i].isHidden() == false)
					result.add(fileEntry);
			}
			// The folder is saved only after it has listed successfully, so a bad path never
			// becomes the root.
			if (folder != null)
				setFileRoot(folder);
		}
        return result;
	}
	
	
	/** returns the stored file root, defaulting to the public Downloads folder */
	public String getFileRoot() {
		SharedPreferences sharedPref = App.getInstance().getSharedPreferences("zalnedex", Context.MODE_PRIVATE);
		String result = sharedPref.getString("fileRoot", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		return result;
	}
	
	public void setFileRoot(String path) {
		SharedPreferences sharedPref = App.getInstance().getSharedPreferences("zalnedex", Context.MODE_PRIVATE);
		// commit writes synchronously, so the next getFileRoot already sees the new value.
		sharedPref.edit().putString("fileRoot", path).commit();
	}
	
	// url = file path or whatever suitable URL you want.
	public static String getMimeType(String url) {
	    String type = null;
	    // The type stays null when the platform map knows no MIME type for the extension.
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
}
