/*
 * Turns ISO8583Config XML elements into plain holder objects for the loader. makeConfig maps each
 * element it receives by its name. Field elements go through makeField, which checks the id, type,
 * align, respType and padding attributes and fills a FieldConfig. Application and area elements
 * become name holders, and all other elements yield null. parseFieldTypeInfo splits a type string
 * such as n..19 into a length type, a maximum length and variable-length flags. Missing or
 * malformed id and type values, bad align values and bad padding values raise ParserException.
 */
package com.landicorp.android.finance.packet;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

class ISO8583ConfigParser extends BaseParser {

	/**
	 * The request type is always allocated. The response type exists only after
	 * generateResponseTypeInfo, and that is what hasResponseType tests.
	 */
	public static class FieldConfig {
		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public FieldTypeInfo getRequestTypeInfo() {
			return requestType;
		}

		public void setResponseTypeInfo(FieldTypeInfo responseType) {
			this.responseType = responseType;
		}

		public FieldTypeInfo getResponseTypeInfo() {
			return responseType;
		}

		public boolean hasResponseType() {
			return responseType != null;
		}

		public boolean hasPadding() {
			return hasPadding;
		}

		public char getPadding() {
			return padding;
		}

		/**
		 * Setting the flag here means the loader forwards padding only for fields that had a
		 * padding attribute.
		 */
		public void setPadding(char padding) {
			this.hasPadding = true;
			this.padding = padding;
		}

		private int id;
		private FieldTypeInfo requestType = new FieldTypeInfo();
		private FieldTypeInfo responseType;

		/**
		 * Replaces any existing response info with a fresh object holding default values, then
		 * returns it for filling.
		 */
		FieldTypeInfo generateResponseTypeInfo() {
			responseType = new FieldTypeInfo();
			return responseType;
		}

		private boolean hasPadding;
		private char padding;
	}

	/**
	 * Until parsed, len is 0, lengthType is null and every flag is false.
	 */
	public static class FieldTypeInfo {
		protected int getLen() {
			return len;
		}

		protected void setLen(int len) {
			this.len = len;
		}

		private int len;
		private boolean isAlignRight;
		private String lengthType;
		private boolean isVarType;
		private boolean isLongVar;

		public boolean isAlignRight() {
			return isAlignRight;
		}

		public void setAlignRight(boolean isAlignRight) {
			this.isAlignRight = isAlignRight;
		}

		public String getLengthType() {
			return lengthType;
		}

		public void setLengthType(String lengthType) {
			this.lengthType = lengthType;
		}

		public boolean isVarType() {
			return isVarType;
		}

		public void setVarType(boolean isVarType) {
			this.isVarType = isVarType;
		}

		public boolean isLongVar() {
			return isLongVar;
		}

		public void setLongVar(boolean isLongVar) {
			this.isLongVar = isLongVar;
		}

	}

	public static class VersionInfo {
		private String version;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}

	public static class ApplicationName {
		private String appName;

		public String get() {
			return appName;
		}

		public void set(String appName) {
			this.appName = appName;
		}
	}

	public static class AreaName {
		private String areaName;

		public String get() {
			return areaName;
		}

		public void set(String areaName) {
			this.areaName = areaName;
		}
	}

	/**
	 * Hands the stream to BaseParser together with the root name ISO8583Config.
	 */
	public ISO8583ConfigParser(InputStream is) {
		super(is, "ISO8583Config");
	}

	@Override
	public String getRootAttribute(String name) {
		return super.getRootAttribute(name);
	}

	@Override
	protected Object makeConfig(Element node) throws ParserException {
		if (node.getNodeName().equals("version")) {
			return null;
		} else if (node.getNodeName().equals("field")) {
			return makeField(node);
		} else if (node.getNodeName().equals("application")) {
			ApplicationName ln = new ApplicationName();
			ln.set(node.getTextContent());
			return ln;
		} else if (node.getNodeName().equals("area")) {
			AreaName ln = new AreaName();
			ln.set(node.getTextContent());
			return ln;
		}
		return null;
	}

	private FieldConfig makeField(Element node) {
		FieldConfig item = new FieldConfig();
		FieldTypeInfo requestType = item.getRequestTypeInfo();

		// The id must be present and must parse as an integer; otherwise the exception message
		// includes the bad value.
		String idString = getAttribute(node, "id");
		if (idString == null)
			throw new ParserException("field标签需要配置id属性");
		try {
			item.setId(Integer.parseInt(idString));
		} catch (NumberFormatException e) {
			throw new ParserException("field标签的id属性应为数字，而检测到实际为:"
					+ idString);
		}
		String type = getAttribute(node, "type");
		if (type == null)
			throw new ParserException("field标签需要配置type属性");
		String align = getAttribute(node, "align");
		// align applies to the request layout only; respAlign is read only when respType is given.
		parseFieldTypeInfo(type, align, requestType);
		String respType = getAttribute(node, "respType");
		if (respType != null) {
			String respAlign = getAttribute(node, "respAlign");
			FieldTypeInfo responseType = item.generateResponseTypeInfo();
			parseFieldTypeInfo(respType, respAlign, responseType);
		}
		String padding = getAttribute(node, "padding");
		if (padding != null) {
			// Values that are not exactly one character are rejected. The single character goes
			// to the native padding setting.
			if (padding.length() != 1) {
				throw new ParserException("padding属性不符合要求!");
			}
			item.setPadding(padding.charAt(0));
		}
		return item;
	}

	/**
	 * For example, "ans...999" gives lengthType "ans", var true, longVar true and len 999, while
	 * "b64" gives lengthType "b", len 64 and var false.
	 */
	void parseFieldTypeInfo(String type, String align, FieldTypeInfo requestType) {
		String origType = type;
		// Lowercasing lets "N..19" pass, while the error message still shows the text as written.
		type = type.toLowerCase();
		// Requires one of the listed prefixes, an optional two or three dots, and a length with no
		// leading zero, so "n" and "n0" are rejected.
		if (!type.matches("^(a|an|ans|z|b|n)(\\.\\.|\\.\\.\\.)?[1-9][0-9]{0,}$"))
			throw new ParserException("field标签的type属性不正确，type[" + origType
					+ "]");
		// ans is listed before an and a, and three dots before two, so the longer token is matched
		// first and "ans" is never split.
		Pattern p = Pattern
				.compile("(ans|an|a|n|s|z|b|\\.\\.\\.|\\.\\.|[1-9][0-9]{0,})");
		Matcher m = p.matcher(type);
		int state = 0;
		// state counts tokens: the first one is the length type, and each later token is either
		// dots, which set the var flags, or digits, which set len.
		while (m.find()) {
			if (state == 0) {
				requestType.setLengthType(m.group());

			} else {
				if (m.group().charAt(0) != '.') {
					requestType.setLen(Integer.parseInt(m.group()));
				} else {
					requestType.setVarType(true);
					requestType.setLongVar(m.group().length() == 3);
				}
			}
			state++;
		}
		// Unlike type, align is not lowercased, so only the exact strings "right" and "left" are
		// accepted.
		if (align != null) {
			List<String> avaliableAlign = Arrays.asList("right", "left");
			if (!avaliableAlign.contains(align))
				throw new ParserException("field标签的align属性不正确，" + " align["
						+ align + "]");
		}

		// A null or "left" align gives false.
		requestType.setAlignRight("right".equals(align));
	}

}
