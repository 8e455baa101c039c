// Stand-in of the android-async-http library (com.loopj.android.http): runs requests on a small pool over a shared Apache HttpClient.
package com.loopj.android.http;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class AsyncHttpClient {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(4, new ThreadFactory() {
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "AsyncHttpClient");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final DefaultHttpClient httpClient;
	private final Map<Context, List<Request>> requestMap = new HashMap<Context, List<Request>>();

	public AsyncHttpClient() {
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
		connectionManager.setDefaultMaxPerRoute(10);
		connectionManager.setMaxTotal(20);
		httpClient = new DefaultHttpClient(connectionManager);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setTimeout(int timeout) {
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
	}

	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		send(null, new HttpGet(url), responseHandler);
	}

	public void post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler) {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		if (contentType != null)
			post.setHeader("Content-Type", contentType);
		send(context, post, responseHandler);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		post(null, url, params.getEntity(responseHandler), null, responseHandler);
	}

	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		List<Request> requests;
		synchronized (requestMap) {
			requests = requestMap.remove(context);
		}
		if (requests == null)
			return;
		for (Request request : requests) {
			request.handler.cancelled = true;
			request.future.cancel(mayInterruptIfRunning);
		}
	}

	private void send(Context context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
		Request task = new Request(request, responseHandler);
		// Registered before submitting, so a cancel never misses a request that already runs.
		synchronized (requestMap) {
			if (context != null) {
				List<Request> requests = requestMap.get(context);
				if (requests == null) {
					requests = new ArrayList<Request>();
					requestMap.put(context, requests);
				}
				requests.add(task);
			}
			task.future = POOL.submit(task);
		}
	}

	private class Request implements Runnable {
		final HttpUriRequest request;
		final AsyncHttpResponseHandler handler;
		Future<?> future;

		Request(HttpUriRequest request, AsyncHttpResponseHandler handler) {
			this.request = request;
			this.handler = handler;
		}

		public void run() {
			handler.sendMessage(AsyncHttpResponseHandler.START);
			try {
				HttpResponse response = httpClient.execute(request);
				StatusLine status = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				String content = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
				if (status.getStatusCode() / 100 == 2)
					handler.sendMessage(AsyncHttpResponseHandler.SUCCESS, status.getStatusCode(), response.getAllHeaders(), content);
				else
					handler.sendMessage(AsyncHttpResponseHandler.FAILURE,
							new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), content);
			} catch (Exception e) {
				handler.sendMessage(AsyncHttpResponseHandler.FAILURE, e, e.getMessage());
			}
			handler.sendMessage(AsyncHttpResponseHandler.FINISH);
		}
	}
}
