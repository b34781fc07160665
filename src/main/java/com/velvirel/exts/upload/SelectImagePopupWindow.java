/*
 * Popup that inflates a layout with three buttons and routes all their clicks to a single
 * listener, which must tell them apart by view id. It spans the full width, wraps its content
 * height and is focusable.
 */
package com.velvirel.exts.upload;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velvirel.mobile.R;

/**
 * The photo source popup: take a photo, pick a photo, or cancel; each click goes to the listener.
 */
public class SelectImagePopupWindow extends PopupWindow {

	public SelectImagePopupWindow(Activity context, View.OnClickListener listener) {
		super(context);
		View view = context.getLayoutInflater().inflate(R.layout.select_image_popup, null);
		// The same listener instance is attached to all three buttons, so its onClick must switch
		// on v.getId().
		view.findViewById(R.id.btn_take_photo).setOnClickListener(listener);
		view.findViewById(R.id.btn_pick_photo).setOnClickListener(listener);
		view.findViewById(R.id.btn_cancel).setOnClickListener(listener);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xB0000000));
	}
}
