/*
 * Wraps one shared AsyncHttpClient for a storage service's HTTP API. Each call fills a URL
 * template with URL-encoded credentials or signup fields and hands the reply to a loopj handler.
 * ApiAccountHandler copies the profile into Account, and ApiFileListHandler totals the used
 * kilobytes. The upload, delete and file-list calls read their credentials from Account and throw
 * ApiROLException when they are missing. getBinary blocks the calling thread. cancelRequests
 * replaces the client, so anything holding the old client must fetch it again through getInstance.
 */
package zalnedex.ucloud.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SimpleMultipartEntity;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zalnedex.ucloud.App;

public class ApiROL {	
	/**
	 * The placeholders are filled in order by String.format. Credentials travel in the query
	 * string, and the step-two template takes the capacity through %d, so it expects an integer
	 * type.
	 */
	private static final String
	QUERY_FORMAT = "http://cloud.storage-service.example/api/v1_1/?apikey=YOUR_API_KEY&user=%s&pass=%s&function=%s",
	QUERY_FORMAT_UPLOAD = "http://cloud.storage-service.example/cgi-bin/mobile_api.pl?apikey=YOUR_API_KEY&user=%s&pass=%s",
	QUERY_FORMAT_DELETE = "http://cloud.storage-service.example/api/v1_1/?apikey=YOUR_API_KEY&user=%s&pass=%s&function=delete_file&coddel=%s&fid=%s",
	QUERY_FORMAT_SIGNUP_STEP1A = "http://cloud.storage-service.example/api/v1_1/index.php?apikey=YOUR_API_KEY&function=new_account_step1&cc=%s&pass_cc=%s",
	QUERY_FORMAT_SIGNUP_STEP1B = "http://cloud.storage-service.example/api/v1_1/index.php?apikey=YOUR_API_KEY&function=new_account_step1&tel=%s",
	QUERY_FORMAT_SIGNUP_STEP1BSMS = "http://cloud.storage-service.example/api/v1_1/index.php?apikey=YOUR_API_KEY&function=new_account_step1&ctel=%s",
	QUERY_FORMAT_SIGNUP_STEP2 = "http://cloud.storage-service.example/api/v1_1/index.php?apikey=YOUR_API_KEY&function=new_account_step2&nuser=%s&npass=%s&nemail=%s&ncap=%d&ntip=%s&nval=%s";
	/**
	 * 60000 ms is 60 s. It is set on the shared client before an upload, so it also applies to
	 * later requests until cancelRequests builds a new client.
	 */
	private static final Integer TIMEOUT = 60000;
	private static ApiROL instance = null; 
    private AsyncHttpClient client = null;
	
