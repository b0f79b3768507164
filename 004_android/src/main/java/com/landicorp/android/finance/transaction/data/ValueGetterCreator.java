/*
 * Turns a reference string into a ValueGetter chosen by its prefix, such as "@field/", "@app/" or
 * "@stmt/"; text with no known prefix becomes a constant StringValueGetter. Many prefixes go
 * through createGetterForTag, which removes an optional trailing "{start,end}" sub-range and
 * splits an optional "key:tag" TLV selector before building the getter by reflection. Results are
 * cached by the full reference string, except for "@db/", "@stmt/", "@sql/", "@null" and
 * "@emvapp/", which build a new getter on every call.
 */
package com.landicorp.android.finance.transaction.data;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;

public class ValueGetterCreator {
	
	/**
	 * Hashtable is synchronized and refuses null keys and values; entries are never removed.
	 */
	private static Map<String, ValueGetter> getterCache = new Hashtable<String, ValueGetter>();
	private static ValueGetter nullGetter = new StringValueGetter(null);
	
	public static ValueGetter create(String value) {
		if(value == null){
			return nullGetter;
		}
		
		ValueGetter getter = getterCache.get(value);
		if(getter != null){
			return getter;
		}
		
		// key keeps the full reference as the cache key, since value is cut down to the text after
		// the prefix.
		String key = value;
		if(value.startsWith("@context/")){
			if(value.equals("@context/traceNo")){
				return saveGetter(value, new TraceValueGetter());
			}
			else if(value.equals("@context/batchNo")){
				return saveGetter(value, new BatchNoValueGetter());
			}
			else {
				value = value.substring("@context/".length());
				return saveGetter(key, createGetterForTag(ContextValueGetter.class, value));
			}
		} else if(value.startsWith("@app/")){
			if(value.equals("@app/date")){
				return saveGetter(value, new CurrentDateValueGetter());
			}
			else if(value.equals("@app/time")){
				return saveGetter(value, new CurrentTimeValueGetter());
			}
			else if(value.matches("@app/datetime\\('.*'\\)")){
				// "@app/datetime('" is 15 characters and the closing "')" is 2, so
				// "@app/datetime('abc')" passes "abc".
				return saveGetter(value, new DateTimeValueGetter(value.substring(15, value.length() - 2)));
			}
			else {
				value = value.substring("@app/".length());
				return saveGetter(key, createGetterForTag(PersistenceValueGetter.class, value));
			}
		} else if(value.startsWith("@field/")){
			value = value.substring("@field/".length());
			return saveGetter(key, createGetterForTag(FieldValueGetter.class, value));
		} else if(value.startsWith("@reversalData/")){
			value = value.substring("@reversalData/".length());
			return saveGetter(key, createGetterForTag(ReversalValueGetter.class, value));
		} else if(value.startsWith("@respField/")){
			value = value.substring("@respField/".length());
			return saveGetter(key, createGetterForTag(ResponseFieldValueGetter.class, value));
		} else if(value.startsWith("@record/")){
			value = value.substring("@record/".length());
			return saveGetter(key, createGetterForTag(RecordValueGetter.class, value));
		} else if(value.startsWith("@db/")){
			value = value.substring("@db/".length());
			// "@db/name" becomes "select * from name", and the getter returns the first column of
			// the first row.
			return new SqlValueGetter("select * from " + value);
		}else if(value.startsWith("@stmt/")){
			value = value.substring("@stmt/".length());
			return new SqlStatementValueGetter(value);
		}
		else if(value.startsWith("@sql/")){
			// 直接执行sql
			return new SqlValueGetter(value.replace("@sql/", ""));
		} else if(value.startsWith("@runtime/")){
			value = value.substring("@runtime/".length());
			return saveGetter(key, createGetterForTag(RuntimeValueGetter.class, value));
		} else if(value.equals("@null")){
			return new NullValueGetter();
		} else if(value.startsWith("@emvapp/")){
			value = value.substring("@emvapp/".length());
			return new EmvAppValueGetter(value);
		} else if(value.startsWith("@comm/")){
			value = value.substring("@comm/".length());
			return saveGetter(key, createGetterForTag(CommParameterValueGetter.class, value));
		} else if(value.startsWith("@attr/")){
			value = value.substring("@attr/".length());
			return saveGetter(key, createGetterForTag(AttributeGetter.class, value));
		} else {
			return saveGetter(value, new StringValueGetter(value));
		}
	}
	
	/**
	 * 通过tag字符串创建获取器
	 */
	private static <T extends ValueGetter> ValueGetter createGetterForTag(Class<T> dataGetterClass, String tag) {
	    // 子串的处理
		StringBuilder tagBuilder = new StringBuilder(tag);
		SubStringGetter subGetter = createSubGetter(tagBuilder);
		tag = tagBuilder.toString();

        ValueGetter ret = null;

		// getConstructor finds only a public constructor taking one String; a class without one,
		// or any other reflection failure, is printed and null is returned.
		try{
			// The first colon splits key and TLV tag: "55:9F26" wraps a getter for "55" in
			// TagDataGetter for "9F26", tag "5A" uses the variant that drops a trailing 'F', and
			// "55:" gives the plain getter; a colon at index 0, or no colon, keeps the whole
			// string as key.
			int sepIndex = tag.indexOf(':');
			if(sepIndex > 0){
				String key = tag.substring(0, sepIndex);
				tag = tag.substring(sepIndex + 1);
				if(tag.isEmpty()){
					ret = dataGetterClass.getConstructor(String.class).newInstance(key);
				} else if(tag.equals("5A")) {
					ret = new TagDataWithoutFGetter(dataGetterClass.getConstructor(String.class).newInstance(key), tag);
				} else {
					ret = new TagDataGetter(dataGetterClass.getConstructor(String.class).newInstance(key), tag);
				}
			} else {
				ret = dataGetterClass.getConstructor(String.class).newInstance(tag);
			}

			if(subGetter != null){
			    subGetter.setValue(ret);
			    return subGetter;
            } else {
			    return ret;
            }
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads a trailing "{start,end}": "{2,8}" gives SubStringGetter(2, 6), "{3,}" or "{3}" gives
	 * (3, -1), and "{,5}" gives (0, 5); if tag does not end with '}' or has no '{', it returns
	 * null and leaves tag unchanged.
	 */
	private static SubStringGetter createSubGetter(StringBuilder tag){
		boolean hasSubEnd = tag.charAt(tag.length() - 1) == '}';
		int startIndex = hasSubEnd ? tag.indexOf("{") : -1;
		if(startIndex < 0){
            return null;
        }

		String area = tag.substring(startIndex + 1, tag.length() - 1);

		// The braces are cut from tag before the numbers are parsed, so a non-numeric range drops
		// them from tag and still yields no sub-getter.
		tag.setLength(startIndex);

		String[] pos = area.split(",", -1);
		try {
		    int start = pos[0].isEmpty() ? 0 : Integer.parseInt(pos[0]);
		    int endOffset = pos.length < 2 || pos[1].isEmpty() ? -1 : Integer.parseInt(pos[1]);
		    return new SubStringGetter(start, endOffset < 0 ? endOffset : endOffset - start);
        } catch (NumberFormatException e){
		    return null;
        }

	}

	private static ValueGetter saveGetter(String key, ValueGetter getter){
		getterCache.put(key, getter);
		
		return getter;
	}
	
}
