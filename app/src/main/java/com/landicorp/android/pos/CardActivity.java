/*
 * Transaction step that waits for a card. It always searches the magnetic reader, and also the
 * chip reader when the transaction is in an EMV process. The first reader to report a card sets
 * cardRead and stops the other search. A swipe parses track 2 and moves on. An insertion runs a
 * PBOC transaction whose handler answers every card prompt by itself and moves on only when action
 * analysis asks to go online. Failures of the reader or the chip store an error and end with
 * "error".
 */
package com.landicorp.android.pos;

import android.os.Bundle;
import android.widget.TextView;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.MagCardReader;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.finance.app.TransactionStepActivity;

import java.util.List;

/**
 * 读卡步骤：刷磁条卡，或在交易带有PBOC流程（emv属性）时插IC卡。
 * <pre>
 * 	卡号、二磁道数据、有效期和输入方式存入交易上下文的pan、track2、expiry、entryMode；
 * 	IC卡走PBOC流程，至行为分析要求联机（ARQC）时结束本步骤，IC卡数据存入icData。
 * </pre>
 */
public class CardActivity extends TransactionStepActivity {
	private String title;
	private TextView info;
	private boolean searching;
	private boolean cardRead;

	private MagCardReader.OnSearchListener listener = new MagCardReader.OnSearchListener() {
		@Override
		public void onCardStriped(boolean[] hasTrack, String[] track) {
			// cardRead is shared with the chip listener, so only the first card reported is used.
			if (cardRead) {
				return;
			}
			String track2 = track[1];
			// The separator is '=' when present, else 'D'. For "6222021234567890=2512…" the pan is
			// the text before '=' and the expiry the next four characters, "2512".
			int sep = track2.indexOf('=') < 0 ? track2.indexOf('D') : track2.indexOf('=');
			// A missing track 2 or no separator keeps the step open: it shows a retry prompt and
			// searches again.
			if (!hasTrack[1] || sep < 0) {
				info.setText("读卡失败，请重新刷卡");
				searchCard();
				return;
			}
			cardRead = true;
			// false stops the chip reader's search, and only does so in an EMV process.
			stopSearch(false);
			setContextValue("pan", track2.substring(0, sep));
			setContextValue("expiry", track2.substring(sep + 1, sep + 5));
			setContextValue("track2", track2);
			setContextValue("entryMode", "021");
			next();
		}

		@Override
		public void onFail(int errcode) {
			// A failed swipe does not end the step; the magnetic search starts again.
			info.setText("读卡失败[" + errcode + "]，请重新刷卡");
			searchCard();
		}

		@Override
		public void onCrash() {
			fail("读卡器不可用");
		}
	};

