package com.landicorp.android.eptapi.service;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;
import com.landicorp.android.eptapi.listener.RemoteListener;

/**
 * A default implementation of the interface ApplicationController which is defined to
 * pass parameters or some variable to controller.
 */
public class MasterController implements ApplicationController {

	/**
	 * Binder transaction codes. Every device operation goes under TXN_CLIENT_REQUEST, with its
	 * request type written inside the payload.
	 */
	public static final int TXN_CLIENT_LOGIN = 2;
	public static final int TXN_CLIENT_LOGOUT = 3;
	public static final int TXN_CLIENT_REQUEST = 4;
    public static final int TXN_CLIENT_SET_TASK = 5;
	public static final int TXN_CLIENT_CHECK_LOGIN = 6;


    /**
     * Request types, one 0x100 block per device, each type being block + n. For example,
     * RFREADER_M1_AUTH = 0x0200 + 0x07 = 0x0207.
     */
    private static final int MAG_CARD_OFF = 0x0000;
	public static final int MAG_SEARCH_CARD = MAG_CARD_OFF + 0x01;
	public static final int MAG_STOP_SEARCH = MAG_CARD_OFF + 0x02;

    private static final int PRINTER_OFF = 0x0100;
	public static final int PRINTER_START_PRINT = PRINTER_OFF + 0x01;
	public static final int PRINTER_GET_STATUS = PRINTER_OFF + 0x02;

    private static final int RFREADER_OFF = 0x0200;
	public static final int RFREADER_SEARCH_CARD = RFREADER_OFF + 0x01;
	public static final int RFREADER_STOP_SEARCH = RFREADER_OFF + 0x02;
	public static final int RFREADER_IS_CARD_IN = RFREADER_OFF + 0x03;
	public static final int RFREADER_HALT = RFREADER_OFF + 0x04;
	public static final int RFREADER_ACTIVATE_CARD = RFREADER_OFF + 0x05;
	public static final int RFREADER_CPU_EXCHANGE_APDU = RFREADER_OFF + 0x06;
	public static final int RFREADER_M1_AUTH = RFREADER_OFF + 0x07;
	public static final int RFREADER_M1_READ = RFREADER_OFF + 0x08;
	public static final int RFREADER_M1_WRITE = RFREADER_OFF + 0x09;
	public static final int RFREADER_M1_BACKUP = RFREADER_OFF + 0x0A;
	public static final int RFREADER_M1_RESTORE = RFREADER_OFF + 0x0B;
	public static final int RFREADER_M1_INC = RFREADER_OFF + 0x0C;
	public static final int RFREADER_M1_DEC = RFREADER_OFF + 0x0D;
	public static final int RFREADER_LED_CTL = RFREADER_OFF + 0x0E;
	public static final int RFREADER_SET_PARAM = RFREADER_OFF + 0x0F;

    private static final int INSERTCARD_READER_OFF = 0x0300;
	public static final int INSERTCARD_SEARCH_CARD = INSERTCARD_READER_OFF + 0x01;
	public static final int INSERTCARD_STOP_SEARCH = INSERTCARD_READER_OFF + 0x02;
	public static final int INSERTCARD_IS_CARD_IN = INSERTCARD_READER_OFF + 0x03;
	public static final int INSERTCARD_HALT = INSERTCARD_READER_OFF + 0x04;
	public static final int INSERTCARD_CPU_POWERUP = INSERTCARD_READER_OFF + 0x05;
	public static final int INSERTCARD_CPU_POWERDOWN = INSERTCARD_READER_OFF + 0x06;
	public static final int INSERTCARD_CPU_EXCHANGE_APDU = INSERTCARD_READER_OFF + 0x07;

