/*
 * Wraps another TransactionContext and passes the interface calls through to it, returning the
 * results unchanged. It holds a reference rather than a copy, so reads and writes through the
 * proxy act on the wrapped context's state. Values set here are therefore seen by anyone holding
 * the original. Being public and non-final, it lets subclasses override single methods while the
 * rest stay delegated.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.communicate.BaseConnectionFactory;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.Packet;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;

import java.util.Map;

/**
 * 事务环境代理
 * 
 */
public class ProxyTransactionContext implements TransactionContext {

	/**
	 * The wrapped context. If null is passed to the constructor, each delegating call throws
	 * NullPointerException.
	 */
	private TransactionContext context;

	public ProxyTransactionContext(TransactionContext context) {
		this.context = context;
	}

	@Override
	public void setValue(String name, String value) {
		// Transient values go straight into the wrapped context, so clearValues and removeValue
		// affect the same map any other holder reads.
		context.setValue(name, value);
	}

	@Override
	public String getValue(String name) {
		return context.getValue(name);
	}

	@Override
	public String removeValue(String name) {
		return context.removeValue(name);
	}

	@Override
	public void clearValues() {
		context.clearValues();
	}

	@Override
	public void setPersistenceValue(String name, String value) {
		// Persistent values follow a set-then-sync pattern, as DefaultTransactionController does
		// when it sets reversalTimes and then calls syncPersistenceValues.
		context.setPersistenceValue(name, value);
	}

	@Override
	public String getPersistenceValue(String name) {
		return context.getPersistenceValue(name);
	}

	@Override
	public String removePersistenceValue(String name) {
		return context.removePersistenceValue(name);
	}

	@Override
	public void clearPersistenceValues() {
		context.clearPersistenceValues();
	}

	@Override
	public void syncPersistenceValues() {
		context.syncPersistenceValues();
	}

	@Override
	public void setGlobalValue(String name, String value) {
		context.setGlobalValue(name, value);
	}

	@Override
	public String getGlobalValue(String name) {
		return context.getGlobalValue(name);
	}

	@Override
	public String removeGlobalValue(String name) {
		return context.removeGlobalValue(name);
	}


	@Override
	public String getReversalData(String name) {
		// Reversal data follows the same pattern: setReversalData, then syncReversalData, as in
		// EMVTransactionController.saveReversalTLV.
		return context.getReversalData(name);
	}

	@Override
	public void setReversalData(String name, String value) {
		context.setReversalData(name, value);
	}

	@Override
	public void clearReversalData() {
		context.clearReversalData();
	}

	@Override
	public void syncReversalData() {
		context.syncReversalData();
	}

	@Override
	public String getField(String id) {
		return context.getField(id);
	}

	@Override
	public String getResponseField(String id) {
		return context.getResponseField(id);
	}

	@Override
	public String getTraceNo() {
		// Trace number reads and increments act on the wrapped context, so numbering is shared
		// with it rather than kept per proxy.
		return context.getTraceNo();
	}

	@Override
	public String increaseTraceNo() {
		return context.increaseTraceNo();
	}

	@Override
	public DatabaseManager getDBManager() {
		// Database access, including saveRecord and the current record, uses the wrapped context's
		// manager.
		return context.getDBManager();
	}

	@Override
	public boolean saveRecord(String tableName, DBRecord record) {
		return context.saveRecord(tableName, record);
	}

	@Override
	public DBRecord getCurrentRecord() {
		return context.getCurrentRecord();
	}

	@Override
	public String getAreaValue(String areaName, String name) {
		return context.getAreaValue(areaName, name);
	}

	@Override
	public void setAreaValue(String areaName, String name, String value) {
		context.setAreaValue(areaName, name, value);
	}

	@Override
	public void syncAreaValues(String areaName) {
		context.syncAreaValues(areaName);
	}

	@Override
	public Activity getHomeActivity() {
		// The activity and handler getters return the wrapped context's objects.
		return context.getHomeActivity();
	}

	@Override
	public Activity getBaseActivity() {
		return context.getBaseActivity();
	}

	@Override
	public Activity getTopActivity() {
		return context.getTopActivity();
	}

	@Override
	public PausableHandler getMainHandler() {
		return context.getMainHandler();
	}

	@Override
	public PrinterTemplateManager getPrinterTemplateManager() {
		return context.getPrinterTemplateManager();
	}

	@Override
	public void finishUIStep(Activity currentActivity, String key) {
		context.finishUIStep(currentActivity, key);
	}

	@Override
	public void reset() {
		context.reset();
	}

	@Override
	public String getParameter(String key) {
		return context.getParameter(key);
	}

	@Override
	public String getAttribute(String key) {
		// Attributes come from the wrapped context; the controllers read macType, reversalEnabled
		// and uploadScriptEnabled this way.
		return context.getAttribute(key);
	}

	@Override
	public Map<String, String> getAllParameters() {
		return context.getAllParameters();
	}

	@Override
	public void grantParameters(Object target) {
		context.grantParameters(target);
	}

	@Override
	public void grantParameters(Class<?> objectClazz, Object target) {
		context.grantParameters(objectClazz, target);
	}

	@Override
	public void saveFieldValue(String fileName) {
		context.saveFieldValue(fileName);
	}

	@Override
	public void setPacket(Packet packet) {
	}

	@Override
	public ISO8583Packet getPacket() {
		// The request and response packets returned are those held by the wrapped context.
		return context.getPacket();
	}

	@Override
	public ISO8583Packet getResponsePacket() {
		return context.getResponsePacket();
	}

	@Override
	public BaseConnectionFactory<?> getConnectionFactory() {
		return context.getConnectionFactory();
	}

	@Override
	public Pinpad getPinpad() {
		return context.getPinpad();
	}

	@Override
	public PBOCTransaction getPBOCTransaction() {
		return context.getPBOCTransaction();
	}

	@Override
	public TransactionController getController() {
		// Returns the wrapped context's controller, so callbacks reach the same controller
		// instance.
		return context.getController();
	}

	@Override
	public String getCodeDescription(String code) {
		return context.getCodeDescription(code);
	}

	@Override
	public void setCurrentRecord(DBRecord record) {
		context.setCurrentRecord(record);
	}

	@Override
	public boolean registerUI(Activity activity) {
		// UI registration and the active check are delegated, so both track the same activities as
		// the wrapped context.
		return context.registerUI(activity);
	}

	@Override
	public boolean isUIActive(Activity activity) {
		return context.isUIActive(activity);
	}

	@Override
	public Packet getBasePacket() {
		return context.getBasePacket();
	}

	@Override
	public Packet getBaseResponsePacket() {
		return context.getBaseResponsePacket();
	}

}
