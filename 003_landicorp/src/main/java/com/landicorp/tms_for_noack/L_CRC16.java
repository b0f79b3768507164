/*
 * Computes a CRC-16 over a byte array, high bit first, with polynomial 0x1021, start value 0xFFFF
 * and no final XOR.
 */
package com.landicorp.tms_for_noack;

public class L_CRC16 {

    private int gPloy = 0x1021;

    public short getCrc(byte[] aBuff_) {
        int i;
        int j;
        short sCrc = (short) 0xFFFF;

        for (i = 0; i < aBuff_.length; i++) {
            // The compound assignment casts back to short, so sign bits from a negative byte are
            // dropped.
            sCrc ^= (aBuff_[i] << 8);
            for (j = 0; j < 8; j++) {
                if ((sCrc & 0x8000) != 0) {
                    sCrc = (short) ((sCrc << 1) ^ gPloy);
                } else {
                    sCrc <<= 1;
                }
            }
        }
        // An empty array returns (short)0xFFFF, which is -1; mask with 0xFFFF to read the result
        // unsigned.
        return sCrc;
    }

}
