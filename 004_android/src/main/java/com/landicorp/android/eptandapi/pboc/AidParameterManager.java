/*
 * Stores AidParameter entries through ParameterManager and keys each by its AID bytes. One eagerly
 * built instance is shared, and nothing besides the list is saved or loaded.
 */
package com.landicorp.android.eptandapi.pboc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * AID参数管理器，按AID保存各应用的参数
 */
public class AidParameterManager extends ParameterManager<AidParameter> {
	private static final String TAG = "AidParameterManager";

	/**
	 * Built when the class loads, so getInstance needs no lock and never returns null.
	 */
	private static AidParameterManager instance = new AidParameterManager();

	private AidParameterManager() {
	}

	public static AidParameterManager getInstance() {
		return instance;
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	protected byte[] getParameterId(AidParameter param) {
		return param.getAID();
	}

	/**
	 * The file holds only the list.
	 */
	@Override
	protected void syncOtherData(ObjectOutputStream oos) throws IOException {
	}

	@Override
	protected void loadOtherData(ObjectInputStream oin) throws IOException, ClassNotFoundException {
	}
}