	private ApiROL()
	{		
		client = new AsyncHttpClient();
		instance = this;
	}
	public static ApiROL getInstance()
	{
		if(instance == null)
			instance = new ApiROL();
		return instance;
	}
	/**
	 * Only stores the values through Account, and setUsername marks the account logged in without
	 * asking the server.
	 */
	public void setCredentials(String user, String password)
	{
		Account.getInstance().setUsername(user);
    	Account.getInstance().setPassword(password);
	}
	public void queryAccount(String user, String password, ApiAccountHandler handler)
	{
		String query = String.format(QUERY_FORMAT, Uri.encode(user), Uri.encode(password), "check_user");
        client.get(query, handler);
	}	
	/**
	 * Runs on the calling thread through the client's underlying HttpClient, so it must not be
	 * called on the Android main thread. The body is buffered and then returned as bytes.
	 */
	public byte[] getBinary(String link) throws ClientProtocolException, IOException {		
	    HttpUriRequest uriRequest = new HttpGet(link);
		HttpResponse response = client.getHttpClient().execute(uriRequest);
		HttpEntity entity = null;
	    HttpEntity temp = response.getEntity();	    
	    if (temp != null) {
	        entity = new BufferedHttpEntity(temp);
        }     
	    return EntityUtils.toByteArray(entity);
	}	
	public void getUrl(String url, AsyncHttpResponseHandler handler)
	{
		client.get(url, handler);
	}
	public void signupStep1a(String clientId, String password, JsonHttpResponseHandler handler)
	{
		String query = String.format(QUERY_FORMAT_SIGNUP_STEP1A, Uri.encode(clientId), Uri.encode(password));		
		client.get(query, handler);
	}
	public void signupStep2a(String user, String password, String email,
							Long capacitateMB, String clientId,
							String clientPassword, JsonHttpResponseHandler handler)
	{
		// The last field joins the encoded client id and password with "%7C", an encoded "|". For
		// example, id "a b" and password "x" become "a%20b%7Cx".
		String query = String.format(QUERY_FORMAT_SIGNUP_STEP2, Uri.encode(user), Uri.encode(password), Uri.encode(email), capacitateMB, "cont", Uri.encode(clientId)+"%7C"+Uri.encode(clientPassword));
		Log.d("ucloud", "signup2b: " + user);
		client.get(query, handler);
	}
	public void signupStep1b(String phoneNumber, JsonHttpResponseHandler handler)
	{
		String query = String.format(QUERY_FORMAT_SIGNUP_STEP1B, Uri.encode(phoneNumber));
		Log.d("ucloud", "signup1b: " + query);
		client.get(query, handler);
	}
	public void signupStep1bSms(String sms, JsonHttpResponseHandler handler)
	{
		String query = String.format(QUERY_FORMAT_SIGNUP_STEP1BSMS, Uri.encode(sms));
		client.get(query, handler);
	}
	public void signupStep2b(String user, String password, String email,
			Long capacitateMB, String codSMS,
			String phoneNumber, JsonHttpResponseHandler handler)
	{
		// Same layout as the contract signup, but the phone number comes first and the SMS code
		// follows the "|".
		String query = String.format(QUERY_FORMAT_SIGNUP_STEP2, Uri.encode(user), Uri.encode(password), Uri.encode(email), capacitateMB, "telefon", Uri.encode(phoneNumber)+"%7C"+Uri.encode(codSMS));
		client.get(query, handler);
	}
	
	public static Boolean canConnect()
	{
		try {
			// Tries a 5-second reachability probe first. If that fails, it falls back to a real
			// GET with placeholder credentials, where any returned body counts as connected. A
			// reachable host skips the GET and returns true. Both paths block the caller.
			if(!InetAddress.getByName("cloud.storage-service.example").isReachable(5000))
			{
				String query = String.format(QUERY_FORMAT, "foo", "foo", "foo");
				byte[] resp = getInstance().getBinary(query);
				return resp != null;
			}
		} catch (UnknownHostException e)
		{
			Log.d("ucloud", "ApiROL::canConnect() unknown host");
			return false;
		}
		catch (IOException e) 
		{
            e.printStackTrace();
            return false;
		}
		return true;
	}
	
	public static void uploadFiles(List<FileEntry> fileList, AsyncHttpResponseHandler responseHandler) throws ApiROLException
	{
        String user = Account.getInstance().getUsername();
        if (user == null) throw new ApiROLException("Account::username null");
        String password = Account.getInstance().getPassword();
        if (password == null) throw new ApiROLException("Account::password null");
        
    	// The response handler is also passed to the entity, which lets it report progress while
    	// the body is written.
    	SimpleMultipartEntity multipartEntity = new SimpleMultipartEntity(responseHandler);
    	for(FileEntry fileEntry: fileList)
    	{
			try {
				File file = new File(fileEntry.path);
				// Every file goes under the same array-style field name and carries its entry's
				// type as the part's content type.
				String key = "fisier_0[]";
				String value = fileEntry.type;
				multipartEntity.addPart(key, file, value);
			} catch (Exception e) {
                throw new ApiROLException("file not found: " + fileEntry.name);
			}
    	}    	
        String url = String.format(QUERY_FORMAT_UPLOAD, Uri.encode(user), Uri.encode(password));
        getInstance().client.setTimeout(TIMEOUT);        
        // A null content type leaves the multipart entity to supply its own header, including the
        // boundary.
        getInstance().client.post(App.getInstance(), url, multipartEntity, null, responseHandler);
	}
	
