/*
 * Gathers the host's reply for the card after an online authorisation, with each item as raw bytes
 * set one by one. An item that is not set stays null, and the getters hand back the stored arrays,
 * not copies.
 */
package com.landicorp.mpos.reader.model;

/**
 * 联机返回给卡片的数据：授权响应码（8A）、发卡行认证数据（91）、发卡行脚本71和72
 */
public class MPosPBOCOnlineData {
	private byte[] AuthorizationRespCode;
	private byte[] IssuerAuthentication;
	/**
	 * Scripts of template 71 and template 72 are kept in separate fields.
	 */
	private byte[] Script71;
	private byte[] Script72;

	public byte[] getAuthorizationRespCode() {
		return AuthorizationRespCode;
	}

	public void setAuthorizationRespCode(byte[] authorizationRespCode) {
		AuthorizationRespCode = authorizationRespCode;
	}

	public byte[] getIssuerAuthentication() {
		return IssuerAuthentication;
	}

	public void setIssuerAuthentication(byte[] issuerAuthentication) {
		IssuerAuthentication = issuerAuthentication;
	}

	public byte[] getScript71() {
		return Script71;
	}

	public void setScript71(byte[] script71) {
		Script71 = script71;
	}

	public byte[] getScript72() {
		return Script72;
	}

	public void setScript72(byte[] script72) {
		Script72 = script72;
	}
}
