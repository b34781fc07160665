/*
 * Routes the base activity's two hooks to native methods in the Mafb library, which is loaded once
 * when the class is initialized.
 */
package com.velvirel.mobile;

public class MainActivity extends BaseActivity {
	static {
		System.loadLibrary("Mafb");
	}

	@Override
	protected void internalInitMafb() {
		this.initMafb();
	}
	@Override
	protected void internalCallFunction(String callback) {
		this.callFunction(callback);
	}
	public native String initMafb();
	public native void callFunction(String callback);
}
