package com.landicorp.android.eptapi.device;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.PausableHandler;

/**
 * Manage magnetic card.<br>
 * 管理磁卡读卡器。
 *
 */
public class MagCardReader {
    private boolean mIsLrcEnabled = true;
    public static final int TRK1 = 1;
    public static final int TRK2 = 2;
    public static final int TRK3 = 4;
    /**
     * 6 is TRK2|TRK3, so tracks 2 and 3 are reported by default and track 1 is blanked.
     */
    private int mTrk = 6;

    private MasterController mMCtl = MasterController.getInstance();
    private int mOnSearchListenerID = 0;

    private static MagCardReader mInstance = new MagCardReader();

    public static MagCardReader getInstance() {
        return mInstance;
    }

    /**
     * Called when a client package quits. Its listeners were detached with it, so the one saved
     * here no longer marks the reader busy for the next client.
     */
    public static void removeInstance(String packageName) {
        ServiceVariable.removeListener(mInstance.mOnSearchListenerID);
    }

    private MagCardReader() {

    }

    /**
     * Determines whether the longitudnal redundancy check is enabled or not.<br>
     * 磁卡数据是否处理LRC校验。
     */
    public void setLRCCheckEnabled(boolean isLRCEnabled) {
        // The flag is written into the request only when searchCard is called, so it has no effect
        // on a search already running.
        mIsLrcEnabled = isLRCEnabled;
    }

    /**
     * enable track read.must use like this :enableTrack(MagCardReader.TRK1)<br>
     * 使能磁卡的道读取，让其读取该道的信息。必须使用各卡道的宏
     */
    public void enableTrack(int id) {
        if (!checkTrackParamValid(id)) return;
        mTrk |= id;
    }

    /**
     * disable track read.must use like this :disableTrack(MagCardReader.TRK1)<br>
     * 不使能磁卡的道读取，让其读取该道的信息。必须使用各卡道的宏
     */
    public void disableTrack(int id) {
        if (!checkTrackParamValid(id)) return;
        // For example, disableTrack(TRK2) on the default mask 6 leaves 4, so only track 3 is
        // reported.
        mTrk &= ~id;
    }