	/**
	 * Memory-card types take 0x10 sub-blocks inside the insert-card block. Codes +0x01 to +0x0F
	 * fit before the next sub-block begins, so 0x4442 cards use 0x0311 to 0x031A.
	 */
	private static final int INSERTCARD_SIM4442_OFF = 0x0310;
	public static final int INSERTCARD_SIM4442_POWERUP = INSERTCARD_SIM4442_OFF + 0x01;
	public static final int INSERTCARD_SIM4442_POWERDOWN = INSERTCARD_SIM4442_OFF + 0x02;
	public static final int INSERTCARD_SIM4442_VERIFY = INSERTCARD_SIM4442_OFF + 0x03;
	public static final int INSERTCARD_SIM4442_CHANGEKEY = INSERTCARD_SIM4442_OFF + 0x04;
	public static final int INSERTCARD_SIM4442_READERRORCOUNT = INSERTCARD_SIM4442_OFF + 0x05;
	public static final int INSERTCARD_SIM4442_LOCKCARD = INSERTCARD_SIM4442_OFF + 0x06;
	public static final int INSERTCARD_SIM4442_READ = INSERTCARD_SIM4442_OFF + 0x07;
	public static final int INSERTCARD_SIM4442_WRITE = INSERTCARD_SIM4442_OFF + 0x08;
	public static final int INSERTCARD_SIM4442_READSTATUS = INSERTCARD_SIM4442_OFF + 0x09;
	public static final int INSERTCARD_SIM4442_CHECKDATA = INSERTCARD_SIM4442_OFF + 0x0A;

	
	private static final int INSERTCARD_SIM4428_OFF = 0x0320;
	public static final int INSERTCARD_SIM4428_POWERUP = INSERTCARD_SIM4428_OFF + 0x01;
	public static final int INSERTCARD_SIM4428_POWERDOWN = INSERTCARD_SIM4428_OFF + 0x02;
	public static final int INSERTCARD_SIM4428_VERIFY = INSERTCARD_SIM4428_OFF + 0x03;
	public static final int INSERTCARD_SIM4428_CHANGEKEY = INSERTCARD_SIM4428_OFF + 0x04;
	public static final int INSERTCARD_SIM4428_READERRORCOUNT = INSERTCARD_SIM4428_OFF + 0x05;
	public static final int INSERTCARD_SIM4428_LOCKCARD = INSERTCARD_SIM4428_OFF + 0x06;
	public static final int INSERTCARD_SIM4428_READ = INSERTCARD_SIM4428_OFF + 0x07;
	public static final int INSERTCARD_SIM4428_WRITE = INSERTCARD_SIM4428_OFF + 0x08;
	public static final int INSERTCARD_SIM4428_READSTATUS = INSERTCARD_SIM4428_OFF + 0x09;
	public static final int INSERTCARD_SIM4428_CHECKDATA = INSERTCARD_SIM4428_OFF + 0x0A;

    private static final int INSERTCARD_AT1604_OFF = 0x0330;
	public static final int INSERTCARD_AT1604_POWERUP = INSERTCARD_AT1604_OFF + 0x01;
	public static final int INSERTCARD_AT1604_POWERDOWN = INSERTCARD_AT1604_OFF + 0x02;
	public static final int INSERTCARD_AT1604_VERIFY = INSERTCARD_AT1604_OFF + 0x03;
	public static final int INSERTCARD_AT1604_CHANGEKEY = INSERTCARD_AT1604_OFF + 0x04;
	public static final int INSERTCARD_AT1604_READERRORCOUNT = INSERTCARD_AT1604_OFF + 0x05;
	public static final int INSERTCARD_AT1604_READ = INSERTCARD_AT1604_OFF + 0x06;
	public static final int INSERTCARD_AT1604_WRITE = INSERTCARD_AT1604_OFF + 0x07;
	
	
	private static final int INSERTCARD_AT24CXX_OFF = 0x0340;
	public static final int INSERTCARD_AT24CXX_POWERUP = INSERTCARD_AT24CXX_OFF + 0x01;
	public static final int INSERTCARD_AT24CXX_POWERDOWN = INSERTCARD_AT24CXX_OFF + 0x02;
	public static final int INSERTCARD_AT24CXX_READ = INSERTCARD_AT24CXX_OFF + 0x04;
	public static final int INSERTCARD_AT24CXX_WRITE = INSERTCARD_AT24CXX_OFF + 0x05;
	

