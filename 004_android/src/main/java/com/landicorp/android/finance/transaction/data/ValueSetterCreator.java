/*
 * Maps a reference string to a ValueSetter by its prefix, covering part of the getter side's
 * prefixes; unrecognised prefixes and plain text all go to ContextValueSetter with the whole
 * string.
 */
package com.landicorp.android.finance.transaction.data;

/**
 * 值填充创建器
 */
public class ValueSetterCreator {
	
	/**
	 * 创建一个值填充器
	 * @param value 交易数据的引用字符串
	 */
	public static ValueSetter create(String value){
		return create(value, true);
	}
	
	/**
	 * 创建一个值填充器
	 * @param value 交易数据的引用字符串
	 * @param isStrickly
	 * 				true: 严格模式，value为null时直接抛出IllegalArgumentException
	 * 				false: 不检查value是否为null
	 */
	public static ValueSetter create(String value, boolean isStrickly){
		if(isStrickly && value == null){
			throw new IllegalArgumentException();
		}
		
		if(value.startsWith("@context/")){
			if(value.equals("@context/traceNo")){
				// Only "@context/traceNo" is rejected; other "@context/" names, including
				// "@context/batchNo", become context setters.
				throw new IllegalArgumentException("无法通过@context/traceNo设置流水号");
			}
			else {
				// replace removes every occurrence of the prefix, not only the leading one.
				return new ContextValueSetter(value.replace("@context/", ""));
			}
		}
		else if(value.startsWith("@app/")){
			if(value.equals("@app/date")){
				return new CurrentDateValueSetter();
			}
			else if(value.equals("@app/time")){
				return new CurrentTimeValueSetter();
			}
			else {
				// "@app/datetime('...')" has no special case here and becomes a persistence setter
				// named "datetime('...')".
				return new PersistenceValueSetter(value.replace("@app/", ""));
			}
		}
		else if(value.startsWith("@field/")){
			return new FieldValueSetter(value.replace("@field/", ""));
		}
		else if(value.startsWith("@reversalData/")){
			return new ReversalValueSetter(value.replace("@reversalData/", ""));
		}
		else if(value.startsWith("@runtime/")){
			return new RuntimeValueSetter(value.replace("@runtime/", ""));
		}
		else {
			return new ContextValueSetter(value);
		}
	}
}
