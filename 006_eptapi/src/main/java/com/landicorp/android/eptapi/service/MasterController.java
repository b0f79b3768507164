/*
 * Client-side gateway that forwards a process's device operations to a system binder service that
 * it finds by name through SystemServiceManager. A package must log in first: login registers a
 * ClientInfo with ClientManager and sends the client's app binder to the service. After that,
 * request, setTaskID, runOnIPC and updateDependences each check the login, and all but
 * updateDependences also need the NORMAL run mode. Requests travel as Parcels under
 * TXN_CLIENT_REQUEST, headed by the package name and one of the grouped operation codes below. The
 * main binder is cached and linked to death, so a dead service clears the cache, every client
 * record and ServiceVariable, and packages must then log in again.
 */
package com.landicorp.android.eptapi.service;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.landicorp.android.eptapi.dependence.UpdateInfo;
import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;

import java.util.List;

/**
 * Singleton holding the process-wide state: the cached binder, the Context of the last login and
 * the run mode. Every caller in the process shares the same values through getInstance.
 */
public class MasterController {
    final static Logger logger = Logger.getLogger(MasterController.class);

    /**
     * Transaction codes passed to IBinder.transact. Each method that uses one writes its own
     * Parcel layout; for example, TXN_CLIENT_LOGIN carries the app binder followed by the package
     * name.
     */
    public static final int TXN_CLIENT_LOGIN = 2;
    public static final int TXN_CLIENT_LOGOUT = 3;
    public static final int TXN_CLIENT_REQUEST = 4;
    public static final int TXN_CLIENT_SET_TASK = 5;
    public static final int TXN_CLIENT_CHECK_LOGIN = 6;
    public static final int TXN_CLIENT_LOGIN_DEVICE = 7;
    public static final int TXN_CLIENT_RUNONIPC = 8;

    /**
     * Sent by updateDependences with the package name, an entry count and three strings per entry.
     */
    public static final int TXN_CLIENT_REQUEST_UPDATE_DEPENDENCE = 10003;
    public static final int TXN_EVENT_UPDATE_RESULT = 10004;

    /**
     * Operation codes written inside a TXN_CLIENT_REQUEST Parcel, grouped by device. Each group
     * has a base offset, and its members add 1, 2 and so on. So MAG_SEARCH_CARD is 1 and
     * PRINTER_GET_STATUS is 0x102.
     */
    private static final int MAG_CARD_OFF = 0;
    public static final int MAG_SEARCH_CARD = MAG_CARD_OFF + 1;
    public static final int MAG_STOP_SEARCH = MAG_CARD_OFF + 2;

    
    private static final int PRINTER_OFF = 0x00000100;
    public static final int PRINTER_START_PRINT = PRINTER_OFF + 1;
    public static final int PRINTER_GET_STATUS = PRINTER_OFF + 2;
    public static final int PRINTER_CACHE_PRINT = PRINTER_OFF + 3;
    public static final int PRINTER_GET_FORMAT = PRINTER_OFF + 4;
    
    /**
     * RF reader codes run from 0x201 to 0x213.
     */
    private static final int RFREADER_OFF = 0x00000200;
    public static final int RFREADER_SEARCH_CARD = RFREADER_OFF + 1;
    public static final int RFREADER_STOP_SEARCH = RFREADER_OFF + 2;
    public static final int RFREADER_IS_CARD_IN = RFREADER_OFF + 3;
    public static final int RFREADER_HALT = RFREADER_OFF + 4;
    public static final int RFREADER_ACTIVATE_CARD = RFREADER_OFF + 5;
    public static final int RFREADER_CPU_EXCHANGE_APDU = RFREADER_OFF + 6;
    public static final int RFREADER_M1_AUTH = RFREADER_OFF + 7;
    public static final int RFREADER_M1_READ = RFREADER_OFF + 8;
    public static final int RFREADER_M1_WRITE = RFREADER_OFF + 9;
    public static final int RFREADER_M1_BACKUP = RFREADER_OFF + 10;
    public static final int RFREADER_M1_RESTORE = RFREADER_OFF + 11;
    public static final int RFREADER_M1_INC = RFREADER_OFF + 12;
    public static final int RFREADER_M1_DEC = RFREADER_OFF + 13;
    public static final int RFREADER_LED_CTL = RFREADER_OFF + 14;
    public static final int RFREADER_SET_PARAM = RFREADER_OFF + 15;
    public static final int RFREADER_ACTIVATE_CARD_SYNC = RFREADER_OFF + 16;
    public static final int RFREADER_CPU_EXCHANGE_APDU_SYNC = RFREADER_OFF + 17;
    public static final int RFREADER_CARD_TRANSPARENT = RFREADER_OFF + 18;
    public static final int RFREADER_DEACTIVATE_CARD = RFREADER_OFF + 19;


