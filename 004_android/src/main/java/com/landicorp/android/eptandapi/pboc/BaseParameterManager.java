/*
 * Keeps an in-memory list of parameter objects keyed by an id and persists it to a single file
 * with Java serialization. init must run first: it records the path and loads the list, falling
 * back to an empty list on failure. Lookups and edits then change only memory until sync writes
 * the whole list back. Subclasses supply how an id is taken from an item and compared, and they
 * may append extra objects after the list, which sync writes and init reads in the same order.
 */
package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.finance.transaction.util.FileSynchronizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseParameterManager<K,T> {
	public interface EachHandler<T>{
		boolean handle(T param);
	}
	
	private List<T> paramList;
	private String filePath;
	
	/**
	 * Visits items in list order and stops at the first handler that returns false, returning
	 * false. With no list, or when every handler returns true, the result is true.
	 */
	public boolean foreach(EachHandler<T> handler){
		if(paramList == null){
			return true;
		}
		for (T t : paramList) {
			if(!handler.handle(t)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Ids are compared with the subclass's equals, so the first matching position wins; -1 means
	 * no item matched.
	 */
	public int findIndex(K id){
		for(int i=0;i<paramList.size();++i){
			if(equals(id,getParameterId(paramList.get(i)))){
				return i;
			}
		}
		return -1;
	}
	
	public T find(K id){
		for(int i=0;i<paramList.size();++i){
			if(equals(id,getParameterId(paramList.get(i)))){
				return paramList.get(i);
			}
		}
		return null;
	}

//===========file manage================
	public boolean isEmpty(){
		if(paramList!=null && !paramList.isEmpty()){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * On any read failure the list becomes empty, the file at filePath is deleted and false is
	 * returned; a missing file is handled the same way but prints no stack trace. loadOtherData
	 * runs only after the list is read, so subclasses must read their extra objects in the order
	 * syncOtherData wrote them.
	 */
	public boolean init(String filePath){
		try {
			this.filePath = filePath;
			FileInputStream fin = new FileInputStream(filePath);
			try {
				ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(fin));
				paramList = (List<T>) oin.readObject();
				if(paramList==null){
					paramList = new ArrayList<T>();
				}
				loadOtherData(oin);
				return true;
			} finally {
				fin.close();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			paramList = new ArrayList<T>();
		} catch (FileNotFoundException e) {
			paramList = new ArrayList<T>();
		} catch (IOException e) {
			e.printStackTrace();
			paramList = new ArrayList<T>();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			paramList = new ArrayList<T>();
		}
		new File(this.filePath).delete();
		return false;
	}
	
	public boolean sync(){
		if(paramList == null){
			return false;
		}
		try {
			FileSynchronizer fs = new FileSynchronizer(this.filePath);
			fs.mark();
			// fs.mark() runs before this line truncates the file, and fs.sync() runs only after
			// the object stream has closed without error.
			FileOutputStream fos = new FileOutputStream(filePath);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
				oos.writeObject(paramList);
				syncOtherData(oos);
				oos.close();
				fs.sync();
				return true;
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return false;
	}
	
	//=========================file operation==================
	public T get(int i){
		return paramList.get(i);
	}
	/**
	 * Works as an upsert. An item whose id equals an existing one replaces it in place and the old
	 * item is returned; otherwise the item is appended and null is returned. With ids A,B stored,
	 * adding a new A returns the old A and keeps the order A,B.
	 */
	public  T add(T param){
		K id = getParameterId(param);
		for(int i=0;i<paramList.size();++i){
			if(equals(id,getParameterId(paramList.get(i)))){
				return paramList.set(i, param);
			}
		}
		paramList.add(param);		
		return null;
	}
	public boolean deleteById(K parameterId){
		for(int i=0;i<paramList.size();++i){
			if(equals(parameterId,getParameterId(paramList.get(i)))){
				paramList.remove(i);	
				return true;
			}
		}
		return false;
	}
	public void deleteAll(){
		paramList.clear();
	}
	
	/**
	 * Sorting reorders memory only; the file keeps the old order until sync runs.
	 */
	public void sort(Comparator<T> cp){
		if(paramList != null)Collections.sort(paramList, cp);
	}
	
	//=============只能子类实现的方法===============
	protected abstract String getLogTag();
	//获取参数的ID
	protected abstract K getParameterId(T param);
	protected abstract void syncOtherData(ObjectOutputStream oos)throws IOException;
	protected abstract void loadOtherData(ObjectInputStream oin) throws IOException, ClassNotFoundException;
	protected abstract boolean equals(K param1,K param2);
}