	public static void deleteFile(FileEntry fileEntry, AsyncHttpResponseHandler handler) throws ApiROLException
	{
        String user = Account.getInstance().getUsername();
        if (user == null) throw new ApiROLException("Account::username null");
        String password = Account.getInstance().getPassword();
        if (password == null) throw new ApiROLException("Account::password null");
		// codDel comes from the file's archive in getFileList, so every file of one archive
		// carries the same code. Both values go into the URL unencoded.
		if (fileEntry.codDel == null) throw new ApiROLException("fileEntry.codDel null");
		if (fileEntry.fileIdRemote == null) throw new ApiROLException("fileEntry.fileIdRemote null");
		String url = String.format(QUERY_FORMAT_DELETE, Uri.encode(user), Uri.encode(password), fileEntry.codDel, fileEntry.fileIdRemote);
		getInstance().client.get(url, handler);
	}
	
	private static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	public static void cancelRequests()
	{		
		// Pending requests for the App context are cancelled without interrupting them. Shutting
		// down the connection manager leaves the old client unusable, which is why a fresh client
		// with default settings, including the timeout, replaces it.
		getInstance().client.cancelRequests(App.getInstance(), false);
		getInstance().client.getHttpClient().getConnectionManager().shutdown();
		// Recreate the async client
		getInstance().client = new AsyncHttpClient();
	}

	public void queryFileList(ApiFileListHandler responseHandler) throws ApiROLException
	{
        String user = Account.getInstance().getUsername();
        if (user == null) throw new ApiROLException("Account::username null");
        String password = Account.getInstance().getPassword();
        if (password == null) throw new ApiROLException("Account::password null");
        String query = String.format(QUERY_FORMAT, Uri.encode(user), Uri.encode(password), "get_file_list");
        client.get(query, responseHandler);
	}
	
	/**
	 * Builds the same URL as queryFileList and returns the reply as a string, without going
	 * through a handler.
	 */
	private static String makeQuery(String user, String pass, String function)
	{
        String query = String.format(QUERY_FORMAT, Uri.encode(user), Uri.encode(pass), function);
        return HttpClient.getStringData(query);
	}
	
	public List<FileEntry> getFileList()
	{
		String response = makeQuery(Account.getInstance().getUsername(), Account.getInstance().getPassword(), "get_file_list");
		// The reply is an array of archives, each holding its own files array.
		Zip.JsonData[] data = JsonParser.StringToArray(response, Zip.JsonData[].class);
		List<FileEntry> result = new ArrayList<FileEntry>();
		if(data != null)
		{
			for(Zip.JsonData zipItem : data)
			{
				for(MyFile.JsonData fileItem : zipItem.files)
				{
					FileEntry fileEntry = new FileEntry();
					fileEntry.name = fileItem.name;
					// size_KB arrives as a string. "150" becomes 150 × 1024 = 153600 bytes, and a
					// non-numeric value throws NumberFormatException out of this method.
					fileEntry.sizeBytes = Long.parseLong(fileItem.size_KB)*1024; 
					fileEntry.type = fileItem.type;
					fileEntry.link = fileItem.link;
					fileEntry.linkThumb = fileItem.link_thumb;
					fileEntry.fileIdRemote = fileItem.fid;					
					fileEntry.codDel = zipItem.coddel;
					try
					{
						// The pattern accepts one-digit days, hours, minutes and seconds. A parse
						// failure is printed, createDate stays null, and the entry is still added.
						fileEntry.createDate = new SimpleDateFormat("yyyy-MM-d H:m:s").parse(zipItem.dataora);
					} 
					catch (ParseException e)
					{						
						e.printStackTrace();
					}
					result.add(fileEntry);
				}
			}
			
			// An empty array gives an empty list, while an unparsable reply gives null.
			return result;
		}
		
		return null;
	}

