package com.landicorp.android.mpos.reader;

import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.OnErrorListener;

/**
 * Error callbacks come from OnErrorListener. This interface adds progress messages and the final
 * success callback, which carries card, PIN and IC data.
 */
public interface LandiTradeListener extends OnErrorListener{

    void onM15TradeProcess(String message);

    /**
     * 流程交易成功
     * @param track3OrTrack2, 3轨或2轨
     * @param cardId, 卡号
     * @param panSerialNo, 卡号加密信息
     * @param icData ，非接3卡序列号
     * @param sequenceNo, 交易流水号
     * @param scriptString, ic返回 xE3xE4xE5 标签值串
     */
    void onLandiTradeSuccess(String track3OrTrack2, String cardId, String panSerialNo, String expiredDate,
            String icData, String sequenceNo, String pin,
            BasicReaderListeners.WaitCardType waitCardType, String scriptString, byte[] offlineResponseData);

}
