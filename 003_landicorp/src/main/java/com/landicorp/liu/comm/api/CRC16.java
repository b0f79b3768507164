/*
 * Computes a 16-bit CRC over a byte array bit by bit, with polynomial 0x1021, initial value 0xFFFF
 * and no reflection or final XOR. An empty array yields 0xFFFF, which reads as -1.
 */
package com.landicorp.liu.comm.api;

public class CRC16 {
	private int gPloy=0x1021;
	
    public short getCrc(byte []bytes) {
        int i, j, len;
        short sCrc;
        int chData=0;
        sCrc = (short)0xFFFF;
        len = bytes.length;
        for (j = 0; j < len; j++) {
        	//逐字节计算CRC码
            chData = bytes[j];
            // A negative byte sign-extends, but that only sets bits above 15, which the short cast
            // drops, so byte 0x80 still XORs in 0x8000.
            sCrc ^= chData << 8;
            for (i = 0; i < 8; i++) {
            	//判断最高位是否有值，有值左移CRC码一位，并且异或上多项式码0x1021
            	//高位没值时，左移CRC码一位
                if ((sCrc & 0x8000) != 0) {
                    sCrc =  (short)((sCrc << 1) ^ gPloy);
                } else {
                    sCrc <<= 1;
                }
            }
        }
        return sCrc;
    }
}
