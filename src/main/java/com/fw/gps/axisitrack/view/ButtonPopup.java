/*
 * Bottom-anchored popup with three buttons that reports the tapped one to an OnSelectedListener as
 * position 0, 1 or 2. The constructor inflates the layout once and wires the buttons. show places
 * that same view in a fresh inner PopupWindow, and dismissPopup closes it. What show displays is
 * the inner popupWindow field, not this object.
 */
package com.fw.gps.axisitrack.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

public class ButtonPopup extends PopupWindow implements View.OnClickListener {

	private View contentView;	
	private Button firstButton;
	private Button secondButton;
	private Button thirdButton;
	private OnSelectedListener listener;
	/**
	 * The window most recently created by show; null before the first show and after dismissPopup
	 * has closed a showing window.
	 */
	private PopupWindow popupWindow;

	public ButtonPopup(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(
				com.fw.gps.axisitrack.R.layout.exit_tool_layout,null);
		firstButton=contentView.findViewById(com.fw.gps.axisitrack.R.id.firstButton);
		secondButton=contentView.findViewById(com.fw.gps.axisitrack.R.id.secondButton);
		thirdButton=contentView.findViewById(com.fw.gps.axisitrack.R.id.thirdButton);
		firstButton.setOnClickListener(this);
		secondButton.setOnClickListener(this);
		thirdButton.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Without a listener the tap is ignored.
		case com.fw.gps.axisitrack.R.id.firstButton:
			if (listener != null)
				listener.onSelected(v, 0);
			break;			
		case com.fw.gps.axisitrack.R.id.secondButton:
			if (listener != null)
				listener.onSelected(v, 1);
			break;
		case com.fw.gps.axisitrack.R.id.thirdButton:
			if (listener != null)
				listener.onSelected(v, 2);
			break;
		}
	}


	public void setOnSelectedListener(OnSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds a new window on each call. A window still showing is closed first, as the content
	 * view can be in one window only.
	 */
	public void show(Activity activity) {
		dismissPopup();
		popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.showAtLocation(activity.getWindow().getDecorView(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// These settings come after showAtLocation, so it is the update() call at the end that
		// applies them to the window already on screen.
		popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Outside touchable makes taps beyond the window arrive as ACTION_OUTSIDE; those
				// close the window and are consumed, and all other events pass through.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		popupWindow.update();
	}

	public void dismissPopup() {
		// A window already closed by an outside touch is no longer showing, so it stays in the
		// field; the next show replaces it anyway.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	public interface OnSelectedListener {
		void onSelected(View v, int position);
	}
}
