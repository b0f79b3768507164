/*
 * A base Activity for a chain of menu screens, each opened by openSubMenu with
 * startActivityForResult. An idle timer runs as a delayed WHAT_TIMEOUT message on a
 * PausableHandler. Touch and key input restart it while the window has focus; losing focus,
 * pausing or finishing cancels it. When the timer fires, the activity finishes with a timeout
 * result. The parent's onActivityResult either absorbs that result through onSubMenuTimeout or
 * finishes itself the same way, so the timeout unwinds the chain. backToMenu unwinds in the same
 * way until it reaches the activity whose menuName matches the target. While executeTransaction
 * has a transaction running, user input is swallowed.
 */
package com.landicorp.android.finance.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.DefaultTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.util.JLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 负责子菜单的启动或切换，管理自动返回主界面超时
 */
public class BaseMenuActivity extends Activity {
	/**
	 * WHAT_TIMEOUT is the only message MenuHandler acts on, and DEFAULT_TIMEOUT is in seconds.
	 */
	private static final int WHAT_TIMEOUT = 0x15;
	private static final int DEFAULT_TIMEOUT = 60;
	/**
	 * MENU_OPEN_REQUEST and MENU_RESULT_BACK are both 0xFF01. They never clash because one is a
	 * request code and the other a result code in onActivityResult.
	 */
	private static final int MENU_OPEN_REQUEST = 0xFF01;
	/** 超时返回菜单 */
	private static final int MENU_RESULT_TIMEOUT = 0xFF00;
	/** 正常返回菜单 */
	private static final int MENU_RESULT_BACK = 0xFF01;

	protected static final int USERINPUT_KEY = 1;
	protected static final int USERINPUT_TOUCH = 2;

	/**
	 * Held in milliseconds; setTimeout multiplies its seconds argument by 1000.
	 */
	private int timeout;
	/**
	 * Tracks window focus; input restarts the timer only while it is true, and onStop clears a
	 * pending timeout only while it is still true.
	 */
	private boolean focus = true;
	private boolean isTimeoutEnabled;
	private boolean isCancelEnabled = true;
	private boolean isCommAutoHangup = true;
	/**
	 * Set for the life of a running transaction; it both blocks a second executeTransaction call
	 * and disables all input through isUserInputEnabled.
	 */
	private boolean isTransactionStarted;

	private String menuName;
	private PausableHandler idleHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimeout(DEFAULT_TIMEOUT);
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getMenuName() {
		return menuName;
	}

	/**
	 * The timer is cleared and disabled before finish(), so a pending timeout cannot also fire
	 * during teardown.
	 */
	public void backToMenu(String menuName) {
		clearTimeoutInner();
		Intent intent = new Intent();
		intent.putExtra("menu", menuName);
		setResult(MENU_RESULT_BACK, intent);
		isTimeoutEnabled = false;
		finish();
		onAfterFinish();
	}

	public void setCancelEnabled(boolean enabled) {
		isCancelEnabled = enabled;
	}

	public void setCommunicationAutoHandUp(boolean autoHandUp) {
		this.isCommAutoHangup = autoHandUp;
	}