    /**
     * Reader codes run from 0x301 to 0x30B, so they stay below the memory-card groups that start
     * at 0x310, 0x320 and 0x330.
     */
    private static final int INSERTCARD_READER_OFF = 0x00000300;
    public static final int INSERTCARD_SEARCH_CARD = INSERTCARD_READER_OFF + 1;
    public static final int INSERTCARD_STOP_SEARCH = INSERTCARD_READER_OFF + 2;
    public static final int INSERTCARD_IS_CARD_IN = INSERTCARD_READER_OFF + 3;
    public static final int INSERTCARD_HALT = INSERTCARD_READER_OFF + 4;
    public static final int INSERTCARD_CPU_POWERUP = INSERTCARD_READER_OFF + 5;
    public static final int INSERTCARD_CPU_POWERDOWN = INSERTCARD_READER_OFF + 6;
    public static final int INSERTCARD_CPU_EXCHANGE_APDU = INSERTCARD_READER_OFF + 7;
    public static final int INSERTCARD_CPU_POWERUP_SYNC = INSERTCARD_READER_OFF + 8;
    public static final int INSERTCARD_CPU_EXCHANGE_APDU_SYNC = INSERTCARD_READER_OFF + 9;
    public static final int INSERTCARD_CPU_INCOMING_APDU = INSERTCARD_READER_OFF + 10;
    public static final int INSERTCARD_CPU_OUTGOING_APDU = INSERTCARD_READER_OFF + 11;
    
    /**
     * SIM4442 codes run from 0x311 to 0x31A, ending before the SIM4428 base at 0x320.
     */
    private static final int INSERTCARD_SIM4442_OFF = 0x00000310;
    public static final int INSERTCARD_SIM4442_POWERUP = INSERTCARD_SIM4442_OFF + 1;
    public static final int INSERTCARD_SIM4442_POWERDOWN = INSERTCARD_SIM4442_OFF + 2;
    public static final int INSERTCARD_SIM4442_VERIFY = INSERTCARD_SIM4442_OFF + 3;
    public static final int INSERTCARD_SIM4442_CHANGEKEY = INSERTCARD_SIM4442_OFF + 4;
    public static final int INSERTCARD_SIM4442_READERRORCOUNT = INSERTCARD_SIM4442_OFF + 5;
    public static final int INSERTCARD_SIM4442_LOCKCARD = INSERTCARD_SIM4442_OFF + 6;
    public static final int INSERTCARD_SIM4442_READ = INSERTCARD_SIM4442_OFF + 7;
    public static final int INSERTCARD_SIM4442_WRITE = INSERTCARD_SIM4442_OFF + 8;
    public static final int INSERTCARD_SIM4442_READSTATUS = INSERTCARD_SIM4442_OFF + 9;
    public static final int INSERTCARD_SIM4442_CHECKDATA = INSERTCARD_SIM4442_OFF + 10;
    
    private static final int INSERTCARD_SIM4428_OFF = 0x00000320;
    public static final int INSERTCARD_SIM4428_POWERUP = INSERTCARD_SIM4428_OFF + 1;
    public static final int INSERTCARD_SIM4428_POWERDOWN = INSERTCARD_SIM4428_OFF + 2;
    public static final int INSERTCARD_SIM4428_VERIFY = INSERTCARD_SIM4428_OFF + 3;
    public static final int INSERTCARD_SIM4428_CHANGEKEY = INSERTCARD_SIM4428_OFF + 4;
    public static final int INSERTCARD_SIM4428_READERRORCOUNT = INSERTCARD_SIM4428_OFF + 5;
    public static final int INSERTCARD_SIM4428_LOCKCARD = INSERTCARD_SIM4428_OFF + 6;
    public static final int INSERTCARD_SIM4428_READ = INSERTCARD_SIM4428_OFF + 7;
    public static final int INSERTCARD_SIM4428_WRITE = INSERTCARD_SIM4428_OFF + 8;
    public static final int INSERTCARD_SIM4428_READSTATUS = INSERTCARD_SIM4428_OFF + 9;
    public static final int INSERTCARD_SIM4428_CHECKDATA = INSERTCARD_SIM4428_OFF + 10;