	public static final int INSERTCARD_AT1608_OFF = 0x0350;
	public static final int INSERTCARD_AT1608_POWERUP = INSERTCARD_AT1608_OFF + 0x01;
	public static final int INSERTCARD_AT1608_POWERDOWN = INSERTCARD_AT1608_OFF + 0x02;
	public static final int INSERTCARD_AT1608_VERIFY = INSERTCARD_AT1608_OFF + 0x03;
	public static final int INSERTCARD_AT1608_CHANGEKEY = INSERTCARD_AT1608_OFF + 0x04;
	public static final int INSERTCARD_AT1608_READERRORCOUNT = INSERTCARD_AT1608_OFF + 0x05;
	public static final int INSERTCARD_AT1608_READ = INSERTCARD_AT1608_OFF + 0x06;
	public static final int INSERTCARD_AT1608_WRITE = INSERTCARD_AT1608_OFF + 0x07;
	public static final int INSERTCARD_AT1608_READACCESSSTATUS = INSERTCARD_AT1608_OFF + 0x08;
	public static final int INSERTCARD_AT1608_CHANGEACCESSSTATUS = INSERTCARD_AT1608_OFF + 0x09;
	public static final int INSERTCARD_AT1608_SETUSERZONE = INSERTCARD_AT1608_OFF + 0x0A;
	public static final int INSERTCARD_AT1608_READFUSE = INSERTCARD_AT1608_OFF + 0x0B;
	public static final int INSERTCARD_AT1608_WRITEFUSE = INSERTCARD_AT1608_OFF + 0x0C;
	public static final int INSERTCARD_AT1608_AUTHENTICATIONSTEP1 = INSERTCARD_AT1608_OFF + 0x0D;
	public static final int INSERTCARD_AT1608_AUTHENTICATIONSTEP2 = INSERTCARD_AT1608_OFF + 0x0E;
	public static final int INSERTCARD_AT1608_READAUTHINFO = INSERTCARD_AT1608_OFF + 0x0F;
	public static final int INSERTCARD_AT1608_WRITEAUTHINFO = INSERTCARD_AT1608_OFF + 0x10;
	public static final int INSERTCARD_AT1608_IOTEST = INSERTCARD_AT1608_OFF + 0x11;


    private static final int CASHBOX_OFF = 0x0400;
	public static final int CASHBOX_OPEN = CASHBOX_OFF + 0x01;

    private static final int PACKET_OFF = 0x0500;
	public static final int PACKET_MAKE_PACK = PACKET_OFF + 0x01;
	public static final int PACKET_UNPACK = PACKET_OFF + 0x02;

    private static final int SCANNER_OFF = 0x0600;
	public static final int SCANNER_START  = SCANNER_OFF + 0x01;
	public static final int SCANNER_STOP   = SCANNER_OFF + 0x02;
	public static final int SCANNER_SET_PARAM = SCANNER_OFF + 0x03;

    private static final int IDCARD_OFF = 0x0700;
	/** Idcard search card */
	public static final int IDCARD_SEARCHCARD = IDCARD_OFF + 0x01;
	/** Idcard read message */
	public static final int IDCARD_READ_FIX_MESSAGE = IDCARD_OFF + 0x02;
	public static final int IDCARD_READ_APPEND_MESSAGE = IDCARD_OFF + 0x03;
	public static final int IDCARD_READ_MANAGE_MESSAGE = IDCARD_OFF + 0x04;
	public static final int IDCARD_RESET = IDCARD_OFF + 0x05;
	public static final int IDCARD_COLD_RESET = IDCARD_OFF + 0x06;
	public static final int IDCARD_CHECK_STATUS = IDCARD_OFF + 0x07;
	public static final int IDCARD_GET_CTL_VERSION = IDCARD_OFF + 0x08;
	public static final int IDCARD_READ_CTL_DATA = IDCARD_OFF + 0x09;
	public static final int IDCARD_SELECT_CARD = IDCARD_OFF + 0x0A;
	public static final int IDCARD_STOPSEARCH = IDCARD_OFF + 0x0B;
	public static final int IDCARD_DOFINAL = IDCARD_OFF + 0x0C;
	public static final int IDCARD_CONVERT_IMAGE = IDCARD_OFF + 0x0D;

	/*
	 * add for other funcions
	 */
	private static final int OTHER_OFF = 0xFF0000;
	/**
	 * Kept well below bit 30, so these go to the main service and not the extended one.
	 */
	public static final int USE_DEFAULT_IME = OTHER_OFF + 0x01;
	public static final int EMVL2_DO_INTERFACE = OTHER_OFF + 0x02;



    /**
     * Flags of requests sent to the extended service.
     */

