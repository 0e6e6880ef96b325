/*
 * Streams the body to disk rather than returning it. read() does the copying, the cancel check and
 * the final rename, then returns an empty array, so parse() has nothing to decode and the result
 * is null.
 */
package com.melvetro.network.netroid.request;

import com.melvetro.network.netroid.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * File download: GETs the url into a temporary file beside storeFilePath, telling the listener
 * its progress, and moves it to storeFilePath once complete.
 */
public class FileDownloadRequest extends Request<Void> {

	private final String storeFilePath;

	public FileDownloadRequest(String url, String storeFilePath) {
		super(url, null);
		this.storeFilePath = storeFilePath;
	}

	@Override
	protected byte[] read(HttpURLConnection connection) throws IOException {
		// This is -1 when the server sends no length, and that -1 is passed to postProgress
		// unchanged.
		long fileSize = connection.getContentLengthLong();
		long downloaded = 0;
		File temporary = new File(storeFilePath + ".tmp");
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(temporary);
		try {
			byte[] buffer = new byte[8192];
			// isCanceled() is checked after each read, so a cancel stops the copy and leaves a
			// partial temporary file for the check below.
			for (int n; (n = in.read(buffer)) != -1 && !isCanceled();) {
				out.write(buffer, 0, n);
				downloaded += n;
				postProgress(fileSize, downloaded);
			}
		} finally {
			out.close();
			in.close();
		}
		// A cancel or a failed rename both delete the temporary file and throw, so storeFilePath
		// is written only by renaming an uncancelled download.
		if (isCanceled() || !temporary.renameTo(new File(storeFilePath))) {
			temporary.delete();
			throw new IOException("download of " + getUrl() + " not completed");
		}
		return new byte[0];
	}

	@Override
	protected Void parse(byte[] data) {
		return null;
	}
}
