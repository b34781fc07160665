/*
 * Lets the user draw by hand, saves the drawing as an image, and returns the image path to the
 * caller. The launching intent supplies the target folder, an optional file name, button captions,
 * and the pen color and width. Clear wipes the board. OK saves to the combined path and reports it
 * under "selectFilePath" with result code R.id.return_scan_result. The back key returns
 * RESULT_CANCELED with no path.
 */
package com.velvirel.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.velvirel.exts.MafbHwbView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HandwritingBoardActivity extends Activity {
	private MafbHwbView hwbView = null;
	private String imagesPath = null;
	private String fileName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handwriting_board);

		imagesPath = getIntent().getStringExtra("imagePath");
		fileName = getIntent().getStringExtra("fileName");
		// An absent or empty name becomes "hw_" plus seventeen digits (year down to milliseconds)
		// plus ".jpg", so repeated drawings get distinct files.
		if (fileName == null || fileName.equals("")) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String curTimestamp = formatter.format(new Date());
			fileName = "hw_" + curTimestamp + ".jpg";
		}
		// No separator is inserted here, so the folder extra must already end with one for the
		// file to land inside it.
		fileName = imagesPath + fileName;

		hwbView = (MafbHwbView)findViewById(R.id.hwb_mainView);
		Button hwb_button_clear = (Button)findViewById(R.id.hwb_button_clear);
		String btnlabel = getIntent().getStringExtra("btnClearCaption");
		// When a caption extra is absent, the button keeps the text from the layout.
		if (btnlabel!=null) { hwb_button_clear.setText(btnlabel); }

		// Both pen extras are passed on as raw strings and may be null when the caller omits them.
		hwbView.setPenStyle(getIntent().getStringExtra("penColor"), getIntent().getStringExtra("penWidth"));
		
		hwb_button_clear.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				hwbView.doClear();
			}});
		Button hwb_button_ok = (Button)findViewById(R.id.hwb_button_ok);
		btnlabel = getIntent().getStringExtra("btnOkCaption");
		if (btnlabel!=null) { hwb_button_ok.setText(btnlabel); }
		
		hwb_button_ok.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// The image is written before the result is set, so the returned path names a file
				// that the save has already produced.
				hwbView.saveImage(fileName);
				Intent intent = new Intent();
				intent.putExtra("selectFilePath", fileName);
				setResult(R.id.return_scan_result, intent);
				finish();
			}});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a press cancels. Repeats from a held key fall through to the
		// return below, which still consumes them, so the activity is not finished again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		} 
		// Back is always reported as handled, so the default back handling never runs in addition
		// to the cancel above.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
