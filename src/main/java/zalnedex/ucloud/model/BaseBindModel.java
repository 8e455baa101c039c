/*
 * Base for bound models, keeping the Activity they work against.
 */
package zalnedex.ucloud.model;

import android.app.Activity;

public class BaseBindModel {
	public Activity activity;
	
	public BaseBindModel(Activity activity)
	{
		this.activity = activity;
	}
}