	/**
	 * Unlike a failed swipe, a chip reader failure ends the step.
	 */
	private InsertCardReader.OnSearchListener icListener = new InsertCardReader.OnSearchListener() {
		@Override
		public void onCardInsert() {
			if (cardRead) {
				return;
			}
			cardRead = true;
			// true stops the magnetic reader's search before the chip transaction starts.
			stopSearch(true);
			startPBOC();
		}

		@Override
		public void onFail(int errcode) {
			fail("读卡失败[" + errcode + "]");
		}

		@Override
		public void onCrash() {
			fail("读卡器不可用");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		grantParametersFromContext();
		((TextView) findViewById(R.id.title)).setText(title);
		info = (TextView) findViewById(R.id.info);
	}

	/**
	 * The search starts once the step has logged in to the device service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// onStart can run again when the screen returns. searching makes sure both searches start
		// only once.
		if (!searching) {
			searching = true;
			searchCard();
			if (isInEmvProcess()) {
				try {
					InsertCardReader.getInstance().searchCard(icListener);
				} catch (RequestException e) {
					fail("读卡器不可用");
				}
			}
		}
	}

	private void searchCard() {
		try {
			MagCardReader.getInstance().searchCard(listener);
		} catch (RequestException e) {
			fail("读卡器不可用");
		}
	}

	/**
	 * Stops the search of the reader that found no card.
	 */
	private void stopSearch(boolean magnetic) {
		try {
			if (magnetic) {
				MagCardReader.getInstance().stopSearch();
			} else if (isInEmvProcess()) {
				InsertCardReader.getInstance().stopSearch();
			}
		} catch (RequestException e) {
			// A failed stop is only logged; the card has already been taken.
			e.printStackTrace();
		}
	}

	private void startPBOC() {
		final PBOCTransaction pboc = getTransactionContext().getPBOCTransaction();
		// Records that this transaction took the chip path. The swipe path stores "021" as
		// entryMode, this path stores "051".
		setContextValue("isInEmvProcess", "true");
		setContextValue("entryMode", "051");
		// Field 4 is parsed as an int, e.g. "000000001000" gives 1000. Text that is not numeric or
		// too large throws NumberFormatException.
		pboc.setTransAmount(Integer.parseInt(getTransactionContext().getField("4")));
		// 交易类型（处理码前两位）：消费
		pboc.setProcCode("00");
		pboc.setTransactionHandler(new PBOCTransaction.PBOCTransactionHandler() {
			@Override
			public void requireAmount(PBOCTransaction.AmountInputHandler handler) {
				// The amount was already set above, so the prompt is finished with no input.
				handler.finish();
			}

			/**
			 * 联机密码在下一步输入
			 */
			@Override
			public void cardHolderValidateOnlinePin(PBOCTransaction.PinConfirmHandler handler) {
				handler.confirm(null);
			}

			@Override
			public void cardHolderValidateOfflinePin(int tryCount, PBOCTransaction.PinConfirmHandler handler) {
				// Offline PIN is refused by cancelling.
				handler.cancel();
			}

			@Override
			public void onPBOCTransactionFinish(int result, String msg) {
				// A zero result does nothing here; the step moves on only from
				// onActionAnalysisResult.
				if (result != 0) {
					fail("IC卡交易失败[" + result + "]");
				}
			}

			/**
			 * 选第一个应用：UnionPayPBOCTransaction counts the applications from 1, as its own
			 * quick path's select(1) does
			 */
			@Override
			public void onSelectApplication(List<CandidateAppInfo> apps,
					PBOCTransaction.ApplicationSelectionHandler handler) {
				handler.select(1);
			}

			@Override
			public void confirmCertInfo(String certType, String certNo, PBOCTransaction.CertInfoConfirmHandler handler) {
				handler.confirm();
			}

			@Override
			public void confirmCardInfo(String pan, String expData, String cardOrg,
					PBOCTransaction.CardInfoConfirmHandler handler) {
				// The pan and expiry read from the chip replace any earlier values, and the pan is
				// shown.
				setContextValue("pan", pan);
				setContextValue("expiry", expData);
				info.setText(pan);
				handler.confirm();
			}

			@Override
			public void showDialog(String title, String message, String[] buttons, int defaultButton, int timeout,
					PBOCTransaction.DialogInterface handler) {
				// Every card dialog is answered at once with its default button, and its timeout
				// is ignored.
				handler.clickButton(defaultButton);
			}

			/**
			 * 只受理联机交易
			 */
			@Override
			public void onActionAnalysisResult(int status, String msg) {
				if (status == PBOCTransaction.AARESULT_ARQC) {
					// The ARQC TLV is kept as icData for the later steps.
					setContextValue("icData", pboc.getARQCTLV());
					next();
				} else {
					fail("IC卡拒绝交易");
				}
			}
		});
		// Started only after the handler is set, so every callback has somewhere to go.
		pboc.start(PBOCTransaction.CARD_INSERT);
	}

	/**
	 * Shared failure path: puts the text in the context's error and ends the step with "error".
	 */
	private void fail(String error) {
		setContextValue("error", error);
		finish("error");
	}
}
