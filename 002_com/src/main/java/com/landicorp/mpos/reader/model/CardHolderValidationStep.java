package com.landicorp.mpos.reader.model;

/**
 * 持卡人验证的步骤
 */
public enum CardHolderValidationStep {
	/** 持卡人验证完成 */
	COMPLETE
}
