package com.landicorp.android.scanview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The scan screen's root: lays the views the app handed to startScanDecode over the camera
 * preview.
 */
public class ScanLayout extends FrameLayout {

	private static ArrayList<View> viewList = null;

	public ScanLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Views for the next scan screen; null for none.
	 */
	public static void setViewList(ArrayList<View> views) {
		viewList = views;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (viewList == null) {
			return;
		}
		for (View view : viewList) {
			// A view shown on an earlier scan screen leaves that one first.
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			addView(view);
		}
	}
}
