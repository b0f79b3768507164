package com.landicorp.robert.comm.link;

/**
 * Splits a message into numbered frames.
 */
public interface IToolPack {

	int PackData(byte packType, byte[] data);

	int GetPackCount();

	CommPackage GetPackByIndex(int index);
}