	private static class MyFile {
		/**
		 * The field names match the JSON keys, so the parser can fill them directly. toString
		 * prints only the name and size.
		 */
		public static class JsonData {
			public Integer fid;
			public String link;
			public String link_thumb;
			public String name;
			public String size_KB;
			public String type;
			
			@Override
			public String toString() {
				return String.format("\n\tname: %s\n\tsize_KB: %s", name, size_KB);
			}
		}
	}
	private static class Zip {
		/**
		 * One uploaded archive. coddel and dataora are copied onto each of its files.
		 */
		public static class JsonData {
			public String cod;
			public String coddel;
			public String dataora;
			public String dataoradel;
			public MyFile.JsonData[] files;
			public String link;
			public String totalsize_KB;
			
			@Override
			public String toString() {
				return String.format("\n\tcod: %s\n\tcoddel: %s", cod, coddel);
			}
		}
	}
	
	/**
	 * Accepts only a JSON object. The keys are read in order, and the setters run before
	 * onSuccess, so callbacks already see the updated Account. A reply missing a later key has
	 * still applied the earlier ones, setUsername included. A missing key is reported through the
	 * reply's "error" string, or "unknown_error" when that key is absent too.
	 */
	public static class ApiAccountHandler extends JsonHttpResponseHandler
	{		
		private Account account = Account.getInstance();
		private String password;
		
		public ApiAccountHandler(String password)
		{
			this.password = password;
		}		
		@Override
		protected void handleSuccessJsonMessage(int statusCode, Header[] headers, Object jsonResponse)
		{
			if(jsonResponse instanceof JSONObject)
			{
				JSONObject response = (JSONObject) jsonResponse;
				try
				{					
					account.setUsername(response.getString("username"));
					// Stores the password the request was made with, not anything returned by the
					// server.
					account.setPassword(this.password);
					account.setEmail(response.getString("email"));
					account.storageMB = response.getLong("storage_MB");
					account.setLinkExpiration(response.getLong("link_expiration"));
					onSuccess(statusCode, headers, response);
				} 
				catch (JSONException e) 
				{					
					try
					{
						String error = response.getString("error");
						onFailure(new JSONException("Error response"), error);						
					} 
					catch (JSONException e1)
					{						
						onFailure(new JSONException("Error response"), "unknown_error");
					}					
				}
			}
			else
				onFailure(new JSONException("Unexpected type " + jsonResponse.getClass().getName()), (JSONObject)null);
		}
	}
	/**
	 * An array reply is summed into Account.storageKBUsed before onSuccess. For example, archives
	 * of 100 and 250 KB give 350. An object reply carries a server error string. Any other type
	 * sets the total to 0 and then fails.
	 */
	public static class ApiFileListHandler extends JsonHttpResponseHandler
	{	
		private Account account = Account.getInstance();

		@Override
		protected void handleSuccessJsonMessage(int statusCode, Header[] headers, Object jsonResponse)
		{						
			if(jsonResponse instanceof JSONArray)
			{
				JSONArray response = (JSONArray) jsonResponse;
				try
				{
					Long usedStorage = 0L;
					for(int i = 0; i < response.length(); i++)
					{ 
						JSONObject archive = (JSONObject) response.get(i);
						usedStorage += archive.getLong("totalsize_KB");
					}					
					account.storageKBUsed = usedStorage;
					onSuccess(statusCode, headers, response);
				} 
				catch (JSONException e)
				{						
					onFailure(new JSONException("Error response"), "unknown_error");
				}					
			}
			else if(jsonResponse instanceof JSONObject)
			{
				try
				{ 
					JSONObject errorObject = (JSONObject) jsonResponse;
					String error = errorObject.getString("error");
					onFailure(new JSONException("Error response"), error);
				}
				catch (JSONException e1)
				{						
					onFailure(new JSONException("Error response"), "unknown_error");
				}				
			}
			else
			{
				account.storageKBUsed = 0L;
				onFailure(new JSONException("Unexpected type " + jsonResponse.getClass().getName()), (JSONObject)null);
			}
		}
	}
}