    private static final int INSERTCARD_AT1604_OFF = 0x00000330;
    public static final int INSERTCARD_AT1604_POWERUP = INSERTCARD_AT1604_OFF + 1;
    public static final int INSERTCARD_AT1604_POWERDOWN = INSERTCARD_AT1604_OFF + 2;
    public static final int INSERTCARD_AT1604_VERIFY = INSERTCARD_AT1604_OFF + 3;
    public static final int INSERTCARD_AT1604_CHANGEKEY = INSERTCARD_AT1604_OFF + 4;
    public static final int INSERTCARD_AT1604_READERRORCOUNT = INSERTCARD_AT1604_OFF + 5;
    public static final int INSERTCARD_AT1604_READ = INSERTCARD_AT1604_OFF + 6;
    public static final int INSERTCARD_AT1604_WRITE = INSERTCARD_AT1604_OFF + 7;
    
    
    /**
     * No code uses offset +3 here: READ is 0x344 and WRITE is 0x345.
     */
    private static final int INSERTCARD_AT24CXX_OFF	= 0x340;
    public static final int INSERTCARD_AT24CXX_POWERUP		=	INSERTCARD_AT24CXX_OFF+1;
    public static final int INSERTCARD_AT24CXX_POWERDOWN	=   INSERTCARD_AT24CXX_OFF+2;
    public static final int INSERTCARD_AT24CXX_READ		    =	INSERTCARD_AT24CXX_OFF+4;
    public static final int INSERTCARD_AT24CXX_WRITE		=	INSERTCARD_AT24CXX_OFF+5;
    
    
    /**
     * AT1608 codes run from 0x351 to 0x361, ending before the cash box group at 0x400.
     */
    public static final int INSERTCARD_AT1608_OFF = 0x00000350;
    public static final int INSERTCARD_AT1608_POWERUP = INSERTCARD_AT1608_OFF +1;
    public static final int INSERTCARD_AT1608_POWERDOWN = INSERTCARD_AT1608_OFF +2;
    public static final int INSERTCARD_AT1608_VERIFY = INSERTCARD_AT1608_OFF +3;
    public static final int INSERTCARD_AT1608_CHANGEKEY = INSERTCARD_AT1608_OFF +4;
    public static final int INSERTCARD_AT1608_READERRORCOUNT = INSERTCARD_AT1608_OFF +5;
    public static final int INSERTCARD_AT1608_READ = INSERTCARD_AT1608_OFF +6;
    public static final int INSERTCARD_AT1608_WRITE = INSERTCARD_AT1608_OFF +7;
    public static final int INSERTCARD_AT1608_READACCESSSTATUS = INSERTCARD_AT1608_OFF + 8;
    public static final int INSERTCARD_AT1608_CHANGEACCESSSTATUS = INSERTCARD_AT1608_OFF + 9;
    public static final int INSERTCARD_AT1608_SETUSERZONE = INSERTCARD_AT1608_OFF + 10;
    public static final int INSERTCARD_AT1608_READFUSE = INSERTCARD_AT1608_OFF + 11;
    public static final int INSERTCARD_AT1608_WRITEFUSE = INSERTCARD_AT1608_OFF + 12;
    public static final int INSERTCARD_AT1608_AUTHENTICATIONSTEP1 = INSERTCARD_AT1608_OFF + 13;
    public static final int INSERTCARD_AT1608_AUTHENTICATIONSTEP2 = INSERTCARD_AT1608_OFF + 14;
    public static final int INSERTCARD_AT1608_READAUTHINFO = INSERTCARD_AT1608_OFF + 15;
    public static final int INSERTCARD_AT1608_WRITEAUTHINFO = INSERTCARD_AT1608_OFF + 16;
    public static final int INSERTCARD_AT1608_IOTEST = INSERTCARD_AT1608_OFF + 17;
    
    private static final int CASHBOX_OFF = 0x00000400;
    public static final int CASHBOX_OPEN = CASHBOX_OFF + 1;
    public static final int CASHBOX_SET_KEY_STATUS = CASHBOX_OFF + 2;

    private static final int PACKET_OFF = 0x00000500;
    public static final int PACKET_MAKE_PACK = PACKET_OFF + 1;
    public static final int PACKET_UNPACK = PACKET_OFF + 2;

    private static final int SCANNER_OFF = 0x00000600;
    public static final int SCANNER_START = SCANNER_OFF + 1;
    public static final int SCANNER_STOP = SCANNER_OFF + 2;
    public static final int SCANNER_SET_PARAM = SCANNER_OFF + 3;
    
    private static final int IDCARD_OFF = 0x00000700;
    public static final int IDCARD_SEARCHCARD = IDCARD_OFF + 1;
    public static final int IDCARD_READ_FIX_MESSAGE = IDCARD_OFF + 2;
    public static final int IDCARD_READ_APPEND_MESSAGE = IDCARD_OFF + 3;
    public static final int IDCARD_READ_MANAGE_MESSAGE = IDCARD_OFF + 4;
    public static final int IDCARD_RESET = IDCARD_OFF + 5;
    public static final int IDCARD_COLD_RESET = IDCARD_OFF + 6;
    public static final int IDCARD_CHECK_STATUS = IDCARD_OFF + 7;
    public static final int IDCARD_GET_CTL_VERSION = IDCARD_OFF + 8;
    public static final int IDCARD_READ_CTL_DATA = IDCARD_OFF + 9;
    public static final int IDCARD_SELECT_CARD = IDCARD_OFF + 10;
    public static final int IDCARD_STOPSEARCH = IDCARD_OFF + 11;
    public static final int IDCARD_DOFINAL = IDCARD_OFF + 12;
    public static final int IDCARD_CONVERT_IMAGE = IDCARD_OFF + 13;

    /**
     * The later groups use public offsets in steps of 0x100: DLED at 0xe00, NFC reader at 0xf00,
     * sign panel at 0x1000 and FeliCa at 0x1100.
     */
    public static final int DLED_OFFSET = 0x00000e00;
    public static final int DLED_OPEN=DLED_OFFSET + 0x00000001;
    public static final int DLED_CLOSE=DLED_OFFSET + 0x00000002;
    public static final int DLED_DISPLAY=DLED_OFFSET + 0x00000003;
    public static final int DLED_DISPLAY_SEG=DLED_OFFSET + 0x00000004;
    public static final int DLED_CLEAR_LINE=DLED_OFFSET + 0x00000005;
    public static final int DLED_LIGHT_SET=DLED_OFFSET + 0x00000006;
    public static final int DLED_LIGHT_GET=DLED_OFFSET + 0x00000007;
    public static final int DLED_GET_ITEM=DLED_OFFSET + 0x00000008;
   
    
    public static final int NFCRFREADER_OFFSET = 0x00000f00;
    public static final int NFCRFREADER_OPEN_DEVICE = NFCRFREADER_OFFSET+0x00000001;
    public static final int NFCRFREADER_CLOSE_DEVICE = NFCRFREADER_OFFSET+0x00000002;
    public static final int NFCRFREADER_SET_PARAM = NFCRFREADER_OFFSET+0x00000003;
    public static final int NFCRFREADER_POLL_CARD = NFCRFREADER_OFFSET+0x00000004;
    public static final int NFCRFREADER_STOP_POLL = NFCRFREADER_OFFSET+0x00000005;
    public static final int NFCRFREADER_TRANSPARENT = NFCRFREADER_OFFSET+0x00000006;
    public static final int NFCRFREADER_GET_UID = NFCRFREADER_OFFSET+0x00000007;
    public static final int NFCRFREADER_LED_CONTROL = NFCRFREADER_OFFSET+0x00000008;
    
