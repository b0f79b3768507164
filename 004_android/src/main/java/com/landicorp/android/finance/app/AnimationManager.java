package com.landicorp.android.finance.app;

import android.app.Activity;
import android.content.Context;

/**
 * 界面切换动画管理器<br>
 * Finds an animation by name among the application's anim resources, with dots read as
 * underscores: "slide.next.in" is R.anim.slide_next_in.
 */
public class AnimationManager {
	private Context context;

	private AnimationManager(Context context) {
		this.context = context;
	}

	/**
	 * @return the manager of the running FinanceApplication, or null before it is created
	 */
	public static AnimationManager getDefaultInstance() {
		Context app = FinanceApplication.getContext();
		return app == null ? null : new AnimationManager(app);
	}

	/**
	 * @return the anim resource id, or 0 when there is none with that name
	 */
	public int getAnimationByName(String name) {
		return context.getResources().getIdentifier(name.replace('.', '_'), "anim",
				context.getPackageName());
	}

	/**
	 * Applies the animations "name.in" and "name.out" to the activity's transition.
	 */
	public void overridePendingTransition(Activity activity, String name) {
		activity.overridePendingTransition(getAnimationByName(name + ".in"),
				getAnimationByName(name + ".out"));
	}
}
