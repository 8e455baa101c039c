/*
 * Fetches a URL with one blocking GET per call, returning the body as text or bytes or writing it
 * to a caller's stream with progress reports. All three public methods go through the private
 * download. That method creates and shuts down its own client, copies the body in 8 KB chunks, and
 * closes the stream it was given whether it succeeds or fails.
 */
package zalnedex.ucloud.model;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClient {
	/**
	 * total is set from the response's content length before the first publish, and is negative
	 * when the length is unknown. publish receives the running byte count after each chunk.
	 */
	public static abstract class Progress {
		public long total;
		public abstract void publish(long soFar);
	}

	public static String getStringData(String url)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!download(url, out, null))
			return null;
		// The bytes are decoded as UTF-8 only after the whole body has been read, so a multi-byte
		// character split across two chunks still decodes correctly.
		return new String(out.toByteArray(), Charset.forName("UTF-8"));
	}

	public static byte[] getBinaryData(String url)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		return download(url, out, null) ? out.toByteArray() : null;
	}

	public static void downloadToStream(String url, OutputStream out, Progress progress)
	{
		// The success flag is dropped here, and out is closed either way, so the caller must not
		// write to it afterwards.
		download(url, out, progress);
	}

	private static boolean download(String url, OutputStream out, Progress progress)
	{
		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			HttpResponse response = client.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			// Any status outside 200–299 counts as failure, e.g. 404 / 100 = 4, and so does a
			// response without a body.
			if (response.getStatusLine().getStatusCode() / 100 != 2 || entity == null)
			{
				Log.d("ucloud", "HttpClient: " + response.getStatusLine() + " for " + url);
				return false;
			}
			if (progress != null)
				progress.total = entity.getContentLength();
			InputStream in = entity.getContent();
			byte[] buffer = new byte[8192];
			long soFar = 0;
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
				soFar += count;
				if (progress != null)
					progress.publish(soFar);
			}
			in.close();
			return true;
		}
		catch (IOException e)
		{
			Log.d("ucloud", "HttpClient: " + e + " for " + url);
			return false;
		}
		finally
		{
			// The connection manager is shut down on every exit path, including a failed status or
			// an exception partway through the copy.
			client.getConnectionManager().shutdown();
			try
			{
				out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