		public static final int SIGNPANEL_OFFSET = 0x00001000;
		
    public static final int SIGNPANEL_OPEN     	             =SIGNPANEL_OFFSET+0x00000001;
    public static final int SIGNPANEL_CLOSE                  =SIGNPANEL_OFFSET+0x00000002;
    public static final int SIGNPANEL_START                  =SIGNPANEL_OFFSET+0x00000003;
    public static final int SIGNPANEL_END                    =SIGNPANEL_OFFSET+0x00000004;
    public static final int SIGNPANEL_SET_PARAM              =SIGNPANEL_OFFSET+0x00000005;
    public static final int SIGNPANEL_GET_PARAM              =SIGNPANEL_OFFSET+0x00000006;
    public static final int SIGNPANEL_GET_SIGN_DATA          =SIGNPANEL_OFFSET+0x00000007;    
    public static final int SIGNPANEL_JBIG_COMPRESSION       =SIGNPANEL_OFFSET+0x00000008;
    public static final int SIGNPANEL_JBIG_DECOMPRESSION     =SIGNPANEL_OFFSET+0x00000009;
    public static final int SIGNPANEL_TRANS_BITMAP_TO_PRINTER=SIGNPANEL_OFFSET+0x0000000a;
    public static final int SIGNPANEL_BMP_RESIZE_FOR_STYLUS_PRINTER=SIGNPANEL_OFFSET+0x0000000b;
    public static final int SIGNPANEL_STOP=SIGNPANEL_OFFSET+0x0000000c;
    
    public static final int FELICA_OFFSET      = 0x00001100;
    public static final int FELICA_OPEN        = FELICA_OFFSET+0x00000001;
    public static final int FELICA_CLOSE       = FELICA_OFFSET+0x00000002;	
    public static final int FELICA_POLL_SYNC   = FELICA_OFFSET+0x00000003;	
    public static final int FELICA_POLL_ASYNC  = FELICA_OFFSET+0x00000004;	
    public static final int FELICA_ACTIVATE_SYNC  = FELICA_OFFSET+0x00000005;	
    public static final int FELICA_ACTIVATE_ASYNC  = FELICA_OFFSET+0x00000006;	
    public static final int FELICA_COMMAND_SYNC   = FELICA_OFFSET+0x00000007;	
    public static final int FELICA_COMMAND_ASYNC  = FELICA_OFFSET+0x00000008;	
    public static final int FELICA_SET_PARAM_CONFIG  = FELICA_OFFSET+0x00000009;	
    public static final int FELICA_STOP_POLL    =  FELICA_OFFSET+0x0000000a; 
    public static final int FELICA_DEACTIVATE    =  FELICA_OFFSET+0x0000000b;		
    
    /**
     * Base 0x00ff0000 lies far above every device group, so these codes cannot collide with them.
     */
    private static final int OTHER_OFF = 0x00ff0000;
    public static final int USE_DEFAULT_IME = OTHER_OFF + 1;
    public static final int EMVL2_DO_INTERFACE = OTHER_OFF + 2;
    public static final int EMVL2_PROCESS_DO_INTERFACE = OTHER_OFF + 3;

	/**
	 * Bit 31 sends a request to the extend service instead of the main one. Bit 30 asks for the
	 * client's app binder to go along. request strips both bits before sending. SYSTEM_SET_TIME
	 * (0x80000001) reaches the extend service as code 1 with no binder. SYSTEM_ENABLE_USB_STORAGE
	 * (0xC0000002) reaches it as code 2 with the binder.
	 */
	private static final int EXTEND_REQUEST_MASK = 0x80000000;
	private static final int EXTEND_NEED_BINDER_MASK = 0x40000000;
	public static final int SYSTEM_SET_TIME = 0x80000001;
	public static final int SYSTEM_ENABLE_USB_STORAGE = 0xC0000002;
	public static final int SYSTEM_DISABLE_USB_STORAGE = 0xC0000003;

	/**
	 * Fallback package name for every overload that takes no package argument. It holds until
	 * login(Context) or getDefaultAppName replaces it.
	 */
	public static final String DEFAULT_NATIVE_APP_NAME = "__default_native_app_name__";
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static MasterController mInstance = new MasterController();
	private static String defaultAppName = DEFAULT_NATIVE_APP_NAME;

	/**
	 * Only NORMAL lets request, setTaskID and runOnIPC reach the service. In the other modes those
	 * calls log an error and return without throwing.
	 */
	public enum RunMode {
		NORMAL,
		UPDATING,
		UNSATISFIED,
	};

