/*
 * Holds the terminal's fixed EMV data as a CStruct: five byte arrays of fixed size (6 bytes for
 * the acquirer, 2 for each code) and one byte for the exponent, set through setters.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * Data of the terminal that no transaction changes.
 */
public class TerminalFixData extends CStruct {
	private static final long serialVersionUID = 1L;

	/** acquirer identifier */
	private byte[] aquirerID = new byte[6];
	/** terminal country code */
	private byte[] countryCode = new byte[2];
	/** transaction currency code */
	private byte[] transactionCurrency = new byte[2];
	/** merchant category code */
	private byte[] merchantCategoryCode = new byte[2];
	/** transaction reference currency code */
	private byte[] referenceCurrency = new byte[2];
	/** transaction reference currency exponent */
	private byte referenceCurrencyExp;

	@Override
	protected String[] getDeclaredMemberNames() {
		// The names follow the order in which the fields are declared. A field left out of this
		// list, like deviceName in CardTypeInfo, is not part of the binary form.
		return new String[] { "aquirerID", "countryCode", "transactionCurrency", "merchantCategoryCode", "referenceCurrency", "referenceCurrencyExp" };
	}

	public void setAquirerID(byte[] aquirerID) {
		// The field stays the 6-byte array it was created as, because the argument is handed to
		// setBytes and not assigned.
		setBytes(this.aquirerID, aquirerID);
	}

	public void setCountryCode(byte[] countryCode) {
		setBytes(this.countryCode, countryCode);
	}

	public void setTransactionCurrency(byte[] transactionCurrency) {
		setBytes(this.transactionCurrency, transactionCurrency);
	}

	public void setMerchantCategoryCode(byte[] merchantCategoryCode) {
		setBytes(this.merchantCategoryCode, merchantCategoryCode);
	}

	public void setReferenceCurrency(byte[] referenceCurrency) {
		setBytes(this.referenceCurrency, referenceCurrency);
	}

	public void setReferenceCurrencyExp(byte referenceCurrencyExp) {
		this.referenceCurrencyExp = referenceCurrencyExp;
	}
}
