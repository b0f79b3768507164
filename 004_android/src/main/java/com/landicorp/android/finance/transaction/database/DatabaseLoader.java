/*
 * Builds a DatabaseManager from a database XML file opened through FileOpenHelper, registering
 * each parsed table, statement and view, then opening the database with init.
 */
package com.landicorp.android.finance.transaction.database;

import android.content.Context;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.util.FileOpenHelper;

import java.io.InputStream;

public class DatabaseLoader {
	
	public DatabaseManager load(Context context, String xmlFile, FileOpenHelper helper){
		// A null current path is passed through, and the helper resolves xmlFile from it.
		return load(context, null, xmlFile, helper);
	}
	
	public DatabaseManager load(Context context, String currentFilePath, String xmlFile, FileOpenHelper helper){
		InputStream stream = helper.openRelativeInputFile(currentFilePath, xmlFile);
		
		DatabaseManager manager = new DatabaseManager();

		DatabaseConfigParser parser = new DatabaseConfigParser(stream);
		
		manager.setDatabaseFileName(parser.getName());
		manager.setDefaultTableName(parser.getDefaultName());
		
		// Reading stops at the parser's end or at the first null config, so an element after one
		// that yields null is not registered.
		while(!parser.isEnd()){
			Object config;
			
			try{
				config = parser.nextConfig();
				if(config == null){
					break;
				}
				
				if(config instanceof DatabaseTable){
					manager.addTable((DatabaseTable) config);
				}
				else if(config instanceof DatabaseStatement){
                    manager.addStatement((DatabaseStatement) config);
                }
				else if(config instanceof DatabaseView){
					manager.addView((DatabaseView) config);
				}
			}
			catch(ParserException ex){
				throw ex;
			}
		}
		
		// init runs only after every config is registered, since it hands the opened database to
		// each registered table, statement and view.
		manager.init(context);
		
		return manager;
	}
}