    private static final int EXTEND_REQUEST_MASK = 1 << 31;
    /**
     * Bit 31 sends a request to the extended service. Bit 30 also makes request() write the
     * observer binder. request() clears both bits before writing the type. For example,
     * SYSTEM_ENABLE_USB_STORAGE = 0x80000000 + 0x40000000 + 0x02, a negative int, and is sent as
     * type 2. The bits do not overlap, so adding them equals OR-ing them.
     */
    private static final int EXTEND_NEED_BINDER_MASK = 1 << 30;

    public static final int SYSTEM_SET_TIME = EXTEND_REQUEST_MASK + 0x01;

    public static final int SYSTEM_ENABLE_USB_STORAGE = EXTEND_REQUEST_MASK + EXTEND_NEED_BINDER_MASK + 0x02;

    public static final int SYSTEM_DISABLE_USB_STORAGE = EXTEND_REQUEST_MASK + EXTEND_NEED_BINDER_MASK + 0x03;


	/**
	 * Represent whether current controller has logged in.
	 */
    private boolean mIsLogin = false;
	/**
	 * The service binder of the master control service.
	 * Each non-extended request is sent via this binder.
	 */
    private IBinder mServiceBinder = null;
	/**
	 * The monitor binder, used to send control message from service to client.
	 */
    private ObserverBinder mAppBinder = null;
	
	/**
	 * Client package name.
	 */
    private String mPackageName = null;

	/**
	 * Singal instance of controller.
	 */
	private static MasterController mInstance = new MasterController();

	/**
	 * Instance the control monitor binder and bind the controller to it.
	 */
	private MasterController() {

		// The same ObserverBinder is sent at login and with binder-carrying extended requests, so
		// the service always calls back into one object per process.
		mAppBinder = new ObserverBinder();
        mAppBinder.setApplicationController(this);
    }

	/**
	 * Get the singal instance of controller.
     *
	 * @return Singal instance of controller.
	 */
	public static MasterController getInstance() {

		return mInstance;
	}


    public boolean isThirdPartyDevice() {

        return false;
    }


    /**
	 * Get the master control service binder via
	 * {@link com.landicorp.android.eptapi.service.SystemServiceManager}.
     *
	 * @return The binder of the master control service.
     * 
	 * @throws RequestException If the service binder cannot be got.
	 */
    private IBinder getServiceBinder() throws RequestException {

        IBinder service = null;
		try {
			// Master Control Service name is <i>masterCtlService</i>
            service = SystemServiceManager.getService("masterCtlService");
			if (service == null) {
				throw new RequestException();
			}
		} catch (Exception e) {
			// This also catches the RequestException thrown for a null binder above. Every lookup
			// failure therefore surfaces as a plain RequestException with no cause.
			throw new RequestException();
		}

		return service;
	}

	/**
	 * Get the extended service binder via
	 * {@link com.landicorp.android.eptapi.service.SystemServiceManager}.
     *
	 * @return The binder of the extended master control service.
     * 
	 * @throws RequestException If the service binder cannot be got.
	 */
    private IBinder getExtendServiceBinder() throws RequestException {
     
        IBinder service = null;
        try {
            // Extended service name is <i>masterCtlService_extend</i>
            service = SystemServiceManager.getService("masterCtlService_extend");
            if (service == null) {
                throw new RequestException();
            }
        } catch (Exception e) {
            // Same collapsing of all failures into RequestException as getServiceBinder().
            throw new RequestException();
        }
        
        return service;
    }

	/**
	 * The recipient which get the reaction when the master control service crashes.
	 */
    private IBinder.DeathRecipient mServiceDeathRecipient = new IBinder.DeathRecipient() {
		// Runs on a binder thread. The cached mServiceBinder is dropped under the controller lock
		// so that the next call fetches and links a fresh one.
		@Override
		public void binderDied() {
            synchronized (MasterController.this) {
                mServiceBinder = null;
            }
            mIsLogin = false;
            // Listeners get onCrash rather than onDetached, and the listener map is emptied.
            mAppBinder.notifySerivceCrash();
			ServiceVariable.clear();
		}
    };

	public synchronized boolean isLogin() {

		return mIsLogin;
	}
	
