package com.landicorp.robert.comm.link;

/**
 * The frame numbering that packing and unpacking share.
 */
public interface IToolPackContext {

	void ResetContext();

	void SetPackNum(short packNum);

	short GetPackNum();
}
