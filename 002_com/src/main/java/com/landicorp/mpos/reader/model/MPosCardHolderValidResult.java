/*
 * Carries one CardHolderValidationStep, whose only constant is COMPLETE. The step is null until
 * setStep is called.
 */
package com.landicorp.mpos.reader.model;

/**
 * 持卡人验证结果，交给EMVContinueTrade
 */
public class MPosCardHolderValidResult {
	private CardHolderValidationStep step;

	public CardHolderValidationStep getStep() {
		return step;
	}

	public void setStep(CardHolderValidationStep step) {
		this.step = step;
	}
}
