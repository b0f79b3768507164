package com.landicorp.robert.comm.link;

/**
 * Joins received frames into a message.
 */
public interface IToolUnPack {

	byte[] UnPackData();

	int AddPack(CommPackage commPack);

	int AddPack(byte[] pack);

	boolean IsUnPack();
}
