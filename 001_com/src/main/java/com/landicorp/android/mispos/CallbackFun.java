/*
 * Connects the terminal link to the application. Incoming terminal frames are decoded into
 * MessageDefine and routed to the listeners held in CoreData. Outgoing requests are wrapped in
 * MessageDefine and sent through DeviceManager. A trade starts with startTrans, which sets
 * CoreData.isTraning; replies reaching onReceive then either end the trade (final result, failure
 * or flow-control path) or hand 8583 data to the app, which answers with receiveServiceData or
 * receivePospData. Replies reuse MessageDefine.random, which onTradeResult, onTradeFail and the
 * flow-control path clear together with isTraning.
 */
package com.landicorp.android.mispos;

import android.annotation.TargetApi;
import android.text.TextUtils;

import com.landicorp.android.m35class.CoreData;
import com.landicorp.android.m35class.ErrorResult;
import com.landicorp.android.m35class.MessageDefine;
import com.landicorp.android.m35class.TLVField;
import com.landicorp.android.util.DebugHelper;
import com.landicorp.android.util.MisposUtils;

import java.util.Arrays;

/**
 * 通讯接口回调类,用于处理终端返回数据等(不包括和应用相关的交互)
 */
@TargetApi(9)
public class CallbackFun {

    /**
     * 交易结果回调接口
     */
    public interface TransCallBack {
        /**
         * 交易结果通知
         *
         * @param field 交易结果域
         */
        public void onTradeResult(TLVField field);

        /**
         * 交易失败
         *
         * @param code      错误代码
         * @param errInfo   错误描述
         * @param finalData 交易结果域(可能为空)
         */
        void onTradeFail(String code, String errInfo, TLVField finalData);

        /**
         * 提供终端与AP交互数据
         *
         * @param data8583  8583报文数据
         * @param extraData 流程控制域
         */
        void onTradeToApp(String data8583, TLVField extraData);

        /**
         * 操作流程通知
         *
         * @param code        流程代码
         * @param operMessage 提示信息
         * @param extraData   附带的数据域(可能为空)
         */
        void onTradeOperMessage(String code, String operMessage, TLVField extraData);
    }

    /**
     * 新交易流程回调接口
     */
    public interface RequestNewTrans {
        /**
         * 下一笔交易回调接口
         *
         * @param extraData 新交易的交易要素信息
         */
        public void onRequestNewTrans(TLVField extraData);
    }

    /**
     * 流程交互回调接口
     */
    public interface ProcessExchangeTrans {
        /**
         * 流程交互数据交互接口
         *
         * @param data 数据
         */
        public void onTradeProcessExchange(TLVField data);
    }

    /**
     * 公用接收函数
     *
     * @param data 终端交易返回信息
     */
    public static void onReceive(byte[] data) {
        // A frame that fails to decode is reported as a failure with no code, which also ends the
        // trade.
        MessageDefine msgDefine = new MessageDefine();
        boolean result = msgDefine.resolveData(data);
        if (!result) {
            CallbackFun.onTradeFail("", "解析终端返回报文出错", null);
            return;
        }
        String code = MisposUtils.bytes2HexString(msgDefine.retCode.getValue());
        // The first return-code byte is sign-extended, so values from 0x80 up come out negative
        // here.
        int retcode = msgDefine.retCode.getValue()[0];
        if (retcode != 0) {
            // Return code 0x02 while the response code field reads "00" is reported as a terminal
            // refusal.
            if (retcode == 0x02
                    && msgDefine.tlvField.RESP_CODE.getStringValue().equalsIgnoreCase("00")) {
                CallbackFun.onTradeFail(code, "终端交易拒绝", msgDefine.tlvField);
            } else {
                // Otherwise the terminal's own result text is preferred. Failing that, the
                // description comes from ErrorResult at the code offset by 0x1e; e.g. 0x05 looks
                // up 0x23.
                if (!msgDefine.tlvField.TRANS_RESULT_DESC.isEmpty())
                    CallbackFun.onTradeFail(code, msgDefine.tlvField.TRANS_RESULT_DESC.getStringValue(),
                            msgDefine.tlvField);
                else
                    CallbackFun.onTradeFail(code, ErrorResult.getErrorDesc(retcode + 0x1e),
                            msgDefine.tlvField); // 未知错误，终端返回错误
            }
            // After a failure, nothing is dispatched by path.
            return;
        }

        // The path byte picks the listener: 00 ends the trade with its result, 01 hands data to
        // the app, 02 ends the trade and asks for the next one, and 03 passes exchange data on.
        switch (msgDefine.path.getValue()[0]) {
            case 0x00:
                CallbackFun.onTradeResult(msgDefine.tlvField);
                break;
            case 0x01: // 需要应用处理的数据
                CallbackFun.onTradeToApp(msgDefine.data8583.getHexString(), msgDefine.tlvField);
                break;
            case 0x02: // 流程控制
                // State is cleared before onRequestNewTrans runs, so the listener already sees no
                // trade in progress.
                MessageDefine.clearRandom();
                CoreData.isTraning = false;
                if (CoreData.transNew != null) {
                    CoreData.transNew.onRequestNewTrans(msgDefine.tlvField);
                }
                break;
            case 0x03: { // 流程交互处理
                // Unlike paths 00 and 02, this path leaves the trade flag and the random value as
                // they are.
                if (CoreData.progressExchange != null) {
                    CoreData.progressExchange.onTradeProcessExchange(msgDefine.tlvField);
                }
            }
            break;
            default:
                CallbackFun.onTradeFail("", "返回路径不正确", null);
                break;
        }

    }