	/**
	 * Login the master control service.
	 * If current controller has been logged in or context is <code>null</code>, it will return
	 * <code>false</code>.
     * 
	 * @param context Application context.
     * 
	 * @return True if login successfully, or false if current controller has been logged in or
	 * context is <code>null</code>.
     * 
	 * @throws ServiceOccupiedException If there are still other client using the printer resource.
	 * @throws ReloginException If the service reports that this client has logged in.
	 * @throws UnsupportMultiProcess If this client runs in a different process from the host.
	 * @throws RequestException If this client fails to request the control service.
	 */
    public synchronized boolean login(Context context)
			throws ServiceOccupiedException, ReloginException,
			UnsupportMultiProcess, RequestException {
		
        // Calling login again while logged in returns false and never throws. Only service reply
        // codes 1 to 3 raise exceptions.
        if (mIsLogin || context == null) {
			return false;
		}

		Context app = context.getApplicationContext();
        // The package name is resolved once and then reused by request(), setTaskID() and
        // logout(). Before the first login those calls write a null package name.
        if (mPackageName == null) {
            mPackageName = app.getPackageName();
		}

		Parcel parcel = Parcel.obtain();
        // The order (observer binder, then package name) is the layout the service reads for
        // TXN_CLIENT_LOGIN.
        parcel.writeStrongBinder(mAppBinder);
        parcel.writeString(mPackageName);

		Parcel reply = Parcel.obtain();

		try {
			// Send the login request. A specific transaction code is used for it.
            IBinder binder = getServiceBinder();
            binder.transact(TXN_CLIENT_LOGIN, parcel, reply, 0);
			// Any reply value other than 1, 2 or 3, including 0, counts as success.
			int result = reply.readInt();
			switch (result) {

			// Login failed as this client is logged in.
			case 1:
				throw new ReloginException();
				
			 // Login failed as this client runs in a different process from for the service
			case 2:
				throw new UnsupportMultiProcess();

			// Login failed for it is occupied by others.
			case 3:
				throw new ServiceOccupiedException();

			default:
				break;

			}
		} catch (RemoteException e) {
			// mIsLogin stays false on any exception, because the assignment below is reached only
			// after a clean reply.
			throw new RequestException();
		} finally {
			parcel.recycle();
			reply.recycle();
		}

        mIsLogin = true;
		return true;
	}
	
	/**
	 * Log out the controller from master control service.
     *
	 * @return False if this client is not logged in or the service cannot be reached, or true
	 * for other conditions.
	 */
    public synchronized boolean logout() {
		
        if (!mIsLogin) {
			return false;
		}
		
		// Cancel all listeners of this client.
        mAppBinder.reset();
		// Listeners are detached and local state is cleared before the service is contacted. A
		// false return from a failed transaction still leaves the client logged out locally.
		ServiceVariable.clear();
		
        mIsLogin = false;

		Parcel parcel = Parcel.obtain();
        parcel.writeString(mPackageName);

		Parcel reply = Parcel.obtain();

		try {
            IBinder binder = getServiceBinder();
            // The reply is never read. Reaching the service is all that counts as success.
            binder.transact(TXN_CLIENT_LOGOUT, parcel, reply, 0);
			
		} catch (RemoteException e) {
			return false;
		} catch (RequestException e) {
			return false;
		} finally {
			parcel.recycle();
			reply.recycle();
		}
		
		return true;
	}
	
    /**
     * Registration is local only and does not require login. It works through the shared
     * ObserverBinder.
     */
    public void installListener(RemoteListener inListener) {

        mAppBinder.installListener(inListener);
	}
	
    public void uninstallListener(RemoteListener outListener) {

        mAppBinder.uninstallListener(outListener);
	}

    public void uninstallListeners(int eventId) {

        mAppBinder.uninstallListeners(eventId);
    }

