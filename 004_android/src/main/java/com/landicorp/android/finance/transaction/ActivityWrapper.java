package com.landicorp.android.finance.transaction;

import android.app.Activity;

import com.landicorp.android.finance.app.AnimationManager;

/**
 * An activity registered for a UI step, with the step index, its id and the step's animation.
 */
class ActivityWrapper {
	private int index;
	private String id;
	private Activity activity;
	private String animation;

	public ActivityWrapper(int index, String id, Activity activity, String animation) {
		this.index = index;
		this.id = id;
		this.activity = activity;
		this.animation = animation;
	}

	public int getIndex() {
		return index;
	}

	public String getId() {
		return id;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Finishes the activity, leaving with the step's animation when one is set.
	 */
	public void finish() {
		activity.finish();
		AnimationManager ani = AnimationManager.getDefaultInstance();
		if (animation != null && ani != null) {
			ani.overridePendingTransition(activity, animation);
		}
	}
}
