/*
 * Collects the values of its data configs, keyed by each config's id and skipping nulls. The
 * values go either into a map or, together with the target, into the data manager's stored
 * reversal data.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.DataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReversalHandler {

	private String target;
	private List<DataConfig> dataConfigs;

	public void addDataConfig(DataConfig d) {
		if (dataConfigs == null) {
			dataConfigs = new ArrayList<DataConfig>();
		}
		dataConfigs.add(d);
	}

	public Map<String, String> makeReversalData(DataManager context) {
		Map<String, String> m = new HashMap<String, String>();
		for (DataConfig d : dataConfigs) {
			String v = d.getValue(context);
			if (v != null) {
				m.put(d.getId(), v);
			}
		}
		return m;
	}

	public void makeReversalData(DataManager context,
			Map<String, String> dataMap) {
		for (DataConfig d : dataConfigs) {
			String v = d.getValue(context);
			if (v != null) {
				// Existing entries in the given map are overwritten when ids coincide and kept
				// otherwise.
				dataMap.put(d.getId(), v);
			}
		}
	}

	public void saveReversalData(DataManager dm) {
		dm.clearReversalData();
		for (DataConfig d : dataConfigs) {
			String v = d.getValue(dm);
			if (v != null) {
				dm.setReversalData(d.getId(), v);
			}
		}
		// This is written after the config values, so a config with id #target would be replaced
		// by the target; getLastTarget reads this key back.
		dm.setReversalData("#target", target);
		dm.syncReversalData();
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	public static String getLastTarget(DataManager context){
		return context.getReversalData("#target");
	}

}
