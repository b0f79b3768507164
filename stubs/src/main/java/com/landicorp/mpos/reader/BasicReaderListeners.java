package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.UserData;

/**
 * Stand-in for the mPOS reader SDK (an outside library): the card kinds and the listeners of
 * BasicReader's calls, each with the success call its callers use and, but for open and close,
 * OnErrorListener's onError.
 */
public class BasicReaderListeners {

	public static enum CardType {
		MAGNETIC_CARD, IC_CARD, RF_CARD
	}

	public static enum WaitCardType {
		MAGNETIC_IC_CARD_RFCARD
	}

	public static enum QpbocStartTrade {
		ONLINE_REQUEST
	}

	public interface OpenDeviceListener {
		void openSucc();

		void openFail();
	}

	public interface CloseDeviceListener {
		void closeSucc();
	}

	public interface GetDeviceInfoListener extends OnErrorListener {
		void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);
	}

	public interface GetDateTimeListener extends OnErrorListener {
		void onGetDateTimeSucc(String dateTime);
	}

	public interface GetTaximeterDataListener extends OnErrorListener {
		void onGetTaximeterDataSucc(UserData userData);
	}

	public interface AcquireTerminalAuthenDataListener extends OnErrorListener {
		void onAcquireTerminalAuthenDataSucc(byte[] terminalData);
	}

	public interface DispatchServerAuthenDataListener extends OnErrorListener {
		void onDispatchServerAuthenDataSucc();
	}

	public interface UpdateMasterKeyListener extends OnErrorListener {
		void onUpdateMasterKeySucc();
	}

	public interface LoadMasterKeyListener extends OnErrorListener {
		void onLoadMasterKeySucc();
	}

	public interface LoadPinKeyListener extends OnErrorListener {
		void onLoadPinKeySucc();
	}

	public interface LoadMacKeyListener extends OnErrorListener {
		void onLoadMacKeySucc();
	}

	public interface LoadTrackKeyListener extends OnErrorListener {
		void onLoadTrackKeySucc();
	}

	public interface CalcMacListener extends OnErrorListener {
		void onCalcMacSucc(byte[] mac);
	}

	public interface EncryptPinDataListener extends OnErrorListener {
		void onEncryptPinSucc(String pinblock);
	}

	public interface AddAidListener extends OnErrorListener {
		void onAddAidSucc();
	}

	public interface ClearAidsListener extends OnErrorListener {
		void onClearAidsSucc();
	}

	public interface AddPubKeyCipherListener extends OnErrorListener {
		void onAddPubKeyCipherSucc(byte[] ciphertext);
	}

	public interface ClearPubKeysListener extends OnErrorListener {
		void onClearPubKeysSucc();
	}

	public interface WriteReversalListener extends OnErrorListener {
		void onWriteReversalSucc();
	}

	public interface ClearReversalListener extends OnErrorListener {
		void onClearReversalSucc();
	}

	public interface WaitingCardListener extends OnErrorListener {
		void onWaitingCardSucc(CardType cardType);

		void onProgressMsg(String msg);
	}

	public interface GetPANListener extends OnErrorListener {
		void onGetPANSucc(String pan);
	}

	public interface GetTrackDataCipherListener extends OnErrorListener {
		void onGetTrackDataCipherSucc(String track1, String track2, String track3, String cardExpireData);
	}

	public interface GetTrackDataPlainListener extends OnErrorListener {
		void onGetTrackDataPlainSucc(String track1, String track2, String track3);
	}

	public interface InputPinListener extends OnErrorListener {
		void onInputPinSucc(byte[] pinblock);
	}

	public interface StartEmvTradeListener extends OnErrorListener {
		void onStartEmvTradeSucc(MPosSelectApplicationResult result);
	}

	public interface EMVProcessListener extends OnErrorListener {
		void onEMVProcessSucc(MPosEMVProcessResult result);
	}

	public interface EMVContinueTradeListener extends OnErrorListener {
		void onEMVContinueTradeSucc(MPosEMVContinueTradeResult result);
	}

	public interface EMVCompleteListener extends OnErrorListener {
		void onEMVCompleteSucc(MPosEMVCompleteResult result);
	}

	public interface EMVStopListener extends OnErrorListener {
		void onEMVStopSucc();
	}

	public interface QpbocStartListener extends OnErrorListener {
		void onQpbocStartSucc(QpbocStartTrade result, String onlineDol, String pan, String track2, String panSer,
				String expData);
	}

	public interface CancelTradeListener extends OnErrorListener {
		void onCancelTradeSucc();
	}
}
