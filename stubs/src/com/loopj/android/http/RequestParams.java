// Stand-in of the android-async-http library (com.loopj.android.http): form fields sent as multipart/form-data.
package com.loopj.android.http;

import java.io.IOException;
import java.io.InputStream;

public class RequestParams {
	private final SimpleMultipartEntity entity = new SimpleMultipartEntity(null);

	public void put(String key, InputStream stream, String fileName, String contentType) {
		try {
			entity.addPart(key, stream, fileName, contentType);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + fileName, e);
		}
	}

	SimpleMultipartEntity getEntity(AsyncHttpResponseHandler handler) {
		entity.handler = handler;
		return entity;
	}
}
