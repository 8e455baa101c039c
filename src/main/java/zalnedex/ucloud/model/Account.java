/*
 * Holds one process-wide account state: credentials and profile values are cached in fields and
 * mirrored in app-private shared preferences, and are read back from there only while the
 * remember-me flag is set. loadStorageData asks the API for the quota and the file list when
 * either total is unknown. The nested handlers fill storageMB and storageKBUsed through ApiROL's
 * base handlers and post the caller's callback to the UI thread. logout clears the fields, turns
 * remember-me off, drops the stored password and switches the app back to local storage.
 */
package zalnedex.ucloud.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import zalnedex.ucloud.App;

public class Account {
	public static final String KEY_IS_REMEMBER_ME = "isLoginSwitchChecked";
	/**
	 * Created on the first getInstance call; the constructor also assigns it.
	 */
	private static Account instance = null;
	private Boolean isLoggedIn = false;	
	private String username, email;
	private String password;
	private Long linkExpiration;
	/**
	 * Null means not loaded yet. loadStorageData sends a request only for a total that is still
	 * null, and ApiAccountHandler fills this one from "storage_MB".
	 */
	public Long storageMB = null;
	/**
	 * Filled by ApiFileListHandler as the sum of every archive's totalsize_KB.
	 */
	public Long storageKBUsed = null;	
	private final SharedPreferences preferences;
	
	private Account()
	{
		instance = this;
		username = null;
		email = null;
		// App.getInstance() must already exist when the first Account is built.
		preferences = App.getInstance().getSharedPreferences("zalnedex", Context.MODE_PRIVATE);
	}
	public static Account getInstance()
	{
		if(instance == null)
			instance = new Account();
		return instance;
	}	 
	public void logout()
	{
		isLoggedIn = false;
		username = null;
		password = null;
		email = null;		
		storageMB = null;
		storageKBUsed = null;
		// Clearing the flag makes the getters stop reading stored values. The stored username and
		// email entries stay in the file.
		preferences.edit().putBoolean(KEY_IS_REMEMBER_ME, false).remove("password").apply();
		
		App.State.storage.set(App.State.Storage.LOCAL);
		App.getInstance().closeFileExplorers();
	}
	public boolean isLoggedIn()
	{
		return isLoggedIn;
	}	
	public void setUsername(String val) {
		username = val;
		// Written with commit, so it is on disk before the method returns. This setter is the only
		// place isLoggedIn becomes true.
		preferences.edit().putString("username", val).commit();
		isLoggedIn = true;
	}
	public String getUsername() {
		if (username == null) {			
			// With remember-me off this stays null after logout or a fresh start, and the ApiROL
			// calls that need it then throw.
			if (preferences.getBoolean(KEY_IS_REMEMBER_ME, false)) {				
				username = preferences.getString("username", null);
			}
		}
		return username;
	}	
	public void setPassword(String val) {
		password = val;
		// kept on the device only for a user who asked to be remembered
		if (preferences.getBoolean(KEY_IS_REMEMBER_ME, false))
			preferences.edit().putString("password", val).commit();
		else
			preferences.edit().remove("password").commit();
	}
	public String getPassword() {
		if (password == null) {
			if (preferences.getBoolean(KEY_IS_REMEMBER_ME, false))
				password = preferences.getString("password", null);
		}
		return password;
	}	
	public void setEmail(String val) {
		email = val;		
		preferences.edit().putString("email", val).commit();
	}
	public String getEmail() {
		if (email == null) {
			if(preferences.getBoolean(KEY_IS_REMEMBER_ME, false))
				email = preferences.getString("email", null);
		}
		return email;
	}
	
	public void setLinkExpiration(Long val) {
		linkExpiration = val;
		// val must not be null. It is stored as a decimal string, so 3600 becomes "3600", which
		// getLinkExpiration parses back with Long.decode.
		preferences.edit().putString("linkExpiration", val.toString()).commit();
	}
	public Long getLinkExpiration() {
		// Stays null until it is set or a stored value exists.
		if (linkExpiration == null && preferences.contains("linkExpiration")) {
			linkExpiration = Long.decode(preferences.getString("linkExpiration", null));
		}
		return linkExpiration;
	}
	public void loadStorageData(Activity activity, Runnable onComplete)
	{
		// Each missing total sends its own request, and each handler posts onComplete. With both
		// totals null, the callback can therefore run once for the account reply and once more
		// when the file list finishes.
		if(storageMB == null)
			ApiROL.getInstance().queryAccount(	
					getUsername(),
					getPassword(),
					new AccountHandler(
							getPassword(),
							onComplete,
							activity));
		if(storageKBUsed == null)
			try {
				// queryFileList throws when the username or password is null. The trace is then
				// printed and this branch never posts onComplete.
				ApiROL.getInstance().queryFileList(new FileListHandler(
						onComplete,
						activity));
			} catch (ApiROLException e) {
				e.printStackTrace();
			}
		// This path covers totals that are already cached; here onComplete runs without any
		// request.
		if(storageMB != null && storageKBUsed != null)
			activity.runOnUiThread(onComplete);
	}
	/**
	 * Posts onComplete to the activity's UI thread when the string success callback fires, before
	 * the base handler handles the reply.
	 */
	private class AccountHandler extends ApiROL.ApiAccountHandler
	{
		private Runnable onComplete;
		private Activity activity;
		
		public AccountHandler(String password, Runnable onComplete, Activity activity) {
			super(password);
			this.onComplete = onComplete;
			this.activity = activity;
		}
		@Override
		public void onSuccess(String content) {
			activity.runOnUiThread(onComplete);
			super.onSuccess(content);
		}
	}
	
	private class FileListHandler extends ApiROL.ApiFileListHandler
	{
		private Runnable onComplete; 
		private Activity activity;
		
		public FileListHandler(Runnable onComplete, Activity activity) {
			super();
			this.onComplete = onComplete;
			this.activity = activity;
		}
		
		@Override
		public void onFailure(Throwable error, JSONObject errorResponse) {
			super.onFailure(error, errorResponse);
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			super.onSuccess(statusCode, headers, response);
		}
		
		/**
		 * onFinish fires after success and after failure alike, so onComplete runs even when the
		 * file list request fails.
		 */
		@Override
		public void onFinish() {	
			activity.runOnUiThread(onComplete);						
			super.onFinish();
		}
	}
}
