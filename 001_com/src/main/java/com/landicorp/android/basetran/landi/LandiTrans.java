/*
 * Exposes one shared transaction object whose methods each build a fresh TLVField, add any request
 * values, and pass the work to the shared BaseTrans. Results come back as TLVField callbacks.
 * getResultListener wraps them so the caller's LandiTransResult receives LandiTransData instead.
 * Firmware update goes through UpdateTerminal instead and reports through the same caller
 * interface. init must run before transactions so the BaseTrans has its Context.
 */
package com.landicorp.android.basetran.landi;

import android.content.Context;
import android.graphics.Bitmap;

import com.landicorp.android.basetran.BaseExtendTrans;
import com.landicorp.android.basetran.BaseTrans;
import com.landicorp.android.m35class.TLVField;
import com.landicorp.android.mispos.UpdateTerminal;
import com.landicorp.android.util.BitmapUtil;

public class LandiTrans extends BaseExtendTrans {
	/**
	 * Created on the first getInstance call; later calls return the same object.
	 */
	private static LandiTrans instance;

	/**
	 * Building this replaces the static baseTrans shared with every other BaseExtendTrans.
	 */
	private LandiTrans() {
		super(new LandiTranstype());
	}

	public static LandiTrans getInstance() {
		if (instance == null) {
			instance = new LandiTrans();
		}
		return instance;
	}
	
	/**
	 * The BaseTrans is initialised before the two Landi extension hooks run.
	 */
	@Override
	public void init(Context context) {
		baseTrans.init(context);
		LandiTranstype.addExtendTransType();
		LandiTransData.initExtendField();
	}

	/**
	 * Only tpdu, terminal number and merchant number reach the BaseTrans call.
	 */
	public  void setTermParaTran(LandiTransResult resultListener, String tpdu,
			String termNo, String mertNo, String phoneNo) {
		final TLVField tlvField = new TLVField();
		baseTrans.setTermParaTran(tlvField, tpdu, termNo, mertNo, getResultListener(resultListener));
	}


	public  void loginTran(LandiTransResult resultListener) {
		baseTrans.loginTran(new TLVField(), getResultListener(resultListener));
	}


	public  void icPowerUp(LandiTransResult resultListener) {
		baseTrans.icPowerUp(new TLVField(), getResultListener(resultListener));
	}


	public  void icSendApdu(byte[] apdu, LandiTransResult resultListener) {
		baseTrans.icSendApdu(new TLVField(), apdu, getResultListener(resultListener));
	}


	public  void icPowerDown(LandiTransResult resultListener) {
		baseTrans.icPowerDown(new TLVField(), getResultListener(resultListener));
	}


	public  void checkOutTran(LandiTransResult resultListener) {
		baseTrans.checkOutTran(new TLVField(), getResultListener(resultListener));
	}


	public  void balanceTran( LandiTransResult resultListener) {
		baseTrans.balanceTran(new TLVField(), getResultListener(resultListener));
	}


	public  void consumeTran(LandiTransResult resultListener,
			double amount) {
		baseTrans.consumeTran(new TLVField(), getResultListener(resultListener), amount);
	}


	/**
	 * The authorisation number travels inside the TLV field as BCD; the last argument to
	 * cancelTran is passed as null.
	 */
	public  void cancelTran( LandiTransResult resultListener,
			String oldRefNo, double oldAmount, String oldVoucher,
			String oldBatchNo, String oldAutho) {
		TLVField tlv = new TLVField();
		tlv.OLD_AUTH_NO.setBcdString(oldAutho);
		baseTrans.cancelTran(tlv, getResultListener(resultListener),oldRefNo,oldAmount,oldVoucher,oldBatchNo,null);
	}


	public  void quickPayTran(LandiTransResult resultListener,
			double amount) {
		baseTrans.quickPayTran(new TLVField(), getResultListener(resultListener), amount);
	}


	public  void electonicCashQueryTran( LandiTransResult resultListener) {
		baseTrans.electonicCashQueryTran(new TLVField(), getResultListener(resultListener));
	}


	public  void eCashLoadingTran(LandiTransResult resultListener,
			double amount) {
		baseTrans.eCashLoadingTran(new TLVField(), getResultListener(resultListener), amount);
	}


	public  void uploadOffTran( LandiTransResult resultListener) {
		baseTrans.uploadOffTran(new TLVField(), getResultListener(resultListener));
	}


	public  void settleTran( LandiTransResult resultListener) {
		baseTrans.settleTran(new TLVField(), getResultListener(resultListener));
	}

	public  void getTerminalMsgTran( LandiTransResult resultListener) {
		baseTrans.getTerminalMsgTran(new TLVField(), getResultListener(resultListener));
	}

