/*
 * Display values for one list item, defaulting to an empty name and "0 KB".
 */
package zalnedex.ucloud.model;

import android.net.Uri;

public class ItemData {	
	public Uri thumbURI;
	public String fileName = "";
	public String fileSize = "0 KB";
	
	public ItemData()
	{
		
	}
}
