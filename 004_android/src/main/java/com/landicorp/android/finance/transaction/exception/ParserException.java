package com.landicorp.android.finance.transaction.exception;

/**
 * 配置解析错误<br>
 * Unchecked, so parsers can throw it from makeConfig and loaders can let it reach the caller.
 */
public class ParserException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ParserException(String message) {
		super(message);
	}

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
