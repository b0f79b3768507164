/*
 * Singleton front end for a contactless card reader that talks to the service through
 * MasterController. A search or activation registers its listener in ServiceVariable, keeps the
 * returned ID, installs the listener on the controller and sends a request (513 for search, 517
 * for activation). Only one search and one activation can be pending at a time. When the event
 * arrives, the listener's onListened first unregisters itself through this singleton, then
 * dispatches on the leading error code. LED control and the presence check are synchronous
 * request/reply calls over Parcels.
 */
package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.factory.CardDriverFactory;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.StringUtil;

public class RFCardReader
{
  /**
   * ServiceVariable ID of the pending search listener, 0 at start. searchCard checks it to refuse
   * a second search, and stopSearchLocal uses it to remove the listener.
   */
  private int mOnSearchListenerID = 0;
  private int mOnActivateListenerID = 0;
  private MasterController mMCtl = MasterController.getInstance();

  
  /**
   * Created eagerly, because both listener classes reach it through getInstance to unregister
   * themselves when their event fires.
   */
  private static RFCardReader mInstance = new RFCardReader();

  public static RFCardReader getInstance() {
    return mInstance;
  }

  public synchronized void searchCard(Activity activity,
      OnSearchListener listener) throws RequestException {
    if (listener == null)
      return;
    
    
    // A listener still registered under the saved ID means a search is pending, so the new call is
    // dropped silently rather than queued.
    if (ServiceVariable.getListener(mOnSearchListenerID) != null)
      return;
    mOnSearchListenerID = ServiceVariable.saveListener(listener);

    mMCtl.installListener(listener);
    // The task ID comes from the activity here, while the overload without an activity passes -1.
    mMCtl.setTaskID(activity);
    mMCtl.request(513, listener);
  }

  public synchronized void searchCard(OnSearchListener listener)
      throws RequestException {
    if (listener == null)
      return;
    
    if (ServiceVariable.getListener(mOnSearchListenerID) != null)
      return;
    mOnSearchListenerID = ServiceVariable.saveListener(listener);
    
    mMCtl.installListener(listener);
    mMCtl.setTaskID(-1);
    mMCtl.request(513, listener);
  }

  public static final int LED_YELLOW = 0;
  public static final int LED_BLUE = 1;
  public static final int LED_GREEN = 2;
  public static final int LED_RED = 3;

