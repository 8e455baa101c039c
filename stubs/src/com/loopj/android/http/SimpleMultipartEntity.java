// Stand-in of the android-async-http library (com.loopj.android.http): a multipart/form-data body that reports upload progress.
package com.loopj.android.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.entity.AbstractHttpEntity;

public class SimpleMultipartEntity extends AbstractHttpEntity {
	private static final byte[] CRLF = { '\r', '\n' };

	private final String boundary = "----------" + Long.toHexString(new Random().nextLong());
	private final List<Part> parts = new ArrayList<Part>();
	AsyncHttpResponseHandler handler;

	public SimpleMultipartEntity(AsyncHttpResponseHandler handler) {
		this.handler = handler;
		setContentType("multipart/form-data; boundary=" + boundary);
	}

	public void addPart(String key, File file, String contentType) throws FileNotFoundException {
		if (!file.isFile())
			throw new FileNotFoundException(file.getPath());
		parts.add(new Part(key, file.getName(), contentType, file, null));
	}

	void addPart(String key, InputStream stream, String fileName, String contentType) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = stream.read(buffer)) != -1)
			data.write(buffer, 0, count);
		stream.close();
		parts.add(new Part(key, fileName, contentType, null, data.toByteArray()));
	}

	public long getContentLength() {
		long length = closing().length;
		for (Part part : parts)
			length += part.length();
		return length;
	}

	public boolean isRepeatable() {
		return true;
	}

	public boolean isStreaming() {
		return false;
	}

	public InputStream getContent() {
		throw new UnsupportedOperationException("use writeTo");
	}

	public void writeTo(OutputStream out) throws IOException {
		long total = getContentLength();
		long written = 0;
		byte[] buffer = new byte[8192];
		for (Part part : parts) {
			out.write(part.header);
			written += part.header.length;
			InputStream in = part.file != null ? new FileInputStream(part.file) : new ByteArrayInputStream(part.data);
			try {
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					written += count;
					progress(written, total);
				}
			} finally {
				in.close();
			}
			out.write(CRLF);
			written += CRLF.length;
		}
		out.write(closing());
		out.flush();
		progress(total, total);
	}

	private void progress(long written, long total) {
		if (handler != null)
			handler.sendMessage(AsyncHttpResponseHandler.PROGRESS, (int) written, (int) total);
	}

	private byte[] closing() {
		return bytes("--" + boundary + "--\r\n");
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private class Part {
		final byte[] header;
		final File file;
		final byte[] data;

		Part(String key, String fileName, String contentType, File file, byte[] data) {
			header = bytes("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n"
					+ "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + "\r\n\r\n");
			this.file = file;
			this.data = data;
		}

		long length() {
			return header.length + (file != null ? file.length() : data.length) + CRLF.length;
		}
	}
}