    /**
     * Search the card.<br>
     * 搜寻磁卡。
     *
     * @param listener Listener to receive the result.<br>事件监听器。
     * @throws RequestException If the MagCardReader has not been closed..<br>磁卡读卡器已经启动 等其他原因
     */
    public synchronized void searchCard(Activity a, OnSearchListener listener) throws RequestException {
        if (listener == null) return;

        // Returns silently while an earlier listener is still registered. The new listener is
        // ignored.
        if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
            return;
        }
        mOnSearchListenerID = ServiceVariable.saveListener(listener);
        Parcel data = Parcel.obtain();
        // The request carries only the LRC flag. The track mask is applied locally in onListened
        // when the result arrives.
        data.writeInt((mIsLrcEnabled) ? 1 : 0);
        try {
            mMCtl.installListener(listener);
            mMCtl.setTaskID(a);
            mMCtl.request(1, data, listener);
        } finally {
            data.recycle();
        }
    }

    /**
     * Search the card.<br>
     * 搜寻磁卡。
     *
     * @param listener Listener to receive the result.<br>事件监听器。
     * @throws RequestException If the MagCardReader has not been closed..<br>磁卡读卡器已经启动 等其他原因
     */
    public synchronized void searchCard(OnSearchListener listener) throws RequestException {
        if (listener == null) return;

        if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
            return;
        }
        mOnSearchListenerID = ServiceVariable.saveListener(listener);
        Parcel data = Parcel.obtain();
        data.writeInt((mIsLrcEnabled) ? 1 : 0);
        try {
            mMCtl.installListener(listener);
            mMCtl.setTaskID(-1);
            mMCtl.request(1, data, listener);
        } finally {
            data.recycle();
        }
    }

    /**
     * Search the card.<br>
     * 搜寻磁卡。
     *
     * @param trk Tracks to read, may combine several, e.g. MagCardReader.TRK1|MagCardReader.TRK2
     * @param listener Listener to receive the result.<br>事件监听器。
     * @throws RequestException If the MagCardReader has not been closed..<br>磁卡读卡器已经启动 等其他原因
     */
    public synchronized void searchCard(Activity a, int trk, OnSearchListener listener) throws RequestException {
        if (listener == null) return;

        if (ServiceVariable.getListener(mOnSearchListenerID) != null) {
            return;
        }

        if (!checkTrackParamValid(trk)) {
            return;
        }

        mOnSearchListenerID = ServiceVariable.saveListener(listener);
        // Replaces the whole mask instead of OR-ing into it, and the new mask persists for later
        // searches.
        mTrk = trk;

        Parcel data = Parcel.obtain();
        data.writeInt((mIsLrcEnabled) ? 1 : 0);
        try {
            mMCtl.installListener(listener);
            mMCtl.setTaskID(a);
            mMCtl.request(1, data, listener);

        } finally {
            data.recycle();
        }
    }


    /**
     * Stop searching.<br>
     * 停止搜索。
     */
    public synchronized void stopSearch() throws RequestException {
        if (stopSearchLocal()) {
            // The stop request is sent only if a listener was still registered locally.
            mMCtl.request(2);
        }
    }

    private synchronized boolean stopSearchLocal() {
        RemoteListener l = ServiceVariable.removeListener(mOnSearchListenerID);
        if (l == null) return false;

        mMCtl.uninstallListener(l);
        return true;
    }

    /**
     * Accepts one track or any pair. 0 and TRK1|TRK2|TRK3 (7) are rejected, although
     * enableTrack(TRK1) on the default mask 6 still yields 7.
     */
    private boolean checkTrackParamValid(int trk) {
        switch (trk) {
            case TRK1:
            case TRK2:
            case TRK3:
            case TRK1 | TRK2:
            case TRK1 | TRK3:
            case TRK2 | TRK3:
                return true;

            default:
                return false;
        }

    }

    /**
     * {@link com.landicorp.android.eptapi.device.MagCardReader#searchCard(com.landicorp.android.eptapi.device.MagCardReader.OnSearchListener)}.
     */
    public static abstract class OnSearchListener extends RemoteListener {
        private static final int ID = 0x101;
        /**
         * Track has no data.<br>
         * 此道没有数据
         */
        public static final int TRACK_STATE_NULL = 0;
        /**
         * Correct data.<br>
         * 此道数据正确。
         */
        public static final int TRACK_STATE_OK = 1;
        /**
         * Track data has been correctly parsed,but the head of track data is invalid.<br>
         * 此道数据校验通过，但是磁道起始符错误。
         */
        public static final int TRACK_STATE_HEADERR = 2;
        /**
         * Track data has been correctly parsed,but the situation described by {@link #TRACK_STATE_HEADERR} may be correct.<br>
         * 此道数据校验，并且起始符结束符符合要求，但是数据格式错误。
         */
        public static final int TRACK_STATE_PARERR = 3;
        /**
         * The end of track data is not invalid,but according to the checking rule, the rest situations is correctt.<br>
         * 此道数据校验，磁道结束符错误，但是剩下的按规则校验通过。
         */
        public static final int TRACK_STATE_TAILERR = 4;
        /**
         * The LRC is not invalid,but according to the checking rule, the rest situations is correctt.<br>
         * 此道数据校验，LRC校验错误，但是剩下的按规则校验通过。
         */
        public static final int TRACK_STATE_LRCERR = 5;
        /**
         * The end character is not invalid,but according to the checking rule, the rest situations is correctt.<br>
         * 此道数据校验，结束符错误，但是剩下的按规则校验通过。
         */
        public static final int TRACK_STATE_ENDERR = 6;
        /**
         * No card or the card cannot be properly parsed.<br>
         * 磁卡无数据或者由于刷卡速度过快而造成数据无法解析。
         */
        public static final int ERROR_NODATA = 2;
        /**
         * Just like "APP Not authorized" .<br>
         * 应用程序未授权。
         */
        public static final int ERROR_NEEDSTART = 3;
        /**
         * The card data is not valid.<br>
         * 磁卡数据无法校验通过。
         */
        public static final int ERROR_INVALID = 0xff01;

        public OnSearchListener() {

        }

        public OnSearchListener(PausableHandler handler) {
            super(handler);
        }

        @Override
        protected final void onListened(Parcel data) {
            // The listener holds no reader reference, so it always stops the shared singleton's
            // search.
            MagCardReader.getInstance().stopSearchLocal();

            int ret = data.readInt();
            boolean isRetError = ret != 0;
            boolean[] hasTrack = new boolean[3];
            int[] flags = new int[3];
            String[] track = new String[3];
            // A nonzero code with no track pairs after it is reported as a plain failure.
            if (isRetError && data.dataAvail() == 0) {
                onFail(ret);
                return;
            }
            for (int i = 0; i < 3; i++) {
                flags[i] = data.readInt();
                track[i] = data.readString();
            }

            // ERROR_INVALID still carries track data and is treated like success, subject to
            // checkValid. Any other nonzero code fails.
            if (ret == ERROR_INVALID || ret == 0) {
                // checkValid sees the states of all three tracks before masking. By default, a bad
                // state on a disabled track still fails the read.
                if (checkValid(flags, track)) {
                    // Index i is track i+1 and is tested against bit 1<<i: i=0 checks TRK1 (1),
                    // i=2 checks TRK3 (4). The mask is read at result time, so changes made after
                    // searchCard apply.
                    for (int i = 0; i < 3; i++) {
                        hasTrack[i] = isTrackExists(i, flags[i], track[i]);
                        // Tracks that are not enabled are reported as empty
                        if ((MagCardReader.getInstance().mTrk & (1 << i)) == 0) {
                            flags[i] = 0;
                            hasTrack[i] = false;
                            track[i] = "";
                        }
                    }
                    onCardStriped(hasTrack, track);
                } else {
                    // ERROR_INVALID is 0xff01, the 65281 named in checkValid's javadoc.
                    // ERROR_NODATA shares the value 2 with TRACK_STATE_HEADERR but belongs to the
                    // failure codes.
                    onFail(ERROR_INVALID);
                }
            } else {
                onFail(ret);
            }
        }

        @Override
        public final int getEventId() {
            return ID;
        }

        /**
         * The card is successfully striped.<br>
         * 成功刷卡。
         *
         * @param hasTrack[] Track 1~3 are striped or not.disable track will false<br>
         *                   track[1] 01磁道数据是否正确 02 未使用 03未使用
         * @param track[]    Track 1~3 data.disable track will "" <br> 各道数据
         */
        public abstract void onCardStriped(boolean hasTrack[], String track[]);

        /**
         * failed<br>
         * 刷卡失败
         *
         * @param errcode see {@link com.landicorp.android.eptapi.device.MagCardReader.OnSearchListener#ERROR_INVALID}, {@link com.landicorp.android.eptapi.device.MagCardReader.OnSearchListener#ERROR_NODATA}, {@link com.landicorp.android.eptapi.device.MagCardReader.OnSearchListener#ERROR_NEEDSTART}.<br>
         */
        public abstract void onFail(int errcode);

        /**
         * Determine whether the track has proper data.<br>
         * 是否是正常的道数据。
         *
         * @param trackno    The track code(0-based). <br>道编号(0为基准)。
         * @param trackState The track state，{@link #TRACK_STATE_NULL}、{@link #TRACK_STATE_OK}、{@link #TRACK_STATE_HEADERR}、{@link #TRACK_STATE_ENDERR}<br>
         * @param track      The track data，May be null.<br>道数据，可能为空。
         * @return Whether the track has proper data or not.<br>是否是正常的道数据。
         */
        public boolean isTrackExists(int trackno, int trackState, String track) {
            // Only TRACK_STATE_NULL counts as absent. Error states still count as present, and a
            // subclass may override this.
            return trackState != TRACK_STATE_NULL;
        }

        /**
         * Whether the track data can be ignored.the track trackStates not in TRACK_STATE_OK  or TRACK_STATE_NULL is error.<br>
         * 是否可以忽略此错误。默认判断方法为 trackStates中的值不在  TRACK_STATE_OK，TRACK_STATE_NULL ,那么task data
         * trackStates中的值TRACK_STATE_OK，直接下一步。trackStates中的值TRACK_STATE_NULL，isTrackExists方法返回false
         * trackStates中的值不在  TRACK_STATE_OK，TRACK_STATE_NULL ,onFail(65281).<br>
         *
         * @param trackStates The track state[0](0为基准)。 <br>道编号(0为基准)。
         * @param track       The track data,[0](0为基准)<br>道数据，可能为空。(0为基准)
         * @return if true ,next step ,if false onFail(65281)
         * 返回true，进行下一步，返回false，onFail(65281)
         */
        public boolean checkValid(int[] trackStates, String[] track) {
            // Any state other than OK or NULL fails, for example HEADERR (2) or LRCERR (5).
            // Override this to accept such tracks.
            for (int i : trackStates) {
                switch (i) {
                    case TRACK_STATE_OK:
                    case TRACK_STATE_NULL:
                        break;
                    default:
                        return false;
                }
            }
            return true;
        }
    }

}
