package com.landicorp.robert.comm.adapter;

/**
 * Base of the link calibrations: one listener is told the progress, what is being tried and
 * the parameters found.
 */
public abstract class CommAdapter<T> {

	public interface ICommAdapterListener<T> {
		/**
		 * @param rate done so far, 0 to 100
		 */
		void onProgress(double rate);

		void onInformation(String info, T param);

		/**
		 * @param result 0 with the parameters that work, else an error and null
		 */
		void onComplete(int result, T param);
	}

	protected ICommAdapterListener<T> mListener = null;

	public void registerAdapterListener(ICommAdapterListener<T> listener) {
		mListener = listener;
	}

	public abstract boolean startAdapt();

	public abstract void stopAdapt();
}