	private MasterController() {
	}

	public static MasterController getInstance() {
		return mInstance;
	}

	/**
	 * Whenever a login Context is held, this refreshes the static default from that Context's
	 * application package. After logout clears mContext, it returns the last name stored.
	 */
	public String getDefaultAppName() {
		if (mContext != null) {
			Context appContext = mContext.getApplicationContext();
			defaultAppName = appContext.getPackageName();
		}

		return defaultAppName;
	}

	/**
	 * Fixed at false in this implementation.
	 */
	public boolean isThirdPartyDevice() {
		return false;
	}

	/**
	 * Looks the main service up by name on every call. A null result, or any exception during
	 * lookup, becomes a RequestException with no cause. That includes the exception thrown for
	 * null inside the try, which the catch replaces.
	 */
	private IBinder getServiceBinder() throws RequestException {
		IBinder service = null;
		try {
			service = SystemServiceManager.getService("masterCtlService");
			if (service == null) {
				throw new RequestException();
			}
		} catch (Exception e) {
			throw new RequestException();
		}
		return service;
	}

	/**
	 * Same lookup for the extend service. request fetches this binder again for each extend call
	 * and never caches it or links it to death.
	 */
	private IBinder getExtendServiceBinder() throws RequestException {
		IBinder service = null;
		try {
			service = SystemServiceManager.getService("masterCtlService_extend");
			if (service == null) {
				throw new RequestException();
			}
		} catch (Exception e) {
			throw new RequestException();
		}
		return service;
	}

	/**
	 * Cached main-service binder. createOrOpenBinder fills it, and closeBinder sets it back to
	 * null on binder death and after RemoteExceptions.
	 */
	private IBinder mServiceBinder = null;
	/**
	 * Context of the most recent login attempt that got past the already-logged-in check. logout
	 * sets it to null, and getDefaultAppName reads it.
	 */
	private Context mContext;

	/**
	 * When the service dies, all client records are reset and shared service variables are
	 * cleared, so each package must log in again. mServiceBinder is dropped too, so the next
	 * call fetches and links a fresh one.
	 */
	private IBinder.DeathRecipient mServiceDeathRecipient = new IBinder.DeathRecipient() {

		public void binderDied() {
			closeBinder();
			ClientManager.instance().resetClients();

			ServiceVariable.clear();
		}

	};

	/**
	 * request, setTaskID and runOnIPC read this without locking. The synchronized setters write
	 * it, and updateDependences sets it through setInUpdating.
	 */
	private RunMode runMode = RunMode.NORMAL;

	/**
	 * Called by updateDependences after a successful send. The mode stays UPDATING until something
	 * calls setRunMode.
	 */
	public synchronized void setInUpdating() {
		runMode = RunMode.UPDATING;
	}

	public synchronized void setRunMode(RunMode model) {
		runMode = model;
	}

	public Context getMasterControlContext() {
		return mContext;
	}

	/**
	 * Logs in under the Context's application package name and makes that name the new default, so
	 * later calls without a package argument use it. A null Context returns false and leaves the
	 * default unchanged.
	 */
	public synchronized boolean login(Context ctx) throws ServiceOccupiedException, ReloginException,
			UnsupportMultiProcess, RequestException {

		if (ctx == null) {
			logger.warn("---------- login | client Context is null! ----------");
			return false;
		}

		Context appContext = ctx.getApplicationContext();
		defaultAppName = appContext.getPackageName();
		return login(ctx, defaultAppName);
	}

	/**
	 * Returns true at once if the package is already logged in, without contacting the service.
	 * Otherwise it stores the Context, creates the client record, and sends the app binder and
	 * package name. The reply's first int picks the outcome: 1 throws ReloginException, 2
	 * UnsupportMultiProcess, 3 ServiceOccupiedException, and any other value is success. On
	 * success a second int of 1 marks the client as able to invoke IPC directly. This overload
	 * does not change defaultAppName.
	 */
	public synchronized boolean login(Context ctx, String packageName) throws ServiceOccupiedException,
			ReloginException, UnsupportMultiProcess, RequestException {
		if (ctx == null || TextUtils.isEmpty(packageName)) {
			logger.warn("---------- login | client Context is null or packageName is empty! ----------");
			return false;
		}

		if (ClientManager.instance().isLogin(packageName)) {
			logger.warn("---------- login | client[" + packageName + "] is already login! ----------");
			return true;
		}
		mContext = ctx;
		// setLogin(true) runs only after the transaction and reply checks pass. Any exception
		// leaves the new record without that call.
		ClientInfo client = ClientManager.instance().newClient(packageName);

		Parcel data = Parcel.obtain();
		data.writeStrongBinder(client.getAppBinder());
		data.writeString(client.getPackageName());
		Parcel reply = Parcel.obtain();

		try {
			getServiceBinder().transact(TXN_CLIENT_LOGIN, data, reply, 0);
			switch (reply.readInt()) {
			case 1:
				throw new ReloginException();
			case 2:
				throw new UnsupportMultiProcess();
			case 3:
				throw new ServiceOccupiedException();
			}
			client.setSupportIpcInvoke(reply.readInt() == 1);
		} catch (RemoteException e) {
			throw new RequestException();
		} finally {
			// The finally block recycles both Parcels on success and on every exception. That
			// includes the three outcome exceptions, which are not RemoteException and so
			// propagate unchanged.
			data.recycle();
			reply.recycle();
		}
		client.setLogin(true);
		logger.debug("---------- login | client [" + client.getPackageName() + "] login success ----------");
		return true;
	}

