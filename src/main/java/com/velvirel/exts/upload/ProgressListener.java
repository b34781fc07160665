/*
 * Receives transfer events: a start, the total size, the running byte count, then finished or
 * error.
 */
package com.velvirel.exts.upload;

public interface ProgressListener {

	void start(String uploadFile);

	void setTotalSize(long totalSize);

	void transferred(long transferredLength);

	void finished();

	void error(String string);
}
