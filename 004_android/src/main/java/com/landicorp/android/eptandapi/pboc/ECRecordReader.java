/*
 * Drives the EMV level-2 kernel through reading a card's electronic cash log. start loads the
 * terminal AID list, runs application selection and reports the candidates. selectApplication is
 * then called twice in sequence, first with a candidate index and then with a log-application
 * index; which step it performs depends on whether candidateAppInfo is still set. Once the log
 * format is read, onPrepared fires, and getRecord fetches records by index, parsing each against
 * the format and caching it. Results reach the subclass only through the abstract callbacks.
 */
package com.landicorp.android.eptandapi.pboc;

import android.util.Log;

import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.emv.data.CandidateAppInfo;
import com.landicorp.android.eptapi.emv.data.CardLogInfo;
import com.landicorp.android.eptapi.emv.data.CardTypeInfo;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.finance.transaction.util.TLVData;
import com.landicorp.android.finance.transaction.util.TLVDataList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ECRecordReader {
	
	//================= 常量定义 =================
	public final static int CARD_INSERT = 0x00;

	/**
	 * start maps CARD_RF to protocol 1 and kernel kind 0x44, and CARD_INSERT to protocol 0 and
	 * kernel kind 0.
	 */
	public final static int CARD_RF = 0x01;
	
	//================= 变量定义 =================
	private EMVL2 emvl2 = EMVL2.getInstance();
	
	/**
	 * Non-null only between start and the first selectApplication call; its presence routes
	 * selectApplication to the candidate step.
	 */
	private List<CandidateAppInfo> candidateAppInfo;//候选应用信息
	
	private List<CardLogInfo> appInfo;//电子现金应用信息
	
	private CardLogInfo currentAppInfo;//选择的电子现金应用
	
	private BytesBuffer formatData;//记录格式信息
	
	private Map<Integer , TLVDataList> records;
	
	/**
	 * Set only by setECLoadType and not reset by clear, so it stays on for later reads. When set,
	 * it makes selectApplication pass 1 for kernel option 5 and makes makeRecord split off a
	 * 14-byte AD prefix.
	 */
	private boolean isECLoad;
	
	//================= 回调方法 =================
	/**
	 * 有多个应用，选择其中一个
	 * @param infoName
	 */
	public abstract void onSelectApplication(List<String> infoName);

	/**
	 * 已读取记录格式，可以读取记录
	 */
	protected abstract void onPrepared();

	/**
	 * 该卡无电子现金交易记录
	 */
	protected abstract void onNoRecord();

	/**
	 * 该卡无可用交易
	 */
	protected abstract void onNoApplication();
	
	/**
	 * 未知错误
	 * @param errCode 错误码
	 */
	protected abstract void onError(int errCode);
	
	/**
	 * SDK异常
	 */
	protected abstract void onServiceCrash();

	//================ public ===================
	
	public void setECLoadType() {
		isECLoad = true;
	}
	
	/**
	 * 选择应用
	 * @param index 选择的应用
	 */
	public void selectApplication(int index){
		if(candidateAppInfo != null){
			List<CandidateAppInfo> candidates = candidateAppInfo;
			// Cleared before the kernel call so that the recursive call below, and any later call
			// from the subclass, take the log-application branch.
			candidateAppInfo = null;
			emvl2.setKernelOption(5, isECLoad?1:0);
			List<CardLogInfo> appInfo = new ArrayList<CardLogInfo>();
			// The kernel numbers applications from 1, so index 0 is sent as 1.
			int res = this.emvl2.startCardLogAppSelection(new CardTypeInfo(), index+1, appInfo);
			if(res != 0){
				onNoRecord();
				return;
			}else{
				this.appInfo = appInfo;
			}
			// When the kernel returns no log application, a fallback entry with SFI 0x0B and 10
			// log entries is added so that reading can still proceed.
			if(appInfo.isEmpty()){
				CardLogInfo temp = new CardLogInfo(){
					private static final long serialVersionUID = 1L;
					@Override
					public byte getSFI() {
						return 0x0B;
					}
					@Override
					public int getLogNum() {
						return 0x0A;
					}
				};
				appInfo.add(temp);
			}
			if(appInfo.size()>1){
				List<String> infoNames =  new ArrayList<String>();
				// findInfoName searches candidateAppInfo, so the saved candidates are put back
				// only while the names are built. An AID with no matching candidate gives a null
				// name.
				candidateAppInfo = candidates;
				for(CardLogInfo info:this.appInfo){
					infoNames.add(this.findInfoName(info.getAID()));
				}
				candidateAppInfo = null;
				this.onSelectApplication(infoNames);
			}else{
				selectApplication(0);
			}
		}else if(appInfo != null){
			currentAppInfo = appInfo.get(index);
			// A zero log count ends the flow before the log format is read.
			if(currentAppInfo.getLogNum() == 0){
				onNoRecord();
				return ;
			}
			if(readCardLogFormat()){
				onPrepared();
			}
		}
	}
	
	/**
	 * 读记录
	 * @param index 记录序号，从0开始
	 * @return 读到的记录 读取失败返回null
	 */
	public TLVDataList getRecord(int index){
		int num = getRecordNum();
		// Before an application is chosen, getRecordNum returns -1, so every index is rejected.
		// With 10 logs, the valid indexes are 0 to 9.
		if(num<0 || index<0 || index>=num){
			return null;
		}
		if(records == null){
			records = new HashMap<Integer , TLVDataList>();
		}else{
			TLVDataList record = records.get(index);
			if(record != null){
				return record;
			}
		}
		BytesBuffer recordData = new BytesBuffer();
		int res = 	this.emvl2.getRecordData(index+1, this.currentAppInfo.getSFI(), recordData);
		// A failed read is not cached, so the same index is fetched from the card again on the
		// next call.
		if(res != 0){
			return null;
		}else{
			TLVDataList record = makeRecord(recordData.getData());
			records.put(index, record);
			return record;
		}
	}
	
	/**
	 * 电子现金交易记录数量
	 * @return -1 出错
	 */
	public int getRecordNum(){
		return currentAppInfo == null ? -1:currentAppInfo.getLogNum();
	}
	/**
	 * 启动电子现金交易记录读取流程
	 * @param cardType CARD_INSERT / CARD_RF 插入 / 感应
	 */
	public void start(int cardType){
		clear();
		loadAllAIDInfo();
		CardTypeInfo cti = new CardTypeInfo();
		cti.setCardType(cardType);
		cti.setProtocol(cardType == CARD_RF?1:0);
		List<CandidateAppInfo> candInfo = new ArrayList<CandidateAppInfo>();
		// This is the same list later passed to startAppSelection and then iterated, so
		// candidateAppInfo holds whatever that call put into it.
		this.candidateAppInfo = candInfo;
		
		if(cardType == CARD_INSERT){
			emvl2.setKernKind(0);
		}else{
			//RF EC
			emvl2.setKernKind(0x44);
		}
		
		int res = this.emvl2.startAppSelection(cti, 0, candInfo);
		if(res != 0){
			notifyError(res);
			return;
		}
		List<String> infoNames = new ArrayList<String>();
		for(CandidateAppInfo info : candidateAppInfo){
			infoNames.add(this.getInfoName(info));
		}
		// No candidate ends with onNoApplication, one candidate is selected automatically, and
		// several are handed to the subclass to choose from.
		if(infoNames.isEmpty()){
			this.onNoApplication();
		}else if(infoNames.size() == 1){
			selectApplication(0);
		}else{
			onSelectApplication(infoNames);
		}
	}
	//================= private ===================
	
	private void outputKernLog(){
		String log = this.emvl2.getKernelLog();
		Log.i("L2 kern log", log);
	}
	
	private String findInfoName(final byte[] aid){
		for(CandidateAppInfo info:this.candidateAppInfo){
			if(Arrays.equals(info.getAID(), aid)){
				return this.getInfoName(info);
			}
		}
		return null;
	}
	
	private void loadAllAIDInfo(){
		emvl2.delAllTerminalAIDList();
		AidParameterManager.getInstance().foreach(new BaseParameterManager.EachHandler<AidParameter>() {
			@Override
			public boolean handle(AidParameter param) {
				emvl2.setAidListItem(param.getAID(), param.getPartSelect());
				return true;
			}
		});
	}
	
	private void notifyError(int errCode){
		this.outputKernLog();
		Log.d("ECRecordReader", "--------------------------ERR["+errCode+"]---------------------");
		onError(errCode);
	}
	
	private void clear(){
		appInfo = null;
		currentAppInfo = null;
		formatData = null;
		records = null;
	}
	
	protected String getInfoName(CandidateAppInfo appInfo){
		String infoName = null;
		try {
			byte[] apnData = appInfo.getAPN();
			byte[] labelData = appInfo.getAppLabel();
			// The preferred name is the APN when its first byte is non-zero and
			// getIssCTIndexFlag() is 1, then the application label, then the AID as hex. Text is
			// decoded as GBK, and null is returned if that charset is unavailable.
			if(apnData.length>0 && apnData[0]!=0x00 && appInfo.getIssCTIndexFlag()==1){
				infoName = new String(apnData, "GBK");
			}else if(labelData.length>0 && labelData[0]!=0x00){
				infoName = new String(appInfo.getAppLabel(),"GBK");
			}else{
				infoName = BytesUtil.bytes2HexString(appInfo.getAID());
			}
		} catch (UnsupportedEncodingException e) {
			infoName = null;
		}
		return infoName;
	}
	
	private boolean readCardLogFormat(){
		formatData = new BytesBuffer();
		int res = this.emvl2.getCardLogFormat(formatData);
		if(res != 0){
			notifyError(res);
			return false;
		}else{
			return true;
		}
	}
	
	private TLVDataList makeRecord(byte[] data){
		TLVDataList record = new TLVDataList();
		int tag = 0;
		int value = 0;
		int length = formatData.getData().length;
		//圈存记录：前14字节作为AD标签数据
		if(isECLoad){
			// For a load record, the first 14 data bytes become an AD entry, and parsing of the
			// remaining fields starts at offset 14.
			record.addTLV(TLVData.fromData("AD", BytesUtil.subBytes(data, 0, 14)));
			value+=14;
		}
		// tag walks the format bytes and value walks the record bytes. Each step advances them by
		// the entry's getTLLength and getLength until the format is used up.
		while(tag<length){
			TLVData tlv = TLVData.fromRawData(formatData.getData(), tag, data, value);
			record.addTLV(tlv);
			tag += tlv.getTLLength();
			value += tlv.getLength();
		}
		return record;
	}
}
