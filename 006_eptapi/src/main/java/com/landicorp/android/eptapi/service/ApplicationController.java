package com.landicorp.android.eptapi.service;

/**
 * What the service's callbacks control in a client: quitting it, and marking the thread that
 * runs a callback from the service process.
 */
interface ApplicationController {
	void quitApp();

	void setIPCInvokePid(int callingPid);

	void clearIPCInvokePid();
}
