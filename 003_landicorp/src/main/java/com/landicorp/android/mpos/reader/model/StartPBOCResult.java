/*
 * Carries the result of starting a PBOC flow: an outcome option, IC card data bytes and PIN data
 * bytes, each null until its setter is called.
 */
package com.landicorp.android.mpos.reader.model;

public class StartPBOCResult {
    public enum StartPBOCResultOption{
        APPROVE,
        DENIAL,
        ONLINE_REQUEST,
        // 请将刷卡模式置位以下模式重新发起交易
        IC_FALL_BACK;
    }

    /**
     * Stays null until setOption is called, so callers must handle null as well as the four enum
     * values.
     */
    private StartPBOCResultOption option = null;
    private byte[] icCardData = null;
    //卡片回复密文PIN
    private byte[] pwdData = null;

    public StartPBOCResultOption getOption() {
        return option;
    }

    public void setOption(StartPBOCResultOption option) {
        this.option = option;
    }

    /**
     * Returns the stored array itself, so changes through either reference show up in both.
     */
    public byte[] getICCardData() {
        return icCardData;
    }

    public void setICCardData(byte[] icCardData) {
        this.icCardData = icCardData;
    }

    public byte[] getPwdData() {
        return pwdData;
    }

    public void setPwdData(byte[] pwdData) {
        this.pwdData = pwdData;
    }
}
