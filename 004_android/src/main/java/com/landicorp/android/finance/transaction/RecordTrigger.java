package com.landicorp.android.finance.transaction;

import com.landicorp.android.finance.transaction.step.DataConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录触发器，在保存交易记录之前或之后执行<br>
 * Subclasses named by a trigger's class attribute need a no-argument constructor.
 */
public abstract class RecordTrigger {
	/**
	 * 保存记录之后执行
	 */
	public static final int WHEN_AFTER = 0;
	/**
	 * 保存记录之前执行
	 */
	public static final int WHEN_BEFORE = 1;

	private List<DataConfig> dataConfigs = new ArrayList<DataConfig>();
	private int when = WHEN_AFTER;

	/**
	 * @return false to fail the record saving, which rolls the database transaction back
	 */
	public abstract boolean execute(DataManager context);

	public void addDataConfig(DataConfig config) {
		dataConfigs.add(config);
	}

	public List<DataConfig> getDataConfigs() {
		return dataConfigs;
	}

	/**
	 * "before" runs the trigger before the record is saved; anything else, null included, after.
	 */
	public void setWhen(String when) {
		this.when = "before".equals(when) ? WHEN_BEFORE : WHEN_AFTER;
	}

	public int getWhen() {
		return when;
	}
}
