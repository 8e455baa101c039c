// Stand-in of the android-async-http library (com.loopj.android.http): a handler that parses the answer as JSON.
package com.loopj.android.http;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

	public void onSuccess(JSONObject response) {
	}

	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		onSuccess(response);
	}

	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
	}

	public void onFailure(Throwable error, JSONObject errorResponse) {
	}

	protected void handleSuccessJsonMessage(int statusCode, Header[] headers, Object response) {
		if (response instanceof JSONObject)
			onSuccess(statusCode, headers, (JSONObject) response);
		else if (response instanceof JSONArray)
			onSuccess(statusCode, headers, (JSONArray) response);
		else
			onFailure(new JSONException("Unexpected type " + response.getClass().getName()), (JSONObject) null);
	}

	@Override
	void handleSuccess(int statusCode, Header[] headers, String content) {
		Object response;
		try {
			response = parse(content);
		} catch (JSONException e) {
			onFailure(e, content);
			return;
		}
		handleSuccessJsonMessage(statusCode, headers, response);
		onSuccess(content);
	}

	@Override
	void handleFailure(Throwable error, String content) {
		Object response = null;
		if (content != null)
			try {
				response = parse(content);
			} catch (JSONException e) {
			}
		if (response instanceof JSONObject)
			onFailure(error, (JSONObject) response);
		else
			onFailure(error, content);
	}

	private static Object parse(String content) throws JSONException {
		JSONTokener tokener = new JSONTokener(content.trim());
		Object value = tokener.nextValue();
		// Unquoted text would otherwise pass as its first word.
		if (tokener.more())
			throw new JSONException("Not JSON: " + content);
		return value;
	}
}
