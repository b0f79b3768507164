package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * One synchronous command to a docker through request 5120. The request holds the command, the
 * GBK bytes of the docker name, then what onRequest adds; the reply is the int result.
 */
class Interactor {
	private static final int DOCKER_REQUEST = 5120;
	private String packageName;
	private String dockerName;

	Interactor(String packageName, String dockerName) {
		this.packageName = packageName;
		this.dockerName = dockerName;
	}

	/**
	 * Adds the command's own arguments; a command without any leaves it as it is.
	 */
	void onRequest(Parcel data) {
	}

	/**
	 * @return the docker's result, 0 for success, or -1 when the request could not be made
	 */
	int interact(int cmd) {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInt(cmd);
			data.writeByteArray(StringUtil.getGBK(dockerName));
			onRequest(data);
			MasterController.getInstance().request(packageName, DOCKER_REQUEST, data, reply);
			return reply.readInt();
		} catch (RequestException e) {
			e.printStackTrace();
			return -1;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
}
