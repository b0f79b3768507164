/*
 * Holds one APN record with its row id, APN name, user and password, through plain getters and
 * setters.
 */
package com.landicorp.android.finance.transaction.communicate;

/**
 * 一条APN记录
 */
class WirelessInfo {
	/**
	 * -1 marks a record not yet filled from a row, which isValid rejects.
	 */
	private int id = -1;
	private String apn;
	private String user;
	private String password;

	/**
	 * Valid once it carries a row id and an APN.
	 */
	public boolean isValid() {
		// Id 0 with an APN is valid; id -1 or a null APN is not.
		return id >= 0 && apn != null;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
