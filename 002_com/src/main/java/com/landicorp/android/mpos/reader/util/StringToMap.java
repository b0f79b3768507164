/*
 * Turns a string shaped like a map's toString output back into a HashMap. {k=v=w, x} loses its
 * outer characters, is split on comma-space and then at each first equals sign, and gives k to v=w
 * and x to an empty string.
 */
package com.landicorp.android.mpos.reader.util;

import java.util.HashMap;

public class StringToMap {

	public static HashMap<String, String> StringToMapString(String str)
	{
        HashMap<String, String> hashmap = new HashMap<String, String>();
        String news=str.substring(1, str.length()-1);
        String[] splitstr=null;
        splitstr=news.split(", ");
        String[] key_vln=null;
        for(int i =0 ; i<splitstr.length ; i++){
        	if(splitstr[i].length()==0)
        		continue;
        	key_vln=splitstr[i].split("=", 2);
        	if(key_vln.length==1)
        		hashmap.put(key_vln[0],"");
        	else hashmap.put(key_vln[0],key_vln[1]);
        }
        return hashmap;
	}
	
    
}