	/**
	 * The caller's data is turned back into a TLVField before sending, the reverse of what the
	 * result callbacks do.
	 */
	public  void signUpTran(LandiTransData data, Bitmap bitmap, LandiTransResult resultListener) {
		baseTrans.signUpTran(LandiTransData.unChangeData(data), bitmap, 600, getResultListener(resultListener));
	}

	/**
	 * The original date, voucher and batch go in the TLV field; the reference number and amount go
	 * as arguments.
	 */
	public  void refundTran(LandiTransResult resultListener, String oldRefNo ,double amount,  String oldDate,String oldVouch,String oldBatch) {
		TLVField tlv = new TLVField();
		tlv.OLD_TRANS_DATE.setValue(oldDate);
		tlv.OLD_VOUCHER_NO.setValue(oldVouch);
		tlv.OLD_BATCH_NO.setValue(oldBatch);
		baseTrans.refundTran(tlv, getResultListener(resultListener),oldRefNo,amount);
	}

	public  void paraDownloadTran( LandiTransResult resultListener) {
		baseTrans.paraDownloadTran(new TLVField(), getResultListener(resultListener));
	}

	public  void kEKDownloadTran( LandiTransResult resultListener) {
		baseTrans.kEKDownloadTran(new TLVField(), getResultListener(resultListener));
	}

	public  void printBmptran(int offset, int w, int h, Bitmap bm,
			LandiTransResult resultListener) {
		// The bitmap is resized to w by h before it is handed on, so the caller's size does not
		// matter.
		bm = BitmapUtil.scaleImg(bm, w, h);
		baseTrans.printBmptran(new TLVField(),offset,bm,false, getResultListener(resultListener));
	}

	public  void printBmptran(int offset, String path, LandiTransResult resultListener) {
		baseTrans.printBmptran(new TLVField(),offset,path, getResultListener(resultListener));
	}

	public  void m36PrintTran(LandiTransResult resultListener, byte[] printData) {
		baseTrans.printM36Tran(new TLVField(), printData, getResultListener(resultListener));
	}

	public  void findBlackPosTran(LandiTransResult resultListener, int lenth) {
		baseTrans.findBlackPosTran(new TLVField(), getResultListener(resultListener), lenth);
	}

	/**
	 * Maps UpdateTerminal's callbacks onto the caller's LandiTransResult, using empty codes
	 * throughout.
	 */
	public  void updateFirmware(String filePath, final LandiTransResult resultListener){
		UpdateTerminal.updateFirmware(filePath, new UpdateTerminal.UpdateCallback() {
			@Override
			public void onSucc() {
				resultListener.onProgress("", "固件下载成功！\n终端重启中，请稍后。", null);

				try {
					// Blocks whichever thread runs onSucc for ten seconds before success is
					// reported.
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}// Sleep 10 seconds.
				resultListener.onSucc(null);
			}

			@Override
			public void onProgress(int current, int total) {
				TLVField tlvField = new TLVField();
				// Integer percent: 37 of 120 frames gives 3700 / 120 = 30. A total of 0 throws
				// ArithmeticException.
				int temp = current * 100 / total;
				try {
					tlvField.PROGRESSMSG.setValue(temp + "");
				} catch (Exception e) {
					e.printStackTrace();
				}
				resultListener.onProgress("", "已更新" + current + "帧，总帧数" + total + ".", LandiTransData.changeData(tlvField));
				
			}

			@Override
			public void onError(String code, String errDesc) {
				// Only the description is forwarded; the error code becomes an empty string.
				resultListener.onFail("", errDesc, null);
			}
		});
	}

	/**
	 * Adapter that converts each TLVField result into LandiTransData before calling the caller's
	 * listener, for success, progress and failure alike.
	 */
	BaseTrans.TransResultListener getResultListener(final LandiTransResult resultListener2){
		 return new BaseTrans.TransResultListener() {
				@Override
				public void onSucc(TLVField resultData) {
					resultListener2.onSucc(LandiTransData.changeData(resultData));
				}

				@Override
				public void onProgress(String code, String detail, TLVField resultData) {
					resultListener2.onProgress(code, detail, LandiTransData.changeData(resultData));
				}

				@Override
				public void onFail(String code, String detail, TLVField resultData) {
					resultListener2.onFail(code, detail, LandiTransData.changeData(resultData));
				}
			};
	}

	/**
	 * Caller-facing callbacks mirroring BaseTrans.TransResultListener but carrying LandiTransData.
	 */
	public interface LandiTransResult {
		public void onSucc(LandiTransData resultData);
		public void onProgress(String code, String detail,
				LandiTransData resultData);
		public void onFail(String code, String detail, LandiTransData resultData);
	}
}
