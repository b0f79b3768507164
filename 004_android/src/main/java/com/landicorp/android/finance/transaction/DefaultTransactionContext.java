/*
 * Holds the state of one transaction run: a scratch value map, parameters, attributes, a shared
 * global map, three SyncedSettings stores (reversal, persistence, comm) and a request/response
 * packet pair built from the persistence and comm stores. It also ties UI steps to their
 * activities. setCurrentStep must come first; registerUI then pushes the step's activity onto the
 * ActivityStack, finishUIStep checks that the caller is that top activity, and stepping backwards
 * closes the activities of later steps. newContextForSilenceTransaction builds a sibling that
 * shares the stores and managers but has its own packets and ignores reset.
 */
package com.landicorp.android.finance.transaction;

import android.app.Activity;
import android.os.Looper;

import com.landicorp.android.eptandapi.pboc.PBOCTransaction;
import com.landicorp.android.eptandapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.communicate.BaseConnectionFactory;
import com.landicorp.android.finance.transaction.communicate.ISO8583Packet;
import com.landicorp.android.finance.transaction.communicate.Packet;
import com.landicorp.android.finance.transaction.communicate.PacketFactory;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.finance.transaction.printer.PrinterTemplateManager;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.step.UIStep;
import com.landicorp.android.finance.transaction.util.DataFactory;
import com.landicorp.android.finance.transaction.util.FieldTypeUtil;
import com.landicorp.android.finance.transaction.util.SyncedSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultTransactionContext implements TransactionContext {
	private static String TAG = "DefaultTransactionContext";
	private Map<String, String> values = new HashMap<String, String>();
	private Map<String, String> params;
	private Map<String, String> attrs;
	/**
	 * Holds the map passed to setGlobalSettings as-is, and silent contexts get the same reference.
	 * Until it is set, the global accessors throw NullPointerException.
	 */
	private Map<String, String> global;
	private DatabaseManager dbManager;
	private SyncedSettings reversalData;
	private SyncedSettings commParams;
	private SyncedSettings persistenceData;
	private PrinterTemplateManager prtManager;
	private Packet basePacket;
	private Packet baseResponsePacket;
	private ISO8583Packet packet;
	private ISO8583Packet responsePacket;
	private TransactionStep currentStep;
	/**
	 * Set only by newContextForSilenceTransaction; when true, reset leaves all state untouched.
	 */
	private boolean isForSilence = false;
	private Activity homeActivity;
	private Activity baseActivity;
	private PausableHandler mainHandler = new PausableHandler();
	private ActivityStack activityStack;
	private DBRecord lastRecord;
	private String applicationName;
	private String area;
	private Pinpad pinpad;
	private BaseConnectionFactory<?> connectionFactory;
	private PBOCTransaction pbocTransaction;
	private CodeDescriptor descriptor;
	private TransactionController controller;

	public void setMainHandler(PausableHandler pausableHandler) {
		mainHandler = pausableHandler;
	}

	/**
	 * initPackets runs last because it reads persistenceData and commParams, which must already be
	 * assigned.
	 */
	public DefaultTransactionContext(SyncedSettings reversalData,
			SyncedSettings persistenceData, SyncedSettings commParams,
			Activity homeActivity, Activity baseActivity,
			PrinterTemplateManager printerManager, DatabaseManager dbManager,
			CodeDescriptor codeDescriptor) {
		this.homeActivity = homeActivity;
		this.baseActivity = baseActivity;
		this.commParams = commParams;
		this.reversalData = reversalData;
		this.persistenceData = persistenceData;
		this.prtManager = printerManager;
		this.dbManager = dbManager;
		this.descriptor = codeDescriptor;
		initPackets(this);
	}

	/**
	 * Leaves every field unset; newContextForSilenceTransaction fills them in before calling
	 * initPackets.
	 */
	protected DefaultTransactionContext() {

	}

	/**
	 * Takes the stores from dtc but stores the packets on this, so a silent copy gets fresh
	 * packets built from its parent's shared stores. The typed packet fields stay null unless the
	 * factory returns ISO8583Packet instances.
	 */
	private void initPackets(DefaultTransactionContext dtc) {
		PacketFactory pf = PacketFactory.getDefaultFactory();
		this.basePacket = pf.createPacket(dtc.persistenceData, dtc.commParams);
		this.baseResponsePacket = pf.createResponsePacket(
				dtc.persistenceData, dtc.commParams);

		if (basePacket instanceof ISO8583Packet)
			packet = (ISO8583Packet) basePacket;

		if (baseResponsePacket instanceof ISO8583Packet)
			responsePacket = (ISO8583Packet) baseResponsePacket;
	}

	public void setActivityStack(ActivityStack stack) {
		activityStack = stack;
	}

	/**
	 * When isNext is false, activities registered by later steps are closed. For example, with a
	 * stack of indices 2, 4 and 6 and a new step at index 4, only 6 is finished and 4 stays on
	 * top. With no stack, as in a silent context, nothing is closed.
	 */
	public void setCurrentStep(TransactionStep currentStep, boolean isNext) {
		this.currentStep = currentStep;
		if (activityStack == null || isNext)
			return;
		activityStack.finishUselessActivity(currentStep.getIndex());
	}

	/**
	 * Merges into the existing map instead of replacing it, so earlier keys survive unless
	 * overwritten.
	 */
	public void setParameters(Map<String, String> params) {
		if (this.params == null)
			this.params = new HashMap<String, String>();
		this.params.putAll(params);
	}

	public void setParameter(String key, String value) {
		if (this.params == null)
			this.params = new HashMap<String, String>();
		this.params.put(key, value);
	}

	public void setAttributes(Map<String, String> attrs) {
		if (this.attrs == null)
			this.attrs = new HashMap<String, String>();
		this.attrs.putAll(attrs);
	}

	@Override
	public Activity getHomeActivity() {
		return homeActivity;
	}

	@Override
	public void setValue(String key, String value) {
		values.put(key, value);
	}

	@Override
	public String getValue(String key) {
		return values.get(key);
	}

	@Override
	public String removeValue(String key) {
		return values.remove(key);
	}

	@Override
	public void clearValues() {
		values.clear();
	}

	/**
	 * Clears the values, the parameters and both base packets, but keeps attributes, global,
	 * persistence and reversal data.
	 */
	@Override
	public void reset() {
		if (isForSilence)
			return;
		clearValues();
		if (params != null)
			params.clear();
		basePacket.clear();
		baseResponsePacket.clear();
	}

	/**
	 * Creates the map on first use, so a lookup before any parameter is set returns null instead
	 * of throwing.
	 */
	@Override
	public String getParameter(String key) {
		if (this.params == null)
			params = new HashMap<String, String>();
		return params.get(key);
	}

	@Override
	public Map<String, String> getAllParameters() {
		if (params == null)
			params = new HashMap<String, String>();
		return params;
	}

	@Override
	public String getAttribute(String key) {
		return attrs == null ? null : attrs.get(key);
	}

	/**
	 * Must run on the main looper. The current step must be a UIStep, and the top of the stack
	 * must belong to that step's index and to this exact activity instance; any mismatch throws
	 * IllegalStateException before UIStep.finish is reached.
	 */
	@Override
	public void finishUIStep(Activity act, String key) {
		if (Looper.getMainLooper() != Looper.myLooper())
			throw new IllegalStateException(
					"error process : show run in main looper!");
		if (!(currentStep instanceof UIStep))
			throw new IllegalStateException(
					"error process : finishUIStep - current step is not ui step");
		String actId = getActivityId(act);
		if (activityStack.isEmpty())
			throw new IllegalStateException(
					new StringBuilder(
							"error process : finishUIStep - empty stack, src [")
							.append(actId).append("]").toString());
		ActivityWrapper curAct = activityStack.peek();
		if (curAct.getIndex() != currentStep.getIndex()
				|| !curAct.getId().equals(actId))
			throw new IllegalStateException(new StringBuilder(
					"error process : finishUIStep - cur [")
					.append(curAct.getId()).append("] src [").append(actId)
					.append("]").toString());
		((UIStep) currentStep).finish(act, key);
	}

	/**
	 * Stores the value in the base packet under the current step's field name. A step without a
	 * field name only logs.
	 */
	@Override
	public void saveFieldValue(String value) {
		String fieldName = currentStep.getFieldName();
		if (fieldName != null)
			basePacket.setData(fieldName, value);
		else
			Log.d(TAG, "------- this step has no field name -------");
	}

	// 授权参数
	@Override
	public void grantParameters(Object obj) {
		grantParameters(obj.getClass(), obj);
	}

	/**
	 * Hands each parameter with a non-null value to DataFactory.setMemberValue, using the key as
	 * the member name; parameters with null values are skipped.
	 */
	@Override
	public void grantParameters(Class<?> clazz, Object obj) {
		if (this.params != null) {
			Iterator<Map.Entry<String, String>> iterator = params.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				if (entry.getValue() != null) {
					grantFieldValue(clazz, obj, entry.getKey(), entry.getValue());
				}
			}
		}
	}

	// 授权字段
	private void grantFieldValue(Class<?> clazz, Object curObject,
			String fieldName, String dataValue) {
		DataFactory.setMemberValue(clazz, curObject, fieldName, dataValue);
	}

	// 持久化
	@Override
	public void setPersistenceValue(String key, String value) {
		persistenceData.setValue(key, value);
	}

	@Override
	public String getPersistenceValue(String key) {
		return persistenceData.getValue(key);
	}

	@Override
	public String removePersistenceValue(String key) {
		// Read before removal so the previous value can be returned.
		String oldValue = getPersistenceValue(key);
		persistenceData.remove(key);
		return oldValue;
	}

	// 持久化
	@Override
	public void clearPersistenceValues() {
		persistenceData.clear();
	}

	@Override
	public void syncPersistenceValues() {
		persistenceData.sync();
	}

	// 冲正
	@Override
	public String getReversalData(String key) {
		return reversalData.getValue(key);
	}

	@Override
	public void setReversalData(String key, String value) {
		reversalData.setValue(key, value);
	}

	@Override
	public void clearReversalData() {
		reversalData.clear();
	}

	@Override
	public void syncReversalData() {
		reversalData.sync();
	}

	// packet相关

	@Override
	public Packet getBasePacket() {
		return basePacket;
	}

	@Override
	public Packet getBaseResponsePacket() {
		return baseResponsePacket;
	}

	@Override
	public String getField(String dataValue) {
		return basePacket.getData(dataValue);
	}

	@Override
	public String getResponseField(String field) {
		return baseResponsePacket.getData(field);
	}

	/**
	 * A null tableName selects the default table. For an unknown table the method returns false
	 * and the current record stays null. Otherwise the record becomes current before addRecord
	 * runs, so it stays current even if adding fails.
	 */
	@Override
	public boolean saveRecord(String tableName, DBRecord record) {
		lastRecord = null;
		DatabaseTable table = tableName == null
				? dbManager.getDefaultTable()
				: dbManager.getTable(tableName);
		if (table == null)
			return false;
		lastRecord = record;
		return table.addRecord(record);
	}

	@Override
	public DBRecord getCurrentRecord() {
		return lastRecord;
	}

	@Override
	public void setCurrentRecord(DBRecord record) {
		lastRecord = record;
	}

	@Override
	public ISO8583Packet getPacket() {
		return packet;
	}

	@Override
	public ISO8583Packet getResponsePacket() {
		return responsePacket;
	}

	/**
	 * Shares references to the stores, managers, activities, handler and global map, but not
	 * values, parameters, attributes, the activity stack, the current step, the controller or the
	 * PBOC transaction. Application name and area are not copied, so the new packets lack them
	 * until the setters are called on the copy.
	 */
	public DefaultTransactionContext newContextForSilenceTransaction() {
		DefaultTransactionContext context = new DefaultTransactionContext();
		context.global = global;
		context.reversalData = reversalData;
		context.persistenceData = persistenceData;
		context.pinpad = pinpad;
		context.dbManager = dbManager;
		context.prtManager = prtManager;
		context.connectionFactory = this.connectionFactory;
		context.homeActivity = homeActivity;
		context.baseActivity = baseActivity;
		context.descriptor = descriptor;
		context.commParams = commParams;
		context.mainHandler = mainHandler;
		context.isForSilence = true;
		context.initPackets(this);
		return context;
	}

	@Override
	public DatabaseManager getDBManager() {
		return dbManager;
	}

	@Override
	public PrinterTemplateManager getPrinterTemplateManager() {
		return prtManager;
	}

	@Override
	public String getTraceNo() {
		return persistenceData.getValue("traceNo");
	}

	/**
	 * Increments the stored trace number. If the result parses as 0, it increments once more so
	 * zero is never issued. The new number is saved and synced right away. A non-numeric stored
	 * value makes parseInt throw NumberFormatException.
	 */
	@Override
	public String increaseTraceNo() {
		String traceNo = persistenceData.getValue("traceNo");
		traceNo = FieldTypeUtil.increaseValue(traceNo);
		int traceInt = Integer.parseInt(traceNo);
		if (traceInt == 0)
			traceNo = FieldTypeUtil.increaseValue(traceNo);
		persistenceData.setValue("traceNo", traceNo);
		persistenceData.sync();
		return traceNo;
	}

	@Override
	public void setGlobalValue(String key, String value) {
		global.put(key, value);
	}

	@Override
	public String getGlobalValue(String key) {
		return global.get(key);
	}

	@Override
	public String removeGlobalValue(String key) {
		return global.remove(key);
	}

	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Passed on only to packets that already exist and are ISO8583; packets built later do not
	 * receive it here.
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
		if (this.packet != null)
			this.packet.setApplicationName(applicationName);
		if (this.responsePacket != null)
			this.responsePacket.setApplicationName(applicationName);
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
		if (this.packet != null)
			this.packet.setArea(area);
		if (this.responsePacket != null)
			this.responsePacket.setArea(area);
	}

	public void setPinpad(Pinpad pinpad) {
		this.pinpad = pinpad;
	}

	public void setGlobalSettings(Map<String, String> params) {
		this.global = params;
	}

	@Override
	public Pinpad getPinpad() {
		return pinpad;
	}

	@Override
	public BaseConnectionFactory<?> getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(BaseConnectionFactory<?> connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	@Override
	public PBOCTransaction getPBOCTransaction() {
		return pbocTransaction;
	}

	public void setPBOCTransaction(PBOCTransaction transaction) {
		this.pbocTransaction = transaction;
	}

	@Override
	public TransactionController getController() {
		return controller;
	}

	public void setController(TransactionController controller) {
		this.controller = controller;
	}

	/**
	 * Only the "comm" area is served; any other name returns null, and a null name throws
	 * NullPointerException.
	 */
	@Override
	public String getAreaValue(String areaName, String name) {
		if (areaName.equals("comm"))
			return commParams == null ? null : commParams.getValue(name);
		return null;
	}

	@Override
	public void setAreaValue(String areaName, String name, String value) {
		if (areaName.equals("comm")) {
			if (commParams == null)
				return;
			commParams.setValue(name, value);
		}
	}

	@Override
	public void syncAreaValues(String areaName) {
		if (areaName.equals("comm"))
			commParams.sync();
	}

	@Override
	public String getCodeDescription(String code) {
		return descriptor == null ? null : descriptor.descript(code);
	}

	/**
	 * Throws if the current step is not a UIStep or if this activity is already on the stack.
	 * Returns false without pushing when the top entry already belongs to the current step index,
	 * so each step keeps one registered activity. Otherwise pushes a wrapper with the step index,
	 * id, activity and the step's animation.
	 */
	@Override
	public boolean registerUI(Activity act) {
		if (!(currentStep instanceof UIStep))
			throw new IllegalStateException(
					new StringBuilder(
							"error process : registerUI - current step is not ui step - ")
							.append(act.toString()).append(" - ")
							.append(currentStep.getIndex()).toString());
		String actId = getActivityId(act);
		for (ActivityWrapper activityWrapper : activityStack) {
			if (activityWrapper.getId().equals(actId))
				throw new IllegalStateException(
						new StringBuilder(
								"error process : registerUI - act[")
								.append(actId).append("]").toString());
		}
		if (!activityStack.isEmpty()) {
			ActivityWrapper curAct = activityStack.peek();
			if (curAct.getIndex() == currentStep.getIndex())
				return false;
		}
		activityStack.push(new ActivityWrapper(currentStep.getIndex(), actId,
				act, ((UIStep) currentStep).getAnimation()));
		return true;
	}

	/**
	 * Combines process id, class and hashCode, so two instances of one activity class get
	 * different ids.
	 */
	private String getActivityId(Activity act) {
		return new StringBuilder(String.valueOf(android.os.Process.myPid())).append(":")
				.append(act.getClass().toString()).append(":")
				.append(act.hashCode()).toString();
	}

	@Override
	public boolean isUIActive(Activity act) {
		if (!(currentStep instanceof UIStep) || activityStack.isEmpty())
			return false;
		ActivityWrapper curAct = activityStack.peek();
		if (curAct.getIndex() != currentStep.getIndex())
			return false;
		String actId = getActivityId(act);
		return curAct.getId().equals(actId);
	}

	@Override
	public Activity getBaseActivity() {
		return baseActivity;
	}

	/**
	 * Falls back to the base activity when no step activity is registered.
	 */
	@Override
	public Activity getTopActivity() {
		return activityStack.isEmpty() ? baseActivity : activityStack.peek()
				.getActivity();
	}

	@Override
	public PausableHandler getMainHandler() {
		return mainHandler;
	}

	/**
	 * Casts to ISO8583Packet, so any other packet type throws ClassCastException. basePacket is
	 * not replaced, so getField and saveFieldValue keep using the old base packet.
	 */
	@Override
	public void setPacket(Packet packet) {
		this.packet = (ISO8583Packet) packet;
	}

}
