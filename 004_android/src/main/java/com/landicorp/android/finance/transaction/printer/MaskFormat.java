package com.landicorp.android.finance.transaction.printer;

import com.landicorp.android.eptapi.device.Printer;

/**
 * 屏蔽格式（mask属性），如卡号屏蔽。掩码中第一个'*'之前的字符数为保留的开头字符数，
 * 最后一个'*'之后的字符数为保留的结尾字符数，中间全部替换为'*'。
 * 例如掩码"######****####"把"6222021234567890123"变为"622202*********0123"。
 */
class MaskFormat extends TextFormat {
	private int head = -1;
	private int tail;

	/**
	 * A mask without '*' hides nothing.
	 */
	public void setMask(String mask) {
		head = mask.indexOf('*');
		tail = mask.length() - mask.lastIndexOf('*') - 1;
	}

	/**
	 * Text no longer than the kept characters is left as it is.
	 */
	@Override
	protected String doFormat(Printer.Format format, String value) {
		if (head < 0 || value.length() <= head + tail) {
			return value;
		}
		StringBuilder b = new StringBuilder(value.substring(0, head));
		for (int i = head; i < value.length() - tail; i++) {
			b.append('*');
		}
		return b.append(value.substring(value.length() - tail)).toString();
	}
}
