/*
 * Singleton manager whose items are card-number prefix strings, each serving as its own id,
 * persisted together with a needUpdate flag. hasCard reports whether a card number starts with any
 * stored prefix.
 */
package com.landicorp.android.eptandapi.pboc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CardBinManager extends
		BaseParameterManager<String, String> {

	private static CardBinManager instance = new CardBinManager();
	public static CardBinManager getInstance(){
		return instance;
	}
	private CardBinManager(){}
	public boolean hasCard(final String cardPan){
		return !foreach(new BaseParameterManager.EachHandler<String>() {
			@Override
			public boolean handle(String param) {
				// A prefix match returns false, which stops foreach and makes it return false, so
				// the negation gives true. For example, stored "4000" matches "40001234". An empty
				// list gives false.
				return !(cardPan.startsWith(param));
			}
		});
	}
	@Override
	protected String getParameterId(String param) {
		return param;
	}
	@Override
	protected String getLogTag() {
		return "CardBinManager";
	}
	@Override
	protected boolean equals(String param1, String param2) {
		return param1.equals(param2);
	}
	private boolean needUpdate = true;
	public boolean isNeedUpdate() {
		return needUpdate;
	}
	public void setNeedUpdate(boolean needUpdate) {
		// Every change is written to the file at once through sync, including the call that
		// loadOtherData makes while loading.
		this.needUpdate = needUpdate;
		sync();
	}
	@Override
	protected void syncOtherData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(isNeedUpdate());
	}
	@Override
	protected void loadOtherData(ObjectInputStream oin) throws IOException,
			ClassNotFoundException {
		setNeedUpdate((Boolean) oin.readObject());
	}

}