	/**
	 * Clears mContext first, even when the package is not logged in. A package that is not logged
	 * in counts as success. Otherwise the package name is sent, and the client record is removed
	 * only after the transaction returns. A RemoteException or failed lookup is printed and
	 * reported as false, leaving the record in place.
	 */
	public synchronized boolean logout(String packageName) {
		mContext = null;
		if (!ClientManager.instance().isLogin(packageName)) {
			logger.warn("---------- logout | client[" + packageName + "] is logout! ----------");
			return true;
		}

		Parcel data = Parcel.obtain();
		data.writeString(packageName);
		Parcel reply = Parcel.obtain();
		try {
			getServiceBinder().transact(TXN_CLIENT_LOGOUT, data, reply, 0);
			ClientManager.instance().removeClient(packageName);
			logger.debug("---------- logout | client [" + packageName + "] logout success ----------");
			return true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (RequestException e) {
			e.printStackTrace();
		} finally {
			data.recycle();
			reply.recycle();
		}

		logger.warn("---------- logout | client [" + packageName + "] logout fail ----------");
		return false;
	}

	/**
	 * Uses defaultAppName, which is whatever login(Context) or getDefaultAppName last stored.
	 */
	public synchronized boolean logout() {
		return logout(defaultAppName);
	}

	/**
	 * Unlike login(Context), this overload passes the package name explicitly and so leaves
	 * defaultAppName unchanged.
	 */
	public synchronized boolean login(Context ctx, String[] useDevType) throws ServiceOccupiedException,
			ReloginException, UnsupportMultiProcess, RequestException {
		if (ctx == null) {
			return false;
		}

		Context appContext = ctx.getApplicationContext();
		return login(ctx, appContext.getPackageName(), useDevType);
	}

	/**
	 * Same flow and reply handling as login(Context, String), except that the requested device
	 * types follow the package name as a count and then one string each. For a two-element array,
	 * the Parcel holds the binder, the package name, 2 and then both strings. A null array appends
	 * nothing, giving the two-argument layout.
	 */
	public synchronized boolean login(Context ctx, String packageName, String[] useDevType)
			throws ServiceOccupiedException, ReloginException, UnsupportMultiProcess, RequestException {
		if (ctx == null || TextUtils.isEmpty(packageName)) {
			logger.warn("---------- login | client Context is null or packageName is empty! ----------");
			return false;
		}

		if (ClientManager.instance().isLogin(packageName)) {
			logger.warn("---------- login | client[" + packageName + "] is already login! ----------");
			return true;
		}
		mContext = ctx;
		ClientInfo client = ClientManager.instance().newClient(packageName);

		Parcel data = Parcel.obtain();
		data.writeStrongBinder(client.getAppBinder());
		data.writeString(packageName);

		if (useDevType != null) {
			data.writeInt(useDevType.length);
			for (int i = 0; i < useDevType.length; ++i) {
				data.writeString(useDevType[i]);
			}
		}

		Parcel reply = Parcel.obtain();

		try {
			getServiceBinder().transact(TXN_CLIENT_LOGIN, data, reply, 0);
			switch (reply.readInt()) {
			case 1:
				throw new ReloginException();
			case 2:
				throw new UnsupportMultiProcess();
			case 3:
				throw new ServiceOccupiedException();
			}
			client.setSupportIpcInvoke(reply.readInt() == 1);
		} catch (RemoteException e) {
			throw new RequestException();
		} finally {
			data.recycle();
			reply.recycle();
		}
		client.setLogin(true);
		logger.debug("---------- login | client [" + client.getPackageName() + "] login success ----------");
		return true;
	}

	/**
	 * Overloads without a package name target defaultAppName. ClientManager keeps the actual
	 * registrations.
	 */
	public void installListener(RemoteListener listener) {
		installListener(defaultAppName, listener);
	}

	public void installListener(String packageName, RemoteListener listener) {
		ClientManager.instance().installListener(packageName, listener);
	}

	public void uninstallListener(RemoteListener listener) {
		uninstallListener(defaultAppName, listener);
	}
	
	public void uninstallListener(String packageName, RemoteListener listener) {
		ClientManager.instance().uninstallListener(packageName, listener);
	}

	/**
	 * Both uninstallListener(int) and uninstallListeners(int) make the same
	 * ClientManager.uninstallListeners call for the default package.
	 */
	public void uninstallListener(int eventId) {
		uninstallListeners(defaultAppName, eventId);
	}

	public void uninstallListeners(int eventId) {
		uninstallListeners(defaultAppName, eventId);
	}

	public void uninstallListeners(String packageName, int eventId) {
		ClientManager.instance().uninstallListeners(packageName, eventId);
	}

	public void uninstallListener(String packageName, int eventId) {
		ClientManager.instance().uninstallListeners(packageName, eventId);
	}

	public void request(int code, Parcel data, Parcel reply, RemoteListener listener) throws RequestException {
		request(defaultAppName, code, data, reply, listener);
	}

	/**
	 * Sends one operation to the service and can pass a copy of the reply to a listener. A client
	 * that is not logged in gets a RequestException. A run mode other than NORMAL only logs and
	 * returns, leaving reply as it was passed in.
	 */
	public void request(String packageName, int code, Parcel data, Parcel reply, RemoteListener listener)
			throws RequestException {
		if (!ClientManager.instance().isLogin(packageName)) {
			throw new RequestException("client:" + packageName + " unlogin!");
		}

		if (this.runMode != RunMode.NORMAL) {
			logger.error("system software version does not meet the normal operation of the program required environment");
			return;
		}

		logger.debug("request | appName: " + packageName + ", code: 0x" + Integer.toHexString(code));
		// The binder flag is read only when the extend bit is set. For 0xC0000002,
		// needTransferBinder becomes true and code becomes 2. A plain device code such as 0x101
		// sets neither flag and is sent unchanged.
		boolean isExtendServiceRequest = ((code & EXTEND_REQUEST_MASK) != 0);
		boolean needTransferBinder = false;
		if (isExtendServiceRequest) {
			needTransferBinder = ((code & EXTEND_NEED_BINDER_MASK) != 0);
			code &= (~EXTEND_REQUEST_MASK) & (~EXTEND_NEED_BINDER_MASK);
		}

		ClientInfo client = ClientManager.instance().getClient(packageName);

		// Direct invocation needs both the service's answer at login and the client's own switch.
		// When it is on, the header carries only the code, with no package name or app binder.
		boolean ipcInvokeDirectly = client.isSupportIpcInvoke() && client.isIPCInvokeEnabled();

		Parcel trueData = Parcel.obtain();
		try {
			IBinder requestBinder;
			if (isExtendServiceRequest) {
				requestBinder = getExtendServiceBinder();
			} else {
				// The main binder comes from the cache. It is looked up and linked to death on
				// first use or after closeBinder.
				requestBinder = createOrOpenBinder();
			}

			// The service reads this header before the caller's own fields: the package name, the
			// code, and then the app binder, but only for extend codes that had bit 30 set.
			if (!ipcInvokeDirectly) {
				trueData.writeString(client.getPackageName());
				trueData.writeInt(code);
				if (needTransferBinder) {
					trueData.writeStrongBinder(client.getAppBinder());
				}
			} else {
				trueData.writeInt(code);
			}

			// The caller's Parcel is copied whole, starting at offset 0, after the header. Its
			// current read position therefore has no effect, and it is not recycled here.
			if (data != null) {
				trueData.appendFrom(data, 0, data.dataSize());
			}

			// Flags of 0 make this a blocking two-way call, so reply is filled by the time
			// transact returns.
			requestBinder.transact(TXN_CLIENT_REQUEST, trueData, reply, 0);

			// The listener gets a fresh copy rewound to position 0, so reading it does not move
			// the caller's reply. Without a reply Parcel the listener is never called.
			if (listener != null) {
				if (reply != null) {
					Parcel trueReply = Parcel.obtain();
					trueReply.appendFrom(reply, 0, reply.dataSize());
					trueReply.setDataPosition(0);

					listener.notifyData(trueReply);
				}
			}
		} catch (SecurityException e) {
			// A SecurityException from the lookup or the transact is reported as a missing
			// permission.
			throw new RequestException("no permission!");
		} catch (RemoteException e) {
			logger.error("master controller service down !");
			// Only the cached main binder is dropped. The extend binder is never cached, so the
			// next extend call looks it up again anyway.
			if (!isExtendServiceRequest) {
				closeBinder();
			}
			throw new RequestException();
		} finally {
			// Only the Parcel built here is recycled; data and reply remain the caller's to
			// manage.
			if (trueData != null) {
				trueData.recycle();
			}
		}
	}

	public void setTaskID(int taskid) throws RequestException {
		setTaskID(defaultAppName, taskid);
	}

	/**
	 * Uses the Activity's own package name, which may differ from the logged-in client name. The
	 * next overload takes the client name explicitly.
	 */
	public void setTaskID(Activity activity) throws RequestException {
		setTaskID(activity.getPackageName(), activity.getTaskId());
	}

	public void setTaskID(String clientPkgName, Activity activity) throws RequestException {
		setTaskID(clientPkgName, activity.getTaskId());
	}

	/**
	 * Sends the package name and task ID under TXN_CLIENT_SET_TASK over the cached binder; the
	 * reply is not read. It applies the same login and run-mode checks as request, and a
	 * RemoteException likewise drops the cached binder.
	 */
	public void setTaskID(String packageName, int taskId) throws RequestException {
		if (!ClientManager.instance().isLogin(packageName)) {
			throw new RequestException("client:" + packageName + " unlogin!");
		}

		if (this.runMode != RunMode.NORMAL) {
			logger.error("system software version does not meet the normal operation of the program required environment");
			return;
		}

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			IBinder requestBinder = createOrOpenBinder();

			ClientInfo client = ClientManager.instance().getClient(packageName);

			data.writeString(client.getPackageName());
			data.writeInt(taskId);

			requestBinder.transact(TXN_CLIENT_SET_TASK, data, reply, 0);

		} catch (SecurityException e) {
			throw new RequestException("no permission !");
		} catch (RemoteException e) {
			logger.error("master controller service down !");
			closeBinder();
			throw new RequestException();
		} finally {
			data.recycle();
			reply.recycle();
		}

	}

