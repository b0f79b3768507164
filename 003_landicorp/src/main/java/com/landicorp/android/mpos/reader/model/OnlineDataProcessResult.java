/*
 * Carries the outcome of online data processing as one of three options plus an optional IC card
 * byte array, both null until set.
 */
package com.landicorp.android.mpos.reader.model;

public class OnlineDataProcessResult {
    public enum OnlineDataProcessOption{DENIAL,APPROVE, IC_TRADE_FAILED}

    private OnlineDataProcessOption onlineDataProcessOption = null;
    private byte[] icCardData = null;

    public OnlineDataProcessOption getOnlineDataProcessOption() {
        return onlineDataProcessOption;
    }

    public void setOnlineDataProcessOption(OnlineDataProcessOption onlineDataProcessOption) {
        this.onlineDataProcessOption = onlineDataProcessOption;
    }

    /**
     * Returns the stored array itself, so the caller and the setter's caller share one array.
     */
    public byte[] getICCardData() {
        return icCardData;
    }

    public void setICCardData(byte[] icCardData) {
        this.icCardData = icCardData;
    }
}
