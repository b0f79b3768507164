/*
 * Launches a configured activity on top of the transaction's topmost activity and leaves the step
 * unfinished. The launched activity ends the step later through finish(Activity, String), which
 * passes the activity and result to AbstractStep. hasUI marks the step as one that shows a screen.
 */
package com.landicorp.android.finance.transaction.step;

import android.app.Activity;
import android.content.Intent;

import com.landicorp.android.finance.app.AnimationManager;
import com.landicorp.android.finance.transaction.TransactionContext;

/**
 * 界面步骤：启动配置的Activity，由该Activity通过TransactionContext.finishUIStep结束本步骤
 */
public class UIStep extends AbstractStep {
	private String activityClass;
	private String animation;

	public UIStep(String id, String fieldId, boolean isAnonymous) {
		super(id, fieldId, isAnonymous);
	}

	public void setActivityClass(String activityClass) {
		this.activityClass = activityClass;
	}

	public String getAnimation() {
		return animation;
	}

	public void setAnimation(String animation) {
		this.animation = animation;
	}

	@Override
	public boolean hasUI() {
		return true;
	}

	/**
	 * Starts the activity from the topmost activity of the transaction, entering with the step's
	 * animation when one is set.
	 */
	@Override
	protected void onExecute(TransactionContext context) {
		Activity top = context.getTopActivity();
		Intent intent = new Intent();
		// setClassName takes its package context from the top activity, so activityClass must be a
		// fully qualified class name.
		intent.setClassName(top, activityClass);
		top.startActivity(intent);
		AnimationManager ani = AnimationManager.getDefaultInstance();
		// The animation is applied only when a name was set and a default AnimationManager exists.
		// Otherwise the platform's default transition is used.
		if (animation != null && ani != null) {
			ani.overridePendingTransition(top, animation);
		}
	}

	@Override
	public void finish(Activity activity, String result) {
		super.finish(activity, result);
	}
}
