/*
 * Field strings kept by ISO8583PacketImp are converted into ISO8583Config packet data and back.
 * Fields the config marks as binary are hex-decoded when packing and hex-encoded when unpacking,
 * and the rest go through GBK. Failures are recorded through the parent's lastError and error
 * text.
 */
package com.landicorp.android.finance.transaction.communicate;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.StringUtil;
import com.landicorp.android.finance.packet.ISO8583Config;

import java.util.Map;
import java.util.Set;

/**
 * 使用本地 ISO8583Config 组包和解包的报文，未提供配置时沿用父类的处理方式。
 */
abstract class ISO8583LocalPacket extends ISO8583PacketImp {
    public ISO8583LocalPacket() {
        super();
    }

    /**
     * Subclasses return true so that both directions also run applyForResponse after apply.
     */
    protected boolean isForResponse() {
        return false;
    }

    @Override
    public byte[] toBinary() {
        ISO8583Config config = getConfig();
        if (config == null) {
            return super.toBinary();
        }
        // Both toBinary and fromBinary apply the config before createData, with the response step
        // after the general one.
        config.apply();
        if (isForResponse()) {
            config.applyForResponse();
        }


        ISO8583Config.PacketData packetData = config.createData();

        boolean success = true;
        int errIndex = -1;

        // The map is iterated in HashMap order, not by field id, and packing stops at the first
        // field that setField rejects.
        Set<Map.Entry<Integer, String>> set = getFields().entrySet();
        for (Map.Entry<Integer, String> entry : set) {
            int k = entry.getKey();
            String v = entry.getValue();
            if (config.isBinaryField(k)) {
                success = packetData.setField(k, BytesUtil.hexString2Bytes(v));
            } else {
                success = packetData.setField(k, StringUtil.getGBK(v));
            }
            if (!success) {
                errIndex = k;
                break;
            }
        }

        if (!success && errIndex != -1) {
            // The failing field id goes into bits 8 and up, with 0xFF below it. For example, field
            // 35 gives 0x23FF, and setPackError then reports field 35.
            setLastError((errIndex << 8) | 0xFF);
            setPackError(getLastError());
            return null;
        }

        return packetData.toBinary();
    }

    @Override
    public boolean fromBinary(byte[] response) {
        ISO8583Config config = getConfig();
        if (config == null) {
            return super.fromBinary(response);
        }

        // 设置报文原始数据
        setRawData(response);

        config.apply();
        if (isForResponse()) {
            config.applyForResponse();
        }

        // 清空原有数据
        clear();

        // 解包
        ISO8583Config.PacketData packetData = config.createData();
        // Fields were already cleared, so on a nonzero return the packet is left with no fields
        // while rawData still holds the input.
        int ret = packetData.fromBinary(response);
        if (ret != 0) {
            setLastError(ret);
            setUnPackError(ret);
            return false;
        }

        // 设置各域对应的值
        for (int i = 0; i <= 128; i++) {
            // Ids 0 through 128 are tried, and only non-null results are copied back as hex or GBK
            // text.
            byte[] field = packetData.getField(i);
            if (field != null) {
                if (config.isBinaryField(i)) {
                    setField(i, BytesUtil.bytes2HexString(field));
                } else {
                    setField(i, StringUtil.fromGBK(field));
                }
            }
        }

        return true;
    }

    public abstract ISO8583Config getConfig();

}
