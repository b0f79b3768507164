/*
 * Resolves a value by running a named SQL statement registered with the database manager,
 * optionally with quoted string arguments parsed from the reference text, and returns the first
 * column of the first result row.
 */
package com.landicorp.android.finance.transaction.data;

import android.database.Cursor;

import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.database.DatabaseStatement;

/**
 * 语句数据获取器
 */
class SqlStatementValueGetter implements ValueGetter{
    private String statementName;
    private String[] args;

    /**
     * Parses "name('a', 'b')" into statementName "name" and args ["a", "b"]; the '(' must follow
     * at least one character, otherwise the whole key is the name and args stays null.
     */
    public SqlStatementValueGetter(String key){
        int paramStart = key.indexOf('(');
        int paramEnd = key.indexOf(')');
        if(paramStart > 0 && paramEnd > 0) {
            statementName = key.substring(0, paramStart);
            // Splitting happens before the quote checks, so an argument cannot contain a comma;
            // "''" passes and gives an empty argument.
            args = key.substring(paramStart + 1, paramEnd).split(",");
            for(int i = 0; i < args.length; i++){
            	args[i] = args[i].trim();
            	if(args[i].length() < 2){
            		throw new IllegalArgumentException("expression is not valid - @stmt/" + key);
            	}
        
            	if(args[i].charAt(0) != '\'' || args[i].charAt(args[i].length() - 1) != '\''){
            		throw new IllegalArgumentException("expression is not valid - @stmt/" + key);
            	}
            	
            	args[i] = args[i].substring(1, args[i].length() - 1);
            }
        }
        else {
            statementName = key;
        }
    }


    public String getValue(DataManager dataManager) {
        DatabaseManager database = dataManager.getDBManager();
        DatabaseStatement statement = database.createStatement(statementName);
        Cursor cur = statement.query(args);
        String result = null;
        try {
            // Null when the query gives no cursor or no rows; the finally block closes the cursor
            // even if reading throws.
            if(cur != null && cur.getCount() != 0 && cur.moveToFirst()){
                result = cur.getString(0);
            }
        } finally {
            if(cur != null) {
                cur.close();
            }
        }

        return result;
    }
}
