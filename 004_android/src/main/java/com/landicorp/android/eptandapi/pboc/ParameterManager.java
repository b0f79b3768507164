/*
 * Fixes parameter IDs as byte arrays and compares them by content, so two separate arrays with
 * equal bytes count as the same ID.
 */
package com.landicorp.android.eptandapi.pboc;

import java.util.Arrays;

/**
 * 
 * @param <T>
 *            应用信息类型参数
 * 
 */
public abstract class ParameterManager<T> extends BaseParameterManager<byte[], T> {

    @Override
    protected boolean equals(byte[] param1, byte[] param2) {
        return Arrays.equals(param1, param2);
    }
}