	/**
	 * Sends a list of dependency updates over a freshly looked-up main binder, then switches to
	 * UPDATING. From then on, request, setTaskID and runOnIPC only log and return. Unlike them,
	 * this method does not check the run mode first, so it can be called again while updating.
	 */
	public void updateDependences(String clientPkgName, List<UpdateInfo> fullUpdateInfos) throws RequestException {
		if (!ClientManager.instance().isLogin(clientPkgName)) {
			throw new RequestException("client:" + clientPkgName + " unlogin!");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeString(clientPkgName);
			// Each entry adds three strings: module, system version and update version. Two
			// entries give the package name, 2 and six strings. A null list throws
			// NullPointerException from size(), and the finally still recycles both Parcels.
			final int len = fullUpdateInfos.size();
			data.writeInt(len);
			for (UpdateInfo updateInfo : fullUpdateInfos) {
				data.writeString(updateInfo.getUpdateModule());
				data.writeString(updateInfo.getSystemVersion());
				data.writeString(updateInfo.getUpdateVersion());
			}
			logger.debug("send update infos to masterControl, transactCode:" + TXN_CLIENT_REQUEST_UPDATE_DEPENDENCE
					+ ", len :" + len + "|" + clientPkgName);
			getServiceBinder().transact(TXN_CLIENT_REQUEST_UPDATE_DEPENDENCE, data, reply, 0);

			// Reached only if transact returns without an exception, so a failed send leaves the
			// run mode unchanged.
			this.setInUpdating();
		} catch (SecurityException e) {
			throw new RequestException("no permission !");
		} catch (RemoteException e) {
			// The cached binder is cleared even though this call used an uncached lookup.
			logger.error("master controller service down !");
			closeBinder();
			throw new RequestException();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Requires that the service reported direct IPC support at login; this is checked before the
	 * run mode. The Runnable is wrapped in a RunnableBinder and sent as a strong binder after the
	 * package name under TXN_CLIENT_RUNONIPC. The reply is not read.
	 */
	public void runOnIPC(String packageName, Runnable runnable) throws RequestException {
		if (!ClientManager.instance().isLogin(packageName)) {
			throw new RequestException("client:" + packageName + " unlogin!");
		}
		ClientInfo client = ClientManager.instance().getClient(packageName);
		if (!client.isSupportIpcInvoke()) {
			throw new RequestException("unsupport running on IPC");
		}
		if (this.runMode != RunMode.NORMAL) {
			logger.error("system software version does not meet the normal operation of the program required environment");
			return;
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			RunnableBinder runBinder = new RunnableBinder(client, runnable);

			IBinder requestBinder = createOrOpenBinder();

			data.writeString(client.getPackageName());
			data.writeStrongBinder(runBinder);

			requestBinder.transact(TXN_CLIENT_RUNONIPC, data, reply, 0);
		} catch (SecurityException e) {
			throw new RequestException("no permission !");
		} catch (RemoteException e) {
			logger.error("master controller service down !");
			closeBinder();
			throw new RequestException();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	public void runOnIPC(Runnable runnable) throws RequestException {
		runOnIPC(defaultAppName, runnable);
	}

	/**
	 * Only clears the cache; it does not unlink the old binder's death recipient.
	 */
	synchronized void closeBinder() {
		mServiceBinder = null;
	}

	/**
	 * Looks the service up and links the death recipient once per cached binder. It is
	 * synchronized with closeBinder, so a lookup and a reset cannot interleave on the field.
	 */
	synchronized IBinder createOrOpenBinder() throws RemoteException, RequestException {
		if (mServiceBinder == null) {
			mServiceBinder = getServiceBinder();
			mServiceBinder.linkToDeath(mServiceDeathRecipient, 0);
		}
		return mServiceBinder;
	}

	/**
	 * These shorthand overloads fill in the missing package name, Parcels and listener with
	 * defaultAppName or null. Because each passes a null reply, any listener given to them is
	 * never notified.
	 */
	public void request(int code) throws RequestException {
		request(code, null, null, null);
	}

	public void request(String packageName, int code) throws RequestException {
		request(packageName, code, null, null, null);
	}

	public void request(int code, RemoteListener listener) throws RequestException {
		request(code, null, null, listener);
	}

	public void request(String packageName, int code, RemoteListener listener) throws RequestException {
		request(packageName, code, null, null, listener);
	}

	public void request(int code, Parcel data, Parcel reply) throws RequestException {
		request(code, data, reply, null);
	}

	public void request(String packageName, int code, Parcel data, Parcel reply) throws RequestException {
		request(packageName, code, data, reply, null);
	}

	public void request(int code, Parcel data) throws RequestException {
		request(code, data, null, null);
	}

	public void request(String packageName, int code, Parcel data) throws RequestException {
		request(packageName, code, data, null, null);
	}

	public void request(int code, Parcel data, RemoteListener listener) throws RequestException {
		request(code, data, null, listener);
	}

	public void request(String packageName, int code, Parcel data, RemoteListener listener) throws RequestException {
		request(packageName, code, data, null, listener);
	}

	
}
