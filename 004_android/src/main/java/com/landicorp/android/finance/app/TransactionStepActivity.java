/*
 * Base activity for one UI step of a transaction: onCreate registers it with the application's
 * transaction context, and finish reports its result either to that context or, in local mode, to
 * the parent step that hosted it through the local activity manager. A paused-aware handler drives
 * an idle timeout, restarted by touch and key input while the window has focus, plus an optional
 * repeating interval callback. Lifecycle callbacks pause and resume this handler together with the
 * PBOC UI handler and the context's main handler. Content changes can be animated by drawing
 * snapshots of the old and new views.
 */
package com.landicorp.android.finance.app;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.ProxyTransactionContext;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.TransactionContext;
import com.landicorp.android.finance.transaction.util.DataFactory;
import com.landicorp.android.finance.transaction.util.JLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionStepActivity extends ActivityGroup{
	
	/**
	 * Holds the activity through a weak reference so queued messages do not keep it reachable;
	 * messages are acted on only in local mode or while the context reports this step as its
	 * active UI.
	 */
	private static class UIHandler extends PausableHandler {
		WeakReference<TransactionStepActivity> mActivity;
		public UIHandler(TransactionStepActivity act){
			mActivity = new WeakReference<TransactionStepActivity>(act);
			// Starts paused, so the first timeout queued in onCreate waits until onResume resumes
			// the handler.
			pause();
		}
		@Override
		public void handleMessage(Message msg) {
			TransactionStepActivity act = mActivity.get();
			if(act==null){
				Log.w("TransactionStepActivity", "find invalid timeout event!");
			}else {
					if(act.isLocalMode||  act.transactionContext.isUIActive(act)) {
						if(msg.what == WHAT_TIMEOUT) {
        	        		// The timeout is one-shot: pending timeout messages are removed before
        	        		// onTimeout runs.
        	        		act.clearTimeoutInner();
        					act.onTimeout();
        	        	} else if(msg.what == WHAT_INTERVAL) {
        	        		// Rescheduling before the callback keeps the interval repeating every
        	        		// interval milliseconds until clearInterval removes it.
        	        		this.sendEmptyMessageDelayed(WHAT_INTERVAL, act.interval);
        	        		act.onInterval();
        	        	}
					}

			}
			
		}
	}
	private static final int WHAT_TIMEOUT = 21;
	private static final int WHAT_INTERVAL = 22;
	/**
	 * In seconds; setTimeout multiplies by 1000, so 60 becomes 60000 ms.
	 */
	private static final int DEFAULT_TIMEOUT = 60;
	private PausableHandler idleHandler;
	/**
	 * Tracks window focus; input restarts the timeout only while this is true.
	 */
	private boolean focus = true;
	private TransactionContext transactionContext;
	private Transaction currentTransaction;
	/**
	 * Set by a non-zero setTimeout and cleared by clearTimeout; restartTimeout does nothing while
	 * it is false.
	 */
	private boolean timeoutStarted;
	private int timeout;
	private int interval;
	private Runnable reloginProcess;
	/**
	 * Read from the launch extra; true when a parent step hosts this one through
	 * startLocalActivityForResult.
	 */
	private boolean isLocalMode = false; 
	/**
	 * Set by the parent when this step is shown and cleared in finish; isActive uses it instead of
	 * the context in local mode.
	 */
	private boolean isLocalActive = false;
	/**
	 * True on the parent while a local child step is shown.
	 */
	private boolean isLocalActivityFocus;
	/**
	 * The parent and request id that finish uses to hand back the result in local mode.
	 */
	private TransactionStepActivity prevActivity;
	private int requestId;
	private PausableHandler pbocUiHandler;
	private PausableHandler transactionMainHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup errors are printed and swallowed, leaving transactionContext possibly null;
		// grantParametersFromContext checks for that.
		try {
			FinanceApplication application = ((FinanceApplication)getApplication()); 
			transactionContext = application.getTransactionContext();
			currentTransaction = application.getCurrentTransaction();
			transactionContext.registerUI(this);
			transactionMainHandler = transactionContext.getMainHandler();
			PBOCTransaction pboc = transactionContext.getPBOCTransaction();
			if(pboc!=null) pbocUiHandler = pboc.getUIHandler();
			// Creates the idle handler and queues the first timeout, held by the paused handler
			// until resume.
			setTimeout(DEFAULT_TIMEOUT);
		}catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	/**
	 * <pre>
	 * 	初始化消息循环等待对象。
	 * </pre>
	 */
	private void initHandler() {
		// Lazy creation; methods that post to the handler call this first.
		if(this.idleHandler==null ) this.idleHandler=new UIHandler(this);
	}
	
	protected boolean isLocalActivityFocus() {
		return isLocalActivityFocus;
	}
	protected boolean isActive() {
		// Local steps rely on the flag set by their parent; others ask the context whether they
		// are its active UI.
		return isLocalMode?isLocalActive:transactionContext.isUIActive(this);
	}
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Input to an inactive step is consumed and never dispatched to its views.
    	if(!isActive()) return true;
    	if(this.focus) this.restartTimeout();
		return super.dispatchTouchEvent(ev);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(!isActive()) return true;
		if(this.focus) this.restartTimeout();
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * The value is treated as seconds: setTimeout(30) stores 30000 ms. Zero stops the timeout. The
	 * countdown restarts only when the value changes, so repeating the same value does not push
	 * the deadline back; nothing is set once the activity is finishing.
	 */
	public void setTimeout(int msec){
		if(msec == 0) {
			clearTimeout();
		}else if(!isFinishing()) {
			timeoutStarted = true;
			boolean isChanged = this.timeout !=msec*1000;
			this.timeout = msec*1000;
			initHandler();
			if(isChanged) restartTimeout();
		}
	}
	
	/**
	 * The value is used directly as milliseconds and posted to the existing idle handler.
	 */
	public void setInterval(int msec){
		this.interval=msec;
		this.idleHandler.sendEmptyMessageDelayed(WHAT_INTERVAL, msec);
	}
	/**
	 * Default timeout handling ends the step with the result "timeout"; subclasses may override.
	 */
	public void onTimeout(){
		this.finish("timeout");
	}
	public void onInterval(){}
	public void clearInterval(){
		if(this.idleHandler!=null && this.interval>0){
			this.idleHandler.removeMessages(WHAT_INTERVAL);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus cancels the pending timeout but keeps timeoutStarted, so regaining focus
		// starts a full new countdown.
		if(!hasFocus){
			clearTimeoutInner();
		}else{
			restartTimeout();
		}
		focus = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Removes only the queued message; unlike clearTimeout it leaves timeoutStarted set so the
	 * timeout can be restarted.
	 */
	private void clearTimeoutInner() {
		if(this.idleHandler!=null && this.timeout>0) {
			this.idleHandler.removeMessages(WHAT_TIMEOUT);
		}
	}

	public void clearTimeout(){
		clearTimeoutInner();
		this.timeoutStarted = false;
	}
	
	public void restartTimeout(){
		// Removing the old message first keeps at most one timeout pending per restart: with 60000
		// ms and input at 10 s, the deadline moves from 60 s to 70 s.
		if(this.timeoutStarted && timeout!=0 && !isFinishing() && idleHandler!=null) {
			clearTimeoutInner();
			idleHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, timeout);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Resets the countdown if a timeout was already pending.
		if(idleHandler.hasMessages(WHAT_TIMEOUT)) restartTimeout();
		try{
 			// Login failures are printed and the step carries on.
 			DeviceService.login(this);
		}catch(ServiceOccupiedException e){
			e.printStackTrace();
		}catch(ReloginException e){
			e.printStackTrace();
		}catch(UnsupportMultiProcess e){
			e.printStackTrace();
		}catch(RequestException e){
			e.printStackTrace();
		}
		final Intent intent = getIntent();
		isLocalMode=intent.getBooleanExtra("__inner_local_mode__",false);
		// The instanceof check wraps the context only once, since a parent reusing this step calls
		// onStart again.
		if(isLocalMode && !(transactionContext instanceof ProxyTransactionContext)){
			final Bundle extras = intent.getExtras();
			ProxyTransactionContext tc=new ProxyTransactionContext(transactionContext) {
				@Override
				public String getParameter(String key) {
					// In local mode parameters come from the launch extras instead of the
					// transaction context.
					return extras.getString(key);
				}				
				@Override
				public void grantParameters(Object target) {
					try {
						// Each declared String member of the target receives the extra of the same
						// name; members with no matching extra keep their value.
						List<String> memberNames = DataFactory.getDeclaredStringMemberNames(target);
						for(String memberName:memberNames) {
							String value = extras.getString(memberName);
							if(value != null)
								DataFactory.setMemberValue(target, memberName, value);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public Map<String, String> getAllParameters() {
					// Local mode exposes no parameter map, only a new empty one.
					return new HashMap<String, String>();
				}
			};
			this.transactionContext=tc;
		}
	}	
	/**
	 * <pre>
	 * 	结束当前步骤：本地模式下把结果交回上一个界面，否则交给交易上下文。
	 * </pre>
	 * @param result	结果
	 */
	protected void finish(String result) {
		// Stopping the timer and interval first prevents a timeout firing after the result has
		// been handed off.
		clearTimeoutInner();
		clearInterval();
		JLog.i("finish:"+isLocalMode+"=-==result:"+result);
		if(isLocalMode){
			// The child runs its own pause and stop callbacks, then the parent regains control:
			// its focus flag is cleared, its timeout restarted, its handlers resumed and the
			// result delivered; prevActivity is set only by startLocalActivityForResult.
			onPause();
			onStop();
			isLocalActive=false;
			prevActivity.isLocalActivityFocus=false;
			prevActivity.restartTimeout();
			prevActivity.resumeAllHandlers();
			prevActivity.onLocalActivityResult(requestId, result, null);
		}else if(transactionContext!=null){
			// A step that is no longer the context's active UI cannot finish the current step.
			if(!transactionContext.isUIActive(this)) {
				Log.e("TransactionStepActivity", "----------------------is not active-----------------"+getClass());
				return;
			}
			// onFinish lets a subclass rewrite the result before the context receives it.
			transactionContext.finishUIStep(this, onFinish(result));
		}
		
	}
	protected String onFinish(String result) {
		return result;
	}
	/**
	 * next, quit and back map to the results "success", "quit" and "back".
	 */
	protected void next() {
		this.finish("success");
	}
	protected void quit() {
		this.finish("quit");
		JLog.i("quit:在这里Back");
	}
	protected void back() {
		this.finish("back");
		JLog.i("back:在这里Back");
	}

	protected TransactionContext getTransactionContext() {
		return transactionContext;
	}

	protected void setContextValue(String key, String value) {
		getTransactionContext().setValue(key, value);
	}
	protected void grantParametersFromContext() {
		// A null context means onCreate did not complete its setup.
		if(transactionContext == null)
			throw new IllegalStateException("Activity\u672a\u521b\u5efa\u6210\u529f\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u672a\u8c03\u7528super.onCreate");
		transactionContext.grantParameters(this);
	}
	protected void grantParametersFromContext(Class<? extends TransactionStepActivity> windowClazz) {
		if(transactionContext == null)
			throw new IllegalStateException("Activity\u672a\u521b\u5efa\u6210\u529f\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u672a\u8c03\u7528super.onCreate");
		transactionContext.grantParameters(windowClazz,this);
	}
	protected String getParameterFromContext(String key, String defaultValue) {
		String value = transactionContext.getParameter(key);
		return value == null? defaultValue: value;
	}

	protected boolean getParameterFromContext(String key, boolean defaultValue) {
		String value = transactionContext.getParameter(key);
		// Only the exact strings "true" and "false" are parsed; "TRUE" or "1" yield the default.
		return value == null? defaultValue: value.equals("true")?true: value.equals("false")? false : defaultValue;
	}

	protected int getParameterFromContext(String key, int defaultValue) {
		String value = transactionContext.getParameter(key);
		if(value == null) return defaultValue;
		try {
			// A value such as "12a" fails to parse and yields the default.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	protected String getTransactionName() {
		return getTransactionContext().getAttribute("name");
	}

	@Override
	protected void onResume() {
		resumeAllHandlers();
		System.gc();
		super.onResume();
	}
	@Override
	protected void onPause() {
		// The idle handler always pauses; the PBOC and main handlers are paused and resumed only
		// by the active step, so an inactive one leaves them alone.
		if(idleHandler!=null) idleHandler.pause();
		if(isActive()) {
			if(pbocUiHandler !=null) pbocUiHandler.pause();
			if(transactionMainHandler != null) transactionMainHandler.pause();
		}
		super.onPause();
		// Reporting lost focus also cancels the pending timeout.
		onWindowFocusChanged(false);
	}
	private void resumeAllHandlers() {
		if(idleHandler!=null) idleHandler.resume();
		if(isActive()) {
			if(pbocUiHandler !=null) pbocUiHandler.resume();
			if(transactionMainHandler != null) transactionMainHandler.resume();
		} 
	}
	@Override
	public void onBackPressed() {
		// Default back handling runs first, then the step finishes with "back".
		super.onBackPressed();
		back();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearTimeout();
		clearInterval();
	}
	
	protected Transaction getCurrentTransaction(){
		return currentTransaction;
	}
	/**
	 * 返回当前是否处于 Pboc 流程中
	 */
	public boolean isInEmvProcess() {
		if(transactionContext.getPBOCTransaction() != null) 
			return true;
		else 
			return false;
	}
	
	public View getContentView() {
		// The first child of the content frame is the view last passed to setContentView.
		return ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
	}
	
	public ViewGroup getRootView(){
		return ((ViewGroup)findViewById(android.R.id.content));
	}
	public final void setNextContentView(View nextContentView,String transitions){
		startContentViewInner(nextContentView, transitions,"next");
	}
	
	public final void setPrevContentView(View prevContentView,String transitions){
		startContentViewInner(prevContentView, transitions,"back");
	}
	
	/**
	 * Animation resources are looked up by name: transitions "slide" with propKey "next" gives
	 * "slide.next.in" and "slide.next.out", while null transitions gives "next.in" and "next.out".
	 * An id of 0 means no animation in that direction.
	 */
	private void startContentViewInner(final View nextContentView, String transitions,String propKey) {
		int animationIn = 0; 
        int animationOut = 0;
        if(AnimationManager.getDefaultInstance()!=null) 
        { 
        	if(transitions!= null){
                animationIn = AnimationManager.getDefaultInstance().getAnimationByName(transitions+"."+propKey+".in");
                animationOut = AnimationManager.getDefaultInstance().getAnimationByName(transitions+"."+propKey+".out");
        	} else {
        		if(!"none".equals(transitions)){
	                animationIn = AnimationManager.getDefaultInstance().getAnimationByName(propKey+".in");
	                animationOut = AnimationManager.getDefaultInstance().getAnimationByName(propKey+".out");
                }
        	}
        }
        startContentViewInner(nextContentView, animationIn, animationOut);
	}

	private void startContentViewInner(final View nextContentView,
			int animationIn, final int animationOut) {
		// With neither animation the new view replaces the content at once.
		if(animationIn == 0 && animationOut == 0)
			setContentView(nextContentView);
		else {
			final View currentView = getContentView();
			final View curImage = new View(this) {
				protected void onDraw(Canvas canvas) {
					currentView.draw(canvas);
				}
			};
			// The new view joins the root hidden so it takes part in layout; the posted runnable
			// does the swap on a later UI-thread message.
			nextContentView.setVisibility(View.INVISIBLE);
			if(nextContentView!=currentView)getRootView().addView(nextContentView);
			currentView.post(new Runnable() {
    			
        		public void run() {
        			final View nextImage = new View(TransactionStepActivity.this){
        				protected void onDraw(Canvas canvas) {
        					nextContentView.draw(canvas);
        				}
        				
        			};

        			AbsoluteLayout layout = new AbsoluteLayout(TransactionStepActivity.this);
        			// Both snapshot views sit in an absolute layout that temporarily becomes the
        			// content.
        			setContentView(layout);
        			layout.addView(curImage);
        			layout.addView(nextImage);
        			
        			Animation.AnimationListener onAnimationDone = new Animation.AnimationListener() {
    					
    					public void onAnimationStart(Animation animation) {
    						
    					}
    					
    					public void onAnimationRepeat(Animation animation) {
    						
    					}
    					
    					// When the animation ends, the real new view is detached from the root and
    					// becomes the visible content.
    					public void onAnimationEnd(Animation animation) {
    						getRootView().removeView(nextContentView);
    						setContentView(nextContentView);
    						nextContentView.setVisibility(View.VISIBLE);
    					}
    				};
        			Animation animation = null;
    				// Durations are forced to 300 ms, and the end listener goes on the last
    				// animation started: the out animation if there is one, otherwise the in
    				// animation.
    				if(animationIn != 0){
        				animation = AnimationUtils.loadAnimation(TransactionStepActivity.this, animationIn);
        				animation.setDuration(300);
        				nextImage.startAnimation(animation);
    				}
    				if(animationOut != 0) {
    					// With only an out animation, the old image is raised above the new one so
    					// it animates away over it.
    					if(animationIn == 0) curImage.bringToFront();
        				animation = AnimationUtils.loadAnimation(TransactionStepActivity.this, animationOut);
        				animation.setDuration(300);
        				curImage.startAnimation(animation);
    				}
    				if(animation != null) {
    					animation.setAnimationListener(onAnimationDone);
    				}
    			}
    		});
		}
	}
	
	/**
	 * Child steps are keyed by requestId as a string. An existing child is reused: extras are
	 * merged into its intent and its onStart and onResume are called directly. Otherwise a new
	 * child is started with the local-mode extra. The parent's timers stop while the child's decor
	 * view is shown with the "next" transition. The cast is unchecked, so a reused child must be
	 * of activityClass.
	 */
	public final <T extends TransactionStepActivity>  T startLocalActivityForResult(Class<T> activityClass, final int requestId,String transitions,Bundle extras){
		View nextContentView= null;
		TransactionStepActivity nextActivity = (TransactionStepActivity) this.getLocalActivityManager().getActivity(requestId+"");
		if(nextActivity!=null){
			nextContentView=nextActivity.getWindow().getDecorView();
			if(extras!=null) nextActivity.getIntent().putExtras(extras);
			nextActivity.onStart();
			nextActivity.onResume();
		}else{
			Intent intent = new Intent(this,activityClass);
			if(extras!=null) intent.putExtras(extras);
			intent.putExtra("__inner_local_mode__", true);
			nextContentView=getLocalActivityManager().startActivity(requestId+"", intent).getDecorView();
			nextActivity = (TransactionStepActivity) this.getLocalActivityManager().getActivity(requestId+"");
			resumeAllHandlers();
		}
		isLocalActivityFocus=true;
		nextActivity.isLocalActive=true;
		nextActivity.prevActivity=this;
		nextActivity.requestId=requestId;
		clearTimeoutInner();
		clearInterval();
		setNextContentView(nextContentView, transitions);
		return (T) nextActivity;
	}

	protected void onLocalActivityResult(int requestId, String result, Bundle responseExtras) {
		// By default the child's result becomes this step's own result, so finishing the child
		// also finishes the parent.
		finish(result);
	}
	
	/**
	 * The first login attempt runs at once on the calling thread; on RequestException it retries
	 * every 100 ms through the idle handler until timeout milliseconds have passed (0 means no
	 * limit) or the activity is finishing. Other exceptions stop the retries, and retries wait
	 * while the handler is paused.
	 */
	protected void reloginDeviceService(final long timeout) {
		final long startTime = System.currentTimeMillis();
		reloginProcess = new Runnable() {
			
			@Override
			public void run() {
				if((timeout == 0 || startTime+timeout >= System.currentTimeMillis()) && !isFinishing()) {
					try{
			 			DeviceService.login(getBaseContext());
			 			onReloginSuccess();
			 		}catch(ServiceOccupiedException e){
						e.printStackTrace();
					}catch(ReloginException e){
						e.printStackTrace();
					}catch(UnsupportMultiProcess e){
						e.printStackTrace();
					}catch(RequestException e){
				 		initHandler();
						idleHandler.postDelayed(this, 100);
					}
				}
			}

		};
		reloginProcess.run();
	}
	protected void onReloginSuccess() {};

	/**
	 * Goes through the idle handler, so the runnable is held back while the activity is paused.
	 */
	protected void runOnUiDelayed(Runnable r,long delayed) {
		initHandler();
		idleHandler.postDelayed(r,delayed);
	}
	
	protected void removeUiCallbacks(Runnable r) {
		if(idleHandler != null) idleHandler.removeCallbacks(r);
	}
	
	protected PausableHandler getIdleHandler() {
		initHandler();
		return idleHandler;
	}
	
	@Override
	public final int hashCode() {
		return super.hashCode();
	}
}