    /**
     * 公用过程函数
     *
     * @param data 终端交易返回信息
     */
    public static void onProgress(byte[] data) {
        if (data == null)
            return;
        DebugHelper.dumpHex("过程消息", data);
        String code = "";
        TLVField tlvField = new TLVField();
        // Frames of zero or one byte match neither branch and are ignored.
        if (data.length == 2) {
            code = MisposUtils.bytes2HexString(data);
            // With exactly two bytes, the whole code is looked up and passed on.
            onTradeOperMessage(code.toUpperCase(), ProgressTips.getTipsDesc(code), tlvField);
        } else if (data.length > 2) { // 此时可能附带有用数据,最后两个字节是交易信息标记
            // The code is the last two bytes; e.g. a 10-byte frame gives TLV data from bytes 0 to
            // 7 and the code from bytes 8 and 9.
            code = MisposUtils.bytes2HexString(Arrays.copyOfRange(data, data.length - 2, data.length));
            // Decoding errors are swallowed so the progress message is still delivered, with
            // whatever fields were set.
            try {
                tlvField.resolveData(Arrays.copyOfRange(data, 0, data.length - 2));
                DebugHelper.fwh(tlvField.printDebugMsg());
            } catch (Exception e) {
            }
            String tips = ProgressTips.getTipsDesc(code.toUpperCase());
            // A PROGRESSMSG field from the terminal overrides the built-in tip text for the code.
            if (!TextUtils.isEmpty(tlvField.PROGRESSMSG.getStringValue())) {
                tips = tlvField.PROGRESSMSG.getStringValue();
            }
            onTradeOperMessage(code.toUpperCase(), tips, tlvField);
        }
    }

