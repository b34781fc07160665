/*
 * Single callback reporting whether an operation succeeded, together with its result text.
 */
package com.velvirel.exts.upload;

public interface SimpleCallback {

	void execute(boolean success, String data);

}