    public void request(int requestType, Parcel inData, Parcel result,
                        RemoteListener listener) throws RequestException {

        // Extended requests carry routing flags in bits 31 and 30. These are stripped here, so
        // only the low bits reach the service.
        boolean isExtendServiceRequest = ((requestType & EXTEND_REQUEST_MASK) != 0);
        boolean needTransferBinder = false;
        if (isExtendServiceRequest) {
            needTransferBinder = ((requestType & EXTEND_NEED_BINDER_MASK) != 0);
            requestType &= (~EXTEND_REQUEST_MASK);
            requestType &= (~EXTEND_NEED_BINDER_MASK);
        }

        Parcel trueData = Parcel.obtain();

        try {
            IBinder binder = null;
            if (isExtendServiceRequest) {
                binder = getExtendServiceBinder();
            } else {
                // The main binder is fetched lazily, linked to death once and cached. The lock
                // stops two threads from fetching and linking it twice. The extended binder is
                // looked up on every call and is never cached or linked to death.
                synchronized (this) {
                    if (mServiceBinder == null) {
                        mServiceBinder = getServiceBinder();
                        mServiceBinder.linkToDeath(mServiceDeathRecipient, 0);
                    }
                    binder = mServiceBinder;
                }
            }

            // Payload layout: package name, request type, then the observer binder for extended
            // requests that need it, then the caller's bytes.
            trueData.writeString(mPackageName);
            trueData.writeInt(requestType);

            if (needTransferBinder) {
                trueData.writeStrongBinder(mAppBinder);
            }

            if (inData != null) {
                // All of inData is copied from offset 0, whatever its current position. inData
                // stays with the caller and is not recycled here.
                trueData.appendFrom(inData, 0, inData.dataSize());
            }

            // Flags 0 make this a blocking two-way call, so result is filled in before the next
            // line.
            binder.transact(TXN_CLIENT_REQUEST, trueData, result, 0);

            // The listener receives a rewound copy of the reply, which it recycles after
            // onListened. result itself stays with the caller and its position is left where
            // transact put it. With a null result the listener is never called.
            if ((listener != null) && (result != null)) {
                Parcel trueReply = Parcel.obtain();
                trueReply.appendFrom(result, 0, result.dataSize());
                trueReply.setDataPosition(0);

                listener.notifyData(trueReply);
            }
        } catch (RemoteException e) {
            Log.e("ERROR", "master controller service down !");

            // Dropping the cached binder makes the next call fetch and link a fresh one. A
            // RequestException from the lookup itself is not caught here, so it passes straight to
            // the caller.
            if (!isExtendServiceRequest) {
                synchronized (this) {
                    mServiceBinder = null;
                }
            }

            throw new RequestException();
        } finally {
            trueData.recycle();
        }
    }

    /**
     * Uses the same cached, death-linked main binder as request(). The reply parcel is discarded
     * unread.
     */
    public void setTaskID(int taskid) throws RequestException {


        Parcel trueData = Parcel.obtain();
        Parcel result = Parcel.obtain();

        try {
            IBinder binder = null;
            synchronized (this) {
                if (mServiceBinder == null) {
                    mServiceBinder = getServiceBinder();
                    mServiceBinder.linkToDeath(mServiceDeathRecipient, 0);
                }
                binder = mServiceBinder;
            }

            trueData.writeString(mPackageName);
            trueData.writeInt(taskid);

            binder.transact(TXN_CLIENT_SET_TASK, trueData, result, 0);

        } catch (RemoteException e) {
            Log.e("ERROR", "master controller service down !");

            synchronized (this) {
                mServiceBinder = null;
            }

            throw new RequestException();
        } finally {
            trueData.recycle();
            result.recycle();
        }
    }

    /**
     * activity must not be null. Its task id is sent as-is.
     */
    public void setTaskID(Activity activity) throws RequestException {

        int taskid = activity.getTaskId();
        setTaskID(taskid);
    }

	public void request(int requestType) throws RequestException {

        request(requestType, null, null, null);
	}
	
	/**
	 * A null result is passed, so this listener is never notified by this call. See the listener
	 * check in request().
	 */
	public void request(int requestType, RemoteListener listener)
			throws RequestException {

        request(requestType, null, null, listener);
	}
	
    public void request(int requestType, Parcel inData, Parcel result)
            throws RequestException {

        request(requestType, inData, result, null);
	}
	
	public void request(int requestType, Parcel inData) throws RequestException {

        request(requestType, inData, null, null);
	}
	
	public void request(int requestType, Parcel inData, RemoteListener listener)
			throws RequestException {

        request(requestType, inData, null, listener);
	}

	/**
	 * Called by ObserverBinder for transaction code 256. Only local state is cleared: the service
	 * is not told, and the cached binder is kept.
	 */
	@Override
	public void quitApp() {

		mAppBinder.reset();
		ServiceVariable.clear();
        mIsLogin = false;

		Log.d("", "=============CLIENT FORCE QUIT============");
	}
}
