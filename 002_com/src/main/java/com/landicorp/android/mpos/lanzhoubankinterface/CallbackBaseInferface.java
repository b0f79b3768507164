/*
 * Base callback contract: failures with an ID, code and message, progress text, and a string-keyed
 * success result.
 */
package com.landicorp.android.mpos.lanzhoubankinterface;

import java.util.HashMap;

/**
 *	@class CallbackBaseInferface
 *	@note  回调基类，适用于绝大多数业务接口回调
 */
public interface CallbackBaseInferface {
	void onError(int triggerID, int error, String msg);
	void onProcess(int Method,String ProcMsg);
	void onSuccess(HashMap<String, String> data);
}
