package com.landicorp.android.eptandapi.pboc;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.util.Map;

public class ClassDefinedPBOCFactory implements PBOCFactory {

	/**
	 * name must be a fully qualified class with an accessible no-argument constructor. The three
	 * reflection exceptions, and a class that is not a PBOCTransaction, give null.
	 */
	@Override
	public PBOCTransaction createTransaction(String name, TransactionContext transContext,
			Map<String, String> attributes) {
		try {
			Class<?> transCls = Class.forName(name);
			Object tran = transCls.newInstance();
			if(tran instanceof PBOCTransaction){
				if(!setConfigs((PBOCTransaction) tran, transContext, attributes)) {
					return null;
				}
				
				return (PBOCTransaction) tran;
			}else{
				return null;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Hook run on each new instance; returning false makes createTransaction return null.
	 */
	public boolean setConfigs(PBOCTransaction transaction,TransactionContext transContext,Map<String, String> attributes){
		return true;
	}
}
