/*
 * Extends the multipart HTTP entity so that writing it reports progress: writeTo wraps the target
 * stream in CountingOutputStream, which forwards every byte and passes the running total to the
 * ProgressListener.
 */
package com.melvetro.huangqiu.dawm.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 文件上传entity，添加progresslistener，监听上传进度
 * 
 */
public final class ProgressMultipartEntity extends MultipartEntity {

	/** 进度监听 */
	private final ProgressListener progressListener;

	public ProgressMultipartEntity(final ProgressListener progressListener) {
		super();
		this.progressListener = progressListener;
	}

	@Override
	public void writeTo(final OutputStream outputStream) throws IOException {
		super.writeTo(new CountingOutputStream(outputStream, progressListener));
	}

	/**
	 * 监听接口
	 * 
	 */
	public interface ProgressListener {
		/**
		 * The value passed is the cumulative number of bytes written so far, not a percentage;
		 * UploadTask converts it using the entity's content length.
		 */
		void onProgress(long percent);
	}

	/**
	 * 过滤流（计数用）
	 * 
	 */
	public static final class CountingOutputStream extends FilterOutputStream {

		/** 监听 */
		private final ProgressListener listener;
		/** 过滤后写入流的总大小 */
		private long bytesWritten;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.bytesWritten = 0;
		}

		@Override
		public void write(final byte[] buffer, final int off, final int len) throws IOException {
			out.write(buffer, off, len);
			this.bytesWritten += len;
			// The listener is called on the writing thread after each write, so it fires once per
			// buffer chunk and once per single byte.
			listener.onProgress(bytesWritten);
		}

		@Override
		public void write(final int oneByte) throws IOException {
			out.write(oneByte);
			this.bytesWritten++;
			listener.onProgress(bytesWritten);
		}
	}
}
