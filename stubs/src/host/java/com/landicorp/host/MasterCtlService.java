package com.landicorp.host;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.landicorp.android.eptapi.service.SystemServiceManager;
import com.landicorp.android.eptapi.utils.BytesUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the terminal's device service: the system services "masterCtlService" and
 * "masterCtlService_extend" that eptapi's MasterController reaches through SystemServiceManager.
 * Two Binders answer login, logout, request, set-task, run-on-IPC and
 * dependence update; each request code goes to the simulated device family that owns it, and the
 * events a request raises are sent back through the client's binder from the service's own
 * thread once the request has returned. The devices work from the input given to start().
 */
public class MasterCtlService {
	static final Charset GBK = Charset.forName("GBK");
	private static MasterCtlService instance;

	private final Map<String, IBinder> clients = new ConcurrentHashMap<String, IBinder>();
	private final Map<String, String> claims = new HashMap<String, String>();
	private final ExecutorService eventThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "masterCtlService");
		t.setDaemon(true);
		return t;
	});
	/** The client being called back on the service's thread: its requests come without header. */
	private final ThreadLocal<String> calledBack = new ThreadLocal<String>();
	private final ThreadLocal<List<Runnable>> raised = new ThreadLocal<List<Runnable>>();

	private Map<String, String> input;
	StandInPrinter printer;
	ContactReaders contact;
	ContactlessReaders contactless;
	EmvKernel emv;
	OtherDevices others;
	int taskId;
	Long time;
	boolean usbStorage;

	/**
	 * Registers the service on first use and puts in the devices the input describes: every call
	 * starts them afresh, while logged-in clients stay logged in. Input keys are listed in the
	 * README.
	 */
	public static synchronized MasterCtlService start(Map<String, String> input) {
		if (instance == null) {
			instance = new MasterCtlService();
			SystemServiceManager.register("masterCtlService", instance.main);
			SystemServiceManager.register("masterCtlService_extend", instance.extend);
		}
		instance.input = new HashMap<String, String>(input);
		instance.printer = new StandInPrinter(instance);
		instance.contact = new ContactReaders(instance);
		instance.contactless = new ContactlessReaders(instance);
		instance.emv = new EmvKernel(instance);
		instance.others = new OtherDevices(instance);
		instance.time = null;
		return instance;
	}

	public List<String> printedLines() {
		return printer.lines;
	}

	/** The two lines of the customer LED display. */
	public String[] display() {
		return others.display;
	}

	/** The clock the client set, in milliseconds, or null. */
	public Long time() {
		return time;
	}

	public boolean usbStorage() {
		return usbStorage;
	}

	String input(String key) {
		return input.get(key);
	}

	private final Binder main = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			return answer(code, data, reply, false);
		}
	};

	private final Binder extend = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			return answer(code, data, reply, true);
		}
	};

	private boolean answer(int txn, Parcel data, Parcel out, boolean extended) {
		// A request that wants no answer comes without a reply parcel.
		Parcel reply = out != null ? out : Parcel.obtain();
		List<Runnable> events = new ArrayList<Runnable>();
		raised.set(events);
		try {
			switch (txn) {
			case 2:
				login(data.readStrongBinder(), data.readString(), data, reply);
				break;
			case 3:
				logout(data.readString());
				break;
			case 4:
				String pkg = calledBack.get();
				if (pkg == null) {
					pkg = data.readString();
				}
				int code = data.readInt();
				if (extended) {
					extendRequest(code, data);
				} else if (!printer.request(pkg, code, data, reply) && !contact.request(pkg, code, data, reply)
						&& !contactless.request(pkg, code, data, reply) && !emv.request(pkg, code, data, reply)
						&& !others.request(pkg, code, data, reply)) {
					throw new IllegalArgumentException("unknown request code 0x" + Integer.toHexString(code));
				}
				break;
			case 5:
				data.readString();
				taskId = data.readInt();
				break;
			case 8:
				String runner = data.readString();
				IBinder runnable = data.readStrongBinder();
				later(() -> call(runner, runnable, 1, Parcel.obtain()));
				break;
			case 10003:
				String updater = data.readString();
				// Every module the client names is already in place here: the update succeeds.
				later(() -> call(updater, clients.get(updater), 10004, parcel(updater, 0)));
				break;
			default:
				return false;
			}
		} finally {
			raised.remove();
			if (out == null) {
				reply.recycle();
			}
		}
		for (Runnable r : events) {
			eventThread.execute(r);
		}
		return true;
	}

	/**
	 * A package that names the devices it uses gets them for itself: another package that asks
	 * for one of them while it is logged in finds the service occupied (status 3).
	 */
	private synchronized void login(IBinder app, String pkg, Parcel data, Parcel reply) {
		List<String> devices = new ArrayList<String>();
		for (int n = data.dataAvail() > 0 ? data.readInt() : 0; n > 0; n--) {
			String device = data.readString();
			if (claims.containsKey(device) && !pkg.equals(claims.get(device))) {
				put(reply, 3, 0);
				return;
			}
			devices.add(device);
		}
		for (String device : devices) {
			claims.put(device, pkg);
		}
		clients.put(pkg, app);
		put(reply, 0, 1);
	}

	private synchronized void logout(String pkg) {
		clients.remove(pkg);
		claims.values().removeIf(pkg::equals);
	}

	/** Extend service: 1 sets the clock, 2 and 3 switch USB mass storage on and off. */
	private void extendRequest(int code, Parcel data) {
		if ((code == 2 || code == 3) && calledBack.get() == null) {
			data.readStrongBinder();
		}
		if (code == 1) {
			time = data.readLong();
		} else if (code == 2 || code == 3) {
			usbStorage = code == 2;
		} else {
			throw new IllegalArgumentException("unknown extend request " + code);
		}
	}

	/** Runs r on the service's thread once the current request has returned. */
	void later(Runnable r) {
		List<Runnable> events = raised.get();
		if (events != null) {
			events.add(r);
		} else {
			eventThread.execute(r);
		}
	}

	/** Sends event eventId with the given fields to the package's binder, after the request. */
	void fire(String pkg, int eventId, Object... fields) {
		Object[] all = new Object[fields.length + 1];
		all[0] = eventId;
		System.arraycopy(fields, 0, all, 1, fields.length);
		later(() -> call(pkg, clients.get(pkg), 1, parcel(all)));
	}

	private void call(String pkg, IBinder binder, int code, Parcel data) {
		if (binder == null) {
			return;
		}
		Parcel reply = Parcel.obtain();
		calledBack.set(pkg);
		data.setDataPosition(0);
		try {
			binder.transact(code, data, reply, 0);
			// An exception of the client's comes back written in the reply.
			if (reply.dataSize() > 0 && reply.readInt() != 0) {
				System.err.println("masterCtlService: the client failed on code " + code + ": " + reply.readString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			calledBack.remove();
			data.recycle();
			reply.recycle();
		}
	}

	static Parcel parcel(Object... fields) {
		Parcel p = Parcel.obtain();
		put(p, fields);
		return p;
	}

	/** Writes Integer, Long, String and byte[] fields in their parcel forms. */
	static void put(Parcel p, Object... fields) {
		for (Object f : fields) {
			if (f instanceof Integer) {
				p.writeInt((Integer) f);
			} else if (f instanceof Long) {
				p.writeLong((Long) f);
			} else if (f instanceof String) {
				p.writeString((String) f);
			} else {
				p.writeByteArray((byte[]) f);
			}
		}
	}

	/** A device name or text that the client sent as GBK bytes. */
	static String gbk(Parcel p) {
		byte[] b = p.createByteArray();
		return b == null ? null : new String(b, GBK);
	}

	static byte[] hex(String s) {
		return BytesUtil.hexString2Bytes(s);
	}

	static String hex(byte[] b) {
		return BytesUtil.bytes2HexString(b);
	}
}
