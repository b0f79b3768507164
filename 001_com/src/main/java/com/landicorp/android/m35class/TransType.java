/*
 * Defines the transaction type codes exchanged with the terminal. Each code is a two-character hex
 * string, and most codes also have the same value as a byte. A static map from the string codes to
 * display names is filled once when the class loads. getTransTypeName reads that map, and
 * addExtendTransType adds to it or overwrites entries at run time. The codes 41 to 44 exist only
 * in string form.
 */
package com.landicorp.android.m35class;

import java.util.HashMap;

/**
 * 交易类型
 */
public class TransType {
    /**
     * 签到(00)
     */
    public static final String CHECKIN = "00";// 签到
    /**
     * Each byte constant is its string's two hex digits read as one byte, e.g. "11" becomes 0x11.
     */
    public static final byte CHECKININT = (byte) 0x00; // 签到
    /**
     * 余额查询(10)
     */
    public static final String BALANCE = "10";// 余额查询
    public static final byte BALANCEINT = (byte) 0x10; // 余额查询
    /**
     * 消费(11)
     */
    public static final String CONSUME = "11";// 消费
    public static final byte CONSUMEINT = (byte) 0x11; // 消费
    /**
     * 消费撤销(12)
     */
    public static final String CANCEL = "12";// 消费撤销
    public static final byte CANCELINT = (byte) 0x12; // 消费撤销
    /**
     * 指定账户圈存(13)
     */
    public static final String ECASHLOADING = "13";
    public static final byte ECASHLOADINGINT = (byte) 0x13; // 指定账户圈存

    /**
     * 快速支付(20)
     */
    public static final String QPBOC = "20";
    /**
     * The string and byte forms are separate literals, so a new type needs both written and kept
     * matching.
     */
    public static final byte QPBOCINT = (byte) 0x20; // 快速支付
    /**
     * 电子现金消费(21)
     */
    public static final String ELECTRONICCASH = "21";
    public static final byte ELECTRONICCASHINT = (byte) 0x21; // 电子现金消费
    /**
     * 结算(22)
     */
    public static final String SETTLE = "22"; // 结算
    public static final byte SETTLEINT = (byte) 0x22; // 结算

    /**
     * 签退(23)
     */
    public static final String CHECKOUT = "23";
    public static final byte CHECKOUTINT = (byte) 0x23; // 签退

    /**
     * 电子现金查询(24)
     */
    public static final String ELECTRONICCASHQUERY = "24"; // 电子现金查询
    public static final byte ELECTRONICCASHQUERYINT = (byte) 0x24; // 电子现金查询
    /**
     * 上送离线交易(25)
     */
    public static final String UPLOADOFFTRANS = "25";
    public static final byte UPLOADOFFTRANSINT = (byte) 0x25; // 上送离线交易
    /**
     * 脚本结果通知(27)
     */
    public static final String SCRIPTNOTICE = "27";
    public static final byte SCRIPTNOTICEINT = (byte) 0x27; // 脚本结果通知
    /**
     * 退货(30)
     */
    public static final String REFUND = "30";// 退货
    public static final byte REFUNDINT = (byte) 0x30; // 退货

    /**
     * 打印流水(32)
     */
    public static final String PRINT = "32";// 打印流水
    public static final byte PRINTINT = (byte) 0x32; // 打印流水

    /**
     * 流水总数查询(41)
     */
    public static final String TRANSSERACH = "41";
    /**
     * 联机流水查询(42)
     */
    public static final String ONLINETRANSSERACH = "42";
    /**
     * 脱机流水查询(43)
     */
    public static final String OFFLINETRANSSERACH = "43";
    /**
     * 末笔打印(44)
     */
    public static final String PRINTLASTTRANS = "44";
    /**
     * 交易结果确认(45)
     */
    public static final String TRANSENSURE = "45";
    /**
     * Of the 4x codes, TRANSENSURE is the first with a byte form; 41 to 44 have none.
     */
    public static final byte TRANSENSUREINT = (byte) 0x45; // 交易结果确认

    /**
     * 固件升级(46)
     */
    public static final String UPDATETERM = "46";
    public static final byte UPDATETERMINT = (byte) 0x46; // 固件升级

    /**
     * 黑标定位(4A)
     */
    public static final String FINDBLACKPOS = "4A";
    /**
     * Codes with a letter digit, such as "4A", are upper case; map lookups are case-sensitive, so
     * "4a" would not match.
     */
    public static final byte FINDBLACKPOSINT = (byte) 0x4A; // 黑标定位

    /**
     * 打印位图(4B)
     */
    public static final String PRINTBMP = "4B";
    public static final byte PRINTBMPINT = (byte) 0x4B; // 打印位图
    /**
     * 打印压缩位图(4C)
     */
    public static final String printCompressBmp = "4C";
    public static final byte printCompressBmpINT = (byte) 0x4C; // 打印压缩位图

    /**
     * IC卡上电(4D)
     */
    public static final String ICPOWERUP = "4D";
    public static final byte ICPOWERUPINT = (byte) 0x4D; // IC卡上电

    /**
     * IC卡APDU指令(4E)
     */
    public static final String ICAPDU = "4E";
    public static final byte ICAPDUINT = (byte) 0x4E; // IC卡APDU指令

    /**
     * IC卡下电(4F)
     */
    public static final String ICPOWERDOWM = "4F";
    public static final byte ICPOWERDOWMINT = (byte) 0x4F; // IC卡下电