    /**
     * 发起交易
     *
     * @param tlvField 交易要素
     * @param timeout  超时时间
     * @param showMsg  发起交易后给用户的提示
     * @return 执行成功返回true,否则返回false
     */
    public static boolean startTrans(TLVField tlvField, int timeout, String showMsg) {
        boolean retValue = false;

        // Without a connection, the user is told by a toast and no state changes.
        if (!DeviceManager.getInstance().hasConnect()) {
            MisposUtils.showToast("未连接不能交易！");
            return retValue;
        }
        // The flag is set before sending and cleared again if sendData returns false or throws, in
        // which case the method returns false.
        CoreData.isTraning = true;
        // showMsg reaches the app as a progress message with an empty code and no field.
        CallbackFun.onTradeOperMessage("", showMsg, null);
        try {
            retValue = DeviceManager.getInstance().sendData(new MessageDefine(tlvField).toData(), timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!retValue) {
            CoreData.isTraning = false;
        }
        return retValue;
    }

    /**
     * 向终端发送交易拒绝消息
     *
     * @param code    错误代码
     * @param reason  错误描述
     * @param endTran 标记交易是否结束,如果为true,则终端交易结束,否则,可继续向终端发送交易
     * @param timeout 发送交易超时时间
     * @return 交易拒绝是否发送成功
     */
    public static boolean sendTransDeny(String code, String reason, boolean endTran, int timeout) {
        DebugHelper.fwh("交易拒绝：CODE=" + code + "  REASON=" + reason + "  ENDTRAN=" + endTran + "  timeout=" + timeout);
        boolean retValue = false;
        try {
            TLVField tlvField = new TLVField();
            tlvField.TRANS_RESULT_DESC.setValue(reason);
            // Built on path "01" with the caller's code, and the reason is placed in the
            // result-text field.
            MessageDefine data = new MessageDefine(MessageDefine.random, "01", code, tlvField);
            // With endTran, the local trade state is cleared before sending, so it stays cleared
            // even if the send fails.
            if (endTran) {
                MessageDefine.clearRandom();
                CoreData.isTraning = false;
            }
            retValue = DeviceManager.getInstance().sendData(data.toData(), timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * 向终端发送需要应用处理后的数据.默认终端等待时间为<b>CoreData.waitTermTimeout</b>
     *
     * @param data 返回给终端的8583数据
     */
    public static void receiveServiceData(byte[] data) {
        // The boolean returned by receivePospData is discarded here.
        receivePospData(MisposUtils.bytes2HexString(data), null, CoreData.waitTermTimeout);
    }

    /**
     * 向终端发送需要应用处理后的数据
     *
     * @param data 返回给终端的8583数据
     * @param tlv  返回给终端的参数
     */
    public static void receiveServiceData(byte[] data, TLVField tlv) {
        receivePospData(MisposUtils.bytes2HexString(data), tlv, CoreData.waitTermTimeout);
    }

    /**
     * 向终端发送需要应用处理后的数据
     *
     * @param returnData 返回给终端的数据
     * @param tlvField   TLV域
     * @param timeout    发送数据超时时间
     */
    public static boolean receivePospData(String returnData, TLVField tlvField, int timeout) {
        boolean retValue = false;

        try {
            // A missing field set is replaced with an empty one, so MessageDefine always receives
            // a TLVField.
            if (tlvField == null) {
                tlvField = new TLVField();
            }
            // Path "01" and return code "00", carrying returnData alongside the fields.
            MessageDefine data = new MessageDefine(MessageDefine.random, "01", "00", returnData, tlvField);
            retValue = DeviceManager.getInstance().sendData(data.toData(), timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * 终端交易过程消息发送
     *
     * @param retCode  返回码
     * @param tlvField TLV域
     * @param timeout  发送数据超时时间
     */
    public static void receiveAppProgressData(String retCode, TLVField tlvField, int timeout) {
        try {
            if (tlvField == null) {
                tlvField = new TLVField();
            }
            // Sent on path "03". A false send result or an exception is reported through
            // onTradeFail, which also ends the trade.
            MessageDefine data = new MessageDefine(MessageDefine.random, "03", retCode, tlvField);
            if (!DeviceManager.getInstance().sendData(data.toData(), timeout)) {
                onTradeFail("", "发送数据失败", tlvField);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onTradeFail("", "发送数据失败", tlvField);
        }
    }

    /**
     * 调用交易回调接口函数,需要交易过程后台处理
     *
     * @param data8583  交易8583数据
     * @param extraData 标记域
     */
    public static void onTradeToApp(String data8583, TLVField extraData) {
        // Trade state is left unchanged here, unlike in onTradeResult and onTradeFail.
        if (CoreData.transCB != null)
            CoreData.transCB.onTradeToApp(data8583, extraData);
    }

    /**
     * 调用交易回调接口函数,交易结束
     *
     * @param field 完整交易数据
     */
    public static void onTradeResult(TLVField field) {
        // State is cleared before the listener runs, so the listener already sees no trade in
        // progress.
        CoreData.isTraning = false;
        MessageDefine.clearRandom();
        if (CoreData.transCB != null)
            CoreData.transCB.onTradeResult(field);
    }

    /**
     * 调用交易回调接口函数,交易失败
     *
     * @param code      错误代码
     * @param errInfo   错误描述
     * @param finalData 交易结果域(可能为空)
     */
    public static void onTradeFail(String code, String errInfo, TLVField finalData) {
        // Used both for terminal errors and for local send failures; it ends the trade even when
        // no listener is set.
        MessageDefine.clearRandom();
        CoreData.isTraning = false;
        if (CoreData.transCB != null)
            CoreData.transCB.onTradeFail(code, errInfo, finalData);
    }

    /**
     * 调用交易回调接口函数,交易信息交互过程
     *
     * @param code        流程代码
     * @param operMessage 提示信息
     * @param extraData   域
     */
    public static void onTradeOperMessage(String code, String operMessage, TLVField extraData) {
        if (CoreData.transCB != null)
            CoreData.transCB.onTradeOperMessage(code, operMessage, extraData);
    }

}
