package com.landicorp.liu.comm.api;

import android.os.Build;
import android.util.Log;

import com.landicorp.robert.comm.setting.AudioCommParam;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads link parameters from an XML file: the element named by the tag ("audio" or
 * "bluetooth") whose model attribute is this phone's Build.MODEL, else the one without a model.
 * Its other attributes are the names of the XCP_set methods, e.g.
 * &lt;bluetooth RfCommMethod="3" SleepTime="1000" NeedPair="0"/&gt;; a missing one keeps the
 * default. Returns null when the file or a matching element is missing.
 */
public class CommParamLoader<T> {

	private static final String DEBUG_TAG = "CommParamLoader";

	public static final String TAG_AUDIO = "audio";

	public static final String TAG_BLUETOOTH = "bluetooth";

	public static final String ATTR_MODEL = "model";

	private final String mTag;

	public CommParamLoader(String tag) {
		mTag = tag;
	}

	/**
	 * @param path class path of the file, e.g. com/landicorp/liu/comm/api/BluetoothCommParams.xml
	 */
	public T LoadFromResource(String path) {
		InputStream in = CommParamLoader.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			Log.w(DEBUG_TAG, "no resource " + path);
			return null;
		}
		return load(in);
	}

	public T LoadFromFileSystem(String path) {
		try {
			return load(new FileInputStream(path));
		} catch (IOException e) {
			Log.w(DEBUG_TAG, "no file " + path);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private T load(InputStream in) {
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName(mTag);
			Element chosen = null;
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				String model = e.getAttribute(ATTR_MODEL);
				if (model.equals(Build.MODEL)) {
					chosen = e;
					break;
				}
				if (model.isEmpty() && chosen == null) {
					chosen = e;
				}
			}
			if (chosen == null) {
				return null;
			}
			Object param = TAG_AUDIO.equals(mTag) ? new AudioCommParam() : new BluetoothCommParam();
			for (Method m : param.getClass().getMethods()) {
				String value = m.getName().startsWith("XCP_set") ? chosen.getAttribute(m.getName().substring(7)) : "";
				if (value.isEmpty()) {
					continue;
				}
				Class<?> type = m.getParameterTypes()[0];
				m.invoke(param, type == short.class ? Short.valueOf(value)
						: type == float.class ? Float.valueOf(value) : (Object) Integer.valueOf(value));
			}
			if (param instanceof BluetoothCommParam) {
				// the constructor numbers the combination, which the open paths read
				BluetoothCommParam bcp = (BluetoothCommParam) param;
				param = new BluetoothCommParam(bcp.XCP_getRfCommMethod(), bcp.XCP_getSleepTime(), bcp.XCP_getNeedPair());
			}
			return (T) param;
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "cannot read " + mTag + " parameters", e);
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				Log.w(DEBUG_TAG, "close failed");
			}
		}
	}
}
