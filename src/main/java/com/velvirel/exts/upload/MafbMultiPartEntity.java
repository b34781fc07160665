/*
 * Multipart request body that wraps the output stream in a counter during writeTo, so the listener
 * receives the cumulative byte total after every write. The count starts at zero on each writeTo
 * call because a new counting stream is created each time.
 */
package com.velvirel.exts.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports the running count of bytes written to the listener.
 */
public class MafbMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public MafbMultiPartEntity(HttpMultipartMode mode, String boundary, Charset charset, ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	/**
	 * Counts only; the bytes themselves pass through to the wrapped stream unchanged.
	 */
	static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred = 0;

		public CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The delegate write runs first, so the reported total includes only bytes the
			// underlying stream accepted. Overriding this method avoids FilterOutputStream's
			// default of writing one byte at a time.
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
