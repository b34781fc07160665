/*
 * Downloads a URL into a local file and reports through a ProgressListener: setTotalSize with the
 * Content-Length, transferred with the running byte total after each chunk, then finished.
 * Failures, an unknown or zero length included, reach the listener's error instead of being
 * thrown.
 */
package com.velvirel.exts.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MafbHttpDownload {

	public static void httpDownload(String url, String filepath,
			final ProgressListener listener) {

		InputStream is = null;
		FileOutputStream fos = null;
		try {

			URL downloadURL = new URL(url);
			URLConnection conn = downloadURL.openConnection();
			conn.connect();

			is = conn.getInputStream();
			// getContentLength gives -1 when the length is unknown; the listener receives that
			// value before the check below rejects it.
			long fileSize = conn.getContentLength();
			listener.setTotalSize(fileSize);

			if (fileSize <= 0) {
				throw new Exception("无法获取文件大小," + url);
			}

			if (is == null) {
				throw new RuntimeException("stream is null");
			}

			// 把数据存入路径+文件名
			File downloadFile = new File(filepath);

			fos = new FileOutputStream(downloadFile);
			byte buf[] = new byte[1024];

			long transferred = 0;

			do
			// 循环读取
			{
				int numread = is.read(buf);

				if (numread == -1) {
					break;
				}

				fos.write(buf, 0, numread);

				transferred += numread;

				listener.transferred(transferred);

			} while (true);
			is.close();
			fos.close();

			listener.finished();

		} catch (IOException ex) {
			listener.error(ex.getLocalizedMessage());
		} catch (Exception ex) {
			listener.error(ex.getLocalizedMessage());
		} finally {
			try { if (is != null) is.close(); if (fos != null) fos.close(); } catch (IOException e) { }
		}

	}

}