  /**
   * Sends request 526 with mode 1 and the colour, normally one of the LED_ constants. Returns true
   * only when the reply holds an int equal to 0. An empty reply, a nonzero reply or a
   * RequestException all give false, and both Parcels are recycled either way.
   */
  public boolean trunOnLed(int color) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {

      // 1 = switch the LED on
      data.writeInt(1);
      data.writeInt(color);
      mMCtl.request(526, data, reply);
      if (reply.dataAvail() > 0) {
        int ret = reply.readInt();
        if (ret == 0)
          return true;
      }
    } catch (RequestException e) {
      e.printStackTrace();
    } finally {
      data.recycle();
      reply.recycle();
    }
    return false;
  }

  /**
   * Same exchange as trunOnLed, but it sends mode 0.
   */
  public boolean trunOffLed(int color) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {

      // 0 = switch the LED off
      data.writeInt(0);
      data.writeInt(color);
      mMCtl.request(526, data, reply);
      if (reply.dataAvail() > 0) {
        int ret = reply.readInt();
        if (ret == 0)
          return true;
      }
    } catch (RequestException e) {
      e.printStackTrace();
    } finally {
      data.recycle();
      reply.recycle();
    }
    return false;
  }

  /**
   * Request 514 goes out only when a search listener was really removed, so calling this with no
   * search pending sends nothing.
   */
  public synchronized void stopSearch() throws RequestException {
    if (stopSearchLocal())
      mMCtl.request(514);
  }

  /**
   * Only a reply int of 1 counts as present. Unlike the LED calls, a RequestException propagates
   * to the caller.
   */
  public boolean exists() throws RequestException {
    Parcel reply = Parcel.obtain();
    try {
      mMCtl.request(515, null, reply);
      if (reply.readInt() == 1)
        return true;
      else
        return false;
    } finally {
      reply.recycle();
    }
  }

  protected RFDriver getDriver(String name) {
    return CardDriverFactory.getInstance().createRFCardDriver(name);
  }

  public synchronized void activate(String cardDriverType,
      OnActiveListener listener) throws RequestException {
    if (listener == null)
      return;
	// The driver is resolved before anything is registered, so an unknown type is reported through
	// onUnsupport and leaves no listener installed.
	RFDriver driver = getDriver(cardDriverType);
	if (driver == null) {
		listener.notifyUnsupport(cardDriverType);
		return;
	}
    if (ServiceVariable.getListener(mOnActivateListenerID) != null)
      return;
    mOnActivateListenerID = ServiceVariable.saveListener(listener);
    
    // Stored on the listener so that onListened can hand this driver to onCardActivate on success.
    listener.setDriver(driver);
    mMCtl.installListener(listener);
    Parcel data = Parcel.obtain();
    try {
      // The driver name is sent to the service as GBK-encoded bytes.
      data.writeByteArray(StringUtil.getGBK(cardDriverType));
      mMCtl.request(517, data, listener);
    } finally {
      data.recycle();
    }
  }

  /**
   * Returns false when nothing is registered under the saved ID, either because the search was
   * never started or because it was already removed. stopSearch relies on this to decide whether
   * to send its request.
   */
  private synchronized boolean stopSearchLocal() {
    RemoteListener l = ServiceVariable.removeListener(mOnSearchListenerID);
    if (l == null)
      return false;
    mMCtl.uninstallListener(l);
    return true;
  }

  /**
   * Counterpart of stopSearchLocal for activation. It is called from OnActiveListener.onListened.
   */
  private synchronized void stopActivate() {
    RemoteListener l = ServiceVariable.removeListener(mOnActivateListenerID);
    if (l == null)
      return ;
    mMCtl.uninstallListener(l);
  }

  public abstract static class OnSearchListener extends RemoteListener {
    public static final int ID = 0x00000301;
    public static final int S50_CARD = 0;
    public static final int S70_CARD = 1;
    public static final int PRO_CARD = 2;
    public static final int S50_PRO_CARD = 3;
    public static final int S70_PRO_CARD = 4;
    public static final int CPU_CARD = 5;
    public static final int ERROR_TRANSERR = 162;
    public static final int ERROR_PROTERR = 163;
    public static final int ERROR_MULTIERR = 164;
    public static final int ERROR_MUTILERR = 164;
    public static final int ERROR_CARDTIMEOUT = 167;
    public static final int ERROR_CARDNOACT = 179;

    public abstract void onCardPass(int type);

    public abstract void onFail(int error);

    @Override
    public final int getEventId() {
      return ID;
    }

    @Override
    protected final void onListened(Parcel data)
    {
      // The listener is unregistered before the callbacks run, so a searchCard call made from
      // inside onCardPass or onFail is not rejected as a duplicate.
      RFCardReader.getInstance().stopSearchLocal();
      // The event layout is an int error code. When that code is 0 it is followed by an int card
      // type such as S50_CARD.
      int error = data.readInt();
      if (error == 0)
        onCardPass(data.readInt());
      else
        onFail(error);
    }
  }
  
  public abstract static class OnActiveListener extends RemoteListener {
    private static final int ID = 0x00000302;
    public static final int ERROR_PROTERR = 163;
    public static final int ERROR_TRANSERR = 162;
    public static final int ERROR_CARDTIMEOUT = 167;
    
    private RFDriver mDriver = null;

    public abstract void onCardActivate(RFDriver driver);

    public abstract void onActivateError(int error);
    
    public abstract void onUnsupport(String cardDriverType);

    @Override
    public final int getEventId() {
      return ID;
    }

    @Override
    protected final void onListened(Parcel data) {
      // The listener is unregistered first, as in the search listener, so activate can be called
      // again from within the callbacks.
      RFCardReader.getInstance().stopActivate();
      int error = data.readInt();
      if (error == 0)
        onCardActivate(mDriver);
      else
        onActivateError(error);
    }
    
    /**
     * Posts the call to the listener's Handler, so onUnsupport runs asynchronously instead of
     * inside activate.
     */
    protected final void notifyUnsupport(final String cardDriverType) {
    	getHandler().post(new Runnable() {
			@Override public void run() {
				onUnsupport(cardDriverType);
			}
    	});
    }
    
    protected final void setDriver(RFDriver driver) {
    	this.mDriver = driver;
    }
  }
}
