/*
 * Holds one database row as an ordered list of name/value pairs plus an integer index. add appends
 * even when the name already exists, while set updates the first pair with that name or appends a
 * new one; get and foreachField read in insertion order.
 */
package com.landicorp.android.finance.transaction.database;

import java.util.ArrayList;
import java.util.List;

public class DBRecord {
	
	private int index;
	/**
	 * Created with the record, so get, foreachField and getFieldNum work before any add or
	 * set.
	 */
	private List<Pair<String, String>> entrys = new ArrayList<DBRecord.Pair<String, String>>();
	
	/**
	 * Non-static inner pair whose value is mutable, so set can update it in place.
	 */
	class Pair<K, V> {
		private K key;
		private V value;
		
		public Pair(K key, V value){
			this.key = key;
			this.value = value;
		}
		
		public K getKey() {
			return key;
		}
		
		public V getValue() {
			return value;
		}
		
		public void setValue(V value) {
			this.value = value;
		}
	}
	
	/**
	 * 添加一个字段
	 * @param name 字段名称
	 * @param value 字段值
	 */
	public void add(String name, String value){
		if(name == null){
			throw new IllegalArgumentException();
		}
		
		if(entrys == null){
			entrys = new ArrayList<DBRecord.Pair<String, String>>();
		}
		
		entrys.add(new Pair<String, String>(name, value));
	}
	
	/**
	 * 获取字段的值，如果字段名出现重复，则取出的是第一个字段值
	 * @param name 字段名称
	 */
	public String get(String name){
		// Names are never null because add and set reject null, so equals cannot throw here; a
		// null name simply finds nothing.
		for(Pair<String, String> entry : entrys){
			if(entry.getKey().equals(name)){
				return entry.getValue();
			}
		}
		
		return null;
	}
	
	public void set(String name, String value){
		if(name == null){
			throw new IllegalArgumentException();
		}
		
		if(entrys == null){
			entrys = new ArrayList<DBRecord.Pair<String, String>>();
		}
		
		// Only the first matching pair is updated; later duplicates added through add keep their
		// old values.
		for(Pair<String, String> p : entrys){
			if(p.getKey().equals(name)){
				p.setValue(value);
				return;
			}
		}
		
		entrys.add(new Pair<String, String>(name, value));
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

    /**
     * Visits pairs in order and stops at the first handler that returns false, which is then the
     * result; an empty record returns true.
     */
    public boolean foreachField(FieldHandler handler){
        for(Pair<String, String> fieldEntry : entrys){
            if(!handler.handle(fieldEntry.getKey(), fieldEntry.getValue())){
                return false;
            }
        }

        return true;
    }

    public int getFieldNum(){
	    return entrys.size();
    }

    public interface FieldHandler {
        boolean handle(String key, String value);
    }
}