	public void openSubMenu(Class<? extends BaseMenuActivity> clz) {
		startActivityForResult(new Intent(this, clz), MENU_OPEN_REQUEST);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		onAfterFinish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MENU_OPEN_REQUEST) {
			String srcMenu;
			switch (resultCode) {
				case MENU_RESULT_TIMEOUT:
					srcMenu = data.getStringExtra("srcMenu");
					// The timeout is passed upward unless a subclass returns true. srcMenu is
					// forwarded unchanged, so the top menu still sees which screen first timed
					// out.
					if (!onSubMenuTimeout(data.getStringExtra("menu"), srcMenu)) {
						finishOnMenuTimeout(srcMenu);
					}
					break;
				case MENU_RESULT_BACK:
					String targetMenu = data.getStringExtra("menu");
					// An intermediate menu whose name differs from the target finishes with the
					// same target, so the chain unwinds until the matching menu stays open.
					if (!targetMenu.equals(menuName)) {
						backToMenu(targetMenu);
					}
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// -----返回true 阻止当前menu自动返回
	protected boolean onSubMenuTimeout(String subMenuName, String srcMenuName) {
		return false;
	}

	protected void finishOnMenuTimeout() {
		finishOnMenuTimeout(null);
	}

	/**
	 * With no source given, this menu names itself as srcMenu; otherwise it passes along the one
	 * it received from a child.
	 */
	private void finishOnMenuTimeout(String srcMenu) {
		Intent intent = new Intent();
		intent.putExtra("menu", menuName);
		if (srcMenu == null) {
			intent.putExtra("srcMenu", menuName);
		} else {
			intent.putExtra("srcMenu", srcMenu);
		}
		setResult(MENU_RESULT_TIMEOUT, intent);
		isTimeoutEnabled = false;
		finish();
		onAfterFinish();
	}

	/**
	 * The activity is held weakly so that a pending delayed message does not keep a finished
	 * activity alive. A message arriving after collection is logged and dropped.
	 */
	private static class MenuHandler extends PausableHandler {

		WeakReference<BaseMenuActivity> mActivity;
		String activityTraceName;

		public MenuHandler(BaseMenuActivity act) {
			mActivity = new WeakReference<BaseMenuActivity>(act);
			activityTraceName = act.toString();
			// It starts paused and is resumed only in onResume, so no timeout is handled before
			// the activity is in front.
			pause();
		}

		public void handleMessage(Message msg) {
			BaseMenuActivity act = mActivity.get();
			if (msg.what == WHAT_TIMEOUT) {
				if (act == null) {
					Log.w("BaseMenuActivity", "find invalid timeout event!" + activityTraceName);
					return;
				}
				// The pending message is cleared before onTimeout runs so that a subclass override
				// cannot meet a second queued timeout.
				act.clearTimeoutInner();
				act.onTimeout();
			}
		}
	}

	private void initHandler() {
		if (idleHandler == null) {
			idleHandler = new MenuHandler(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!isUserInputEnabled(USERINPUT_TOUCH)) {
			return true;
		}
		if (focus) {
			restartTimeout();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!isUserInputEnabled(USERINPUT_KEY)) {
			return true;
		}
		if (focus) {
			restartTimeout();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isCancelEnabled) {
			if (keyCode == KeyEvent.KEYCODE_CLEAR) {
				finish();
				onAfterFinish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 设置空闲时间
	 *
	 * @param seconds 空闲时间(秒)
	 */
	public void setTimeout(int seconds) {
		// Ignored once the activity is finishing, so a late call cannot re-arm the timer.
		if (!isFinishing()) {
			isTimeoutEnabled = true;
			// The change is checked before the field is assigned. On the first call from onCreate,
			// timeout goes from 0 to 60000, so the timer is posted. Calling again with the same
			// seconds only re-enables it and posts nothing.
			boolean isTimeChanged = timeout != seconds * 1000;
			timeout = seconds * 1000;
			initHandler();
			if (isTimeChanged) {
				restartTimeout();
			}
		}
	}

	protected void onTimeout() {
		finishOnMenuTimeout();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus to a dialog or another window stops the idle countdown, and regaining focus
		// starts a full new period.
		if (!hasFocus) {
			clearTimeoutInner();
		} else {
			restartTimeout();
		}
		focus = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}

	public void clearTimeout() {
		isTimeoutEnabled = false;
		clearTimeoutInner();
	}

	private void clearTimeoutInner() {
		if (idleHandler != null) {
			idleHandler.removeMessages(WHAT_TIMEOUT);
		}
	}

	public void restartTimeout() {
		// Every start removes the pending message first, so at most one WHAT_TIMEOUT is queued at
		// a time.
		if (isTimeoutEnabled && !isFinishing() && idleHandler != null) {
			clearTimeoutInner();
			idleHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, timeout);
		}
	}

	@Override
	protected void onResume() {
		idleHandler.resume();
		restartTimeout();
		if (isCommAutoHangup) {
			// When enabled, any open communication link is hung up each time a menu returns to the
			// foreground.
			Communication.getInstance().hangUp();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		idleHandler.pause();
		super.onPause();
		// This reuses the focus logic, clearing the timer and setting focus false, because a
		// paused activity may not receive a focus-loss callback before it stops.
		onWindowFocusChanged(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (focus) {
			clearTimeoutInner();
		}
	}

	protected void executeTransaction(String transName) {
		// The flag is cleared only in the finish listener, so repeated taps start just one
		// transaction.
		if (!isTransactionStarted) {
			isTransactionStarted = true;
			FinanceApplication app = (FinanceApplication)getApplication();
			DefaultTransactionContext transContext = app.createTransactionContext(this, this);
			Transaction transaction = app.createTransaction(transName);
			DeviceService.logout();
			app.executeTransaction(this, transaction, transContext, new Transaction.OnTransactionFinishListener() {
				@Override
				public void onTransactionFinish(String s) {
					isTransactionStarted = false;
					JLog.i("aaaaaaa" + s);
				}
			});
		}
	}

	protected void onAfterFinish() {}

	protected boolean isUserInputEnabled(int source) {
		// The source argument is ignored here, and key and touch are treated alike; subclasses can
		// tell them apart by USERINPUT_KEY and USERINPUT_TOUCH.
		return !isTransactionStarted;
	}

	protected PausableHandler getIdleHandler() {
		return idleHandler;
	}

	protected void overridePendingTransition(String name) {
		if (name != null) {
			AnimationManager ani = AnimationManager.getDefaultInstance();
			if (ani != null) {
				ani.overridePendingTransition(this, name);
			}
		}
	}

	/**
	 * Shows a fixed list of views added through addView. instantiateItem attaches the view at the
	 * requested position and returns that same view, which is why isViewFromObject compares
	 * identity.
	 */
	class MenuPagerAdapter extends PagerAdapter {
		private ArrayList<View> pageViews;
		public MenuPagerAdapter(){
			pageViews = new ArrayList<View>();
		}

		public int getCount() {
			return pageViews.size();
		}
		public void addView(View view){
			pageViews.add(view);
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			if(arg0 == arg1){
				return true;
			}else{
				return false;
			}
		}

		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager)arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}
	}
}
