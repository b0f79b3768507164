/*
 * Base for callbacks fed by a binder: each subclass names its event, and incoming data or a crash
 * notice reaches it through post. Post runs the task at once on the calling thread after
 * setRunOnIPCThread, else on the pausable handler if one was given, else on getHandler's handler.
 * notifyData recycles the parcel after onListened returns.
 */
package com.landicorp.android.eptapi.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * Event listener.
 */

public abstract class RemoteListener {
	
	private PausableHandler mPauseHandler = null;
    private boolean runOnIPCThread;
	private Handler mHandler = null;
	/** Client package the listener was installed for. */
	private String packageName;
    private static Handler mMainHandler = new Handler(Looper.getMainLooper());
	public abstract int getEventId();

    public RemoteListener() {
        this(Looper.getMainLooper());
    }

    public RemoteListener(Looper looper) {
        // With the main looper mHandler stays null, so getHandler falls back to the shared
        // main-thread handler.
        if (looper != Looper.getMainLooper()) {
            mHandler = new Handler(looper);
        }
    }
	
	public RemoteListener(PausableHandler handler) {
		
		mPauseHandler = handler;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	protected final void setRunOnIPCThread() {
        runOnIPCThread = true;
    }

    protected final Handler getHandler() {
        if (mHandler == null)
            return mMainHandler;
        else
            return mHandler;
    }
	
	protected final PausableHandler getPausableHandler() {
		return mPauseHandler;
    }
	
	protected abstract void onListened(Parcel parcel);
	public final void notifyData(final Parcel data) {
		post(new Runnable() {
			@Override
			public void run() {
				onListened(data);
				// The parcel is recycled once onListened returns, so a subclass must not keep it.
				data.recycle();
			}
		});
	}
	
	protected final void post(Runnable r) {

        if (runOnIPCThread)
            r.run();
		else {
			if (getPausableHandler() != null)
				getPausableHandler().post(r);
			else
				getHandler().post(r);
		}

	}
	
	public final void notifyRemoteCrash() {
		post(new Runnable() {
			@Override
			public void run() {
				onCrash();
			}
		});
	}
	
	public abstract void onCrash();
		
	public void onDetached(){}


}
