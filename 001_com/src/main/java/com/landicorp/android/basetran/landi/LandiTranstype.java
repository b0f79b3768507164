/*
 * TransType subclass that LandiTrans passes to its base constructor and whose static hook
 * LandiTrans.init calls.
 */
package com.landicorp.android.basetran.landi;

import com.landicorp.android.m35class.TransType;

public class LandiTranstype extends TransType {
	
	public static void addExtendTransType() {

	}
}
