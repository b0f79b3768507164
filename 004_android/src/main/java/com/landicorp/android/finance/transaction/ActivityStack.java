/*
 * Tracks the activities opened by transaction steps in push order, each tagged with its step
 * index, so they can be closed back to an earlier step or all at once.
 */
package com.landicorp.android.finance.transaction;

import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

class ActivityStack implements Iterable<ActivityWrapper> {

	private Stack<ActivityWrapper> activityStack = new Stack<ActivityWrapper>();
	private int indexOffset;

	public ActivityWrapper peek() {
		return activityStack.peek();
	}

	public ActivityWrapper pop() {
		return activityStack.pop();
	}

	public boolean isEmpty() {
		return activityStack.isEmpty();
	}

	public ActivityWrapper push(ActivityWrapper activity) {
		return activityStack.push(activity);
	}

	@Override
	public Iterator<ActivityWrapper> iterator() {
		return activityStack.iterator();
	}

	/**
	 * Finishes and pops from the top while the top's step index is greater than index. For
	 * example, with indices 1, 3 and 5 and index 3, only 5 is closed. A negative index does
	 * nothing.
	 */
	public void finishUselessActivity(int index) {
		if (index < 0)
			return;
		while (!activityStack.isEmpty()) {
			ActivityWrapper act = activityStack.peek();
			if (act.getIndex() <= index)
				break;
			act.finish();
			activityStack.pop();
		}
	}

	public void finishAll() {
		// Stack iterates from bottom to top, so reversing it first makes the newest activity
		// finish first.
		Collections.reverse(activityStack);
		for (ActivityWrapper act : activityStack)
			act.finish();
		activityStack.clear();
	}

	public int getIndexOffset() {
		return indexOffset;
	}

	public void setIndexOffset(int indexOffset) {
		this.indexOffset = indexOffset;
	}
}