    /**
     * 流水查询(C0)
     */
    public static final String WATERQUERY = "C0";// 流水查询
    /**
     * As a Java byte, 0xC0 is negative (-64), so comparing a raw byte with the int literal 0xC0
     * fails unless one side is cast or masked; the same holds for every code from 0x80 up.
     */
    public static final byte WATERQUERYINT = (byte) 0xC0; // 流水查询

    /**
     * 交易同步(E0)
     */
    public static final String SYNTRANS = "E0"; // 交易同步
    public static final byte SYNTRANSINT = (byte) 0xE0; // 交易同步

    /**
     * 清交易同步(E1)
     */
    public static final String CLEARSYNTRANS = "E1"; // 清交易同步
    public static final byte CLEARSYNTRANSINT = (byte) 0xE1; // 清交易同步

    /**
     * 冲正(F1)
     */
    public static final String VOID = "F1";
    public static final byte VOIDINT = (byte) 0xF1; // 冲正

    /**
     * 主密钥下载(F9)
     */
    public static final String KEKDOWN = "F9";// 主密钥下载
    public static final byte KEKDOWNINT = (byte) 0xF9; // 主密钥下载

    /**
     * 终端参数设置(FA)
     */
    public static final String SETPARA = "FA";
    public static final byte SETPARAINT = (byte) 0xFA; // 终端参数设置

    /**
     * 终端参数下载(FB)
     */
    public static final String PARAMETERDOWNLOAD = "FB";
    public static final byte PARAMETERDOWNLOADINT = (byte) 0xFB; // 终端参数下载

    /**
     * 获取终端参数(FC)
     */
    public static final String GETTERMPARA = "FC";
    /**
     * The byte form of GETTERMPARA is named TGETERMPARAINT.
     */
    public static final byte TGETERMPARAINT = (byte) 0xFC; // 获取终端参数

    /**
     * 电子签名(FD)
     */
    public static final String SIGN = "FD";
    public static final byte SIGNINT = (byte) 0xFD; // 电子签名

    /**
     * 读卡(FE)
     */
    public static final String READCARD = "FE";
    public static final byte READCARDINT = (byte) 0xFE; // 读卡

    /**
     * Keyed by the string codes only; the byte constants are never looked up here. The map is
     * static and shared, so a change made through addExtendTransType affects every later lookup.
     */
    private static HashMap<String, String> transDesc = new HashMap<String, String>();

    static {
        // Filled once at class load. Some names here differ from the constants' Javadoc wording,
        // e.g. 25 maps to 脱机上送 and FE to 获取卡号; the map text is what getTransTypeName returns.
        transDesc.put(CHECKIN, "签到");
        transDesc.put(BALANCE, "余额查询");
        transDesc.put(CONSUME, "消费");
        transDesc.put(CANCEL, "消费撤销");
        transDesc.put(ECASHLOADING, "指定账户圈存");
        transDesc.put(QPBOC, "快速支付");
        transDesc.put(ELECTRONICCASH, "电子现金消费");
        transDesc.put(SETTLE, "结算");
        transDesc.put(CHECKOUT, "签退");
        transDesc.put(ELECTRONICCASHQUERY, "电子现金查询");
        transDesc.put(UPLOADOFFTRANS, "脱机上送");
        transDesc.put(SCRIPTNOTICE, "脚本结果通知");
        transDesc.put(REFUND, "退货");
        transDesc.put(PRINT, "打印");
        transDesc.put(TRANSSERACH, "流水总数查询");
        transDesc.put(ONLINETRANSSERACH, "联机流水查询");
        transDesc.put(OFFLINETRANSSERACH, "脱机流水查询");
        transDesc.put(PRINTLASTTRANS, "末笔打印");
        transDesc.put(TRANSENSURE, "交易结果确认");
        transDesc.put(UPDATETERM, "固件升级");
        transDesc.put(FINDBLACKPOS, "黑标定位");
        transDesc.put(PRINTBMP, "打印位图");
        transDesc.put(printCompressBmp, "打印压缩位图");
        transDesc.put(ICPOWERUP, "IC卡上电");
        transDesc.put(ICAPDU, "IC卡APDU指令");
        transDesc.put(ICPOWERDOWM, "IC卡下电");

        // 特殊指令
        transDesc.put(WATERQUERY, "流水查询");
        transDesc.put(SYNTRANS, "交易同步");
        transDesc.put(CLEARSYNTRANS, "清交易同步");

        transDesc.put(VOID, "冲正");
        transDesc.put(KEKDOWN, "主密钥下载");
        transDesc.put(SETPARA, "设置终端参数");
        transDesc.put(PARAMETERDOWNLOAD, "参数下载");
        transDesc.put(GETTERMPARA, "获取终端参数");
        transDesc.put(SIGN, "电子签名");
        transDesc.put(READCARD, "获取卡号");
    }

    /**
     * 添加扩展交易类型,形如(00,"签到")
     *
     * @param transType
     * @param transName
     */
    public static void addExtendTransType(String transType, String transName) {
        // An existing code is overwritten, so this can also rename a built-in type.
        transDesc.put(transType, transName);
    }

    /**
     * 获取交易类型名称
     *
     * @param type
     * @return
     */
    public static String getTransTypeName(String type) {
        // Unknown codes give an empty string rather than null, so callers can use the result
        // without a null check.
        if (transDesc.containsKey(type))
            return transDesc.get(type);
        else
            return "";
    }
}
