/*
 * PlayThread variant that takes items straight from playQueue.decrease(0) and whose SuspendPlay
 * also drops every queued item and interrupts the thread when it goes from playing to suspended.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.setting.CSetting;

public class PlayThreadEfficient extends PlayThread
{

	public PlayThreadEfficient(CSetting setting)
	{
		super(setting);
	}

	@Override
	protected PlayData getPlayData()
	{
	    long waitTime = 0;
		PlayData pdData = null;
		pdData = playQueue.decrease(waitTime);
		return pdData;
	}
	
	@Override
	public boolean SuspendPlay()
	{
		synchronized(lockObject)
		{
			  if(bSuspend == false)
			  {
				   bSuspend = true;
				   // Discarded items are never played, so no handler message is sent for them.
				   playQueue.clear();
				   interrupt();
			  }

			  // wait until the play loop releases the thread lock
			  synchronized (this) {
			  }
		}
		return true;
	}
	
	@Override
	public boolean ResumePlay()
	{
		return super.ResumePlay();
	}

}
