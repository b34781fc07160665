/*
 * Distinct request codes, 100 and 102 to 110, used to tell results apart in onActivityResult.
 * WebBrowserActivity matches FILECHOOSER_RESULTCODE.
 */
package com.velvirel.mobile;

class RequestCodes {
	public static final int selectfile = 100;
	public static final int barcode_request = 103;
	public static final int camera_request = 102;
	public static final int speechReco_request = 104;
	public static final int speechPlay_request = 105;
	public static final int hwb_request = 106;
	public static final int bluetooth_request = 107;
	public static final int webbrowser_request = 108;
	public static final int FILECHOOSER_RESULTCODE = 109;
	public static final int cropImage = 110;
}
