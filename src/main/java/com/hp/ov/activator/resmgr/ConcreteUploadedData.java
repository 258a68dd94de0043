/*
 * Keeps its own copy of a HashMap and offers lookup, the key set and two string forms.
 * toString(int) follows HashMap's "{k=v, k2=v2}" layout but passes any value whose text is longer
 * than the limit through Truncate. thresholdExceeded applies the same length test, so it is true
 * exactly when toString(int) would shorten some value.
 */
package com.hp.ov.activator.resmgr;

import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.Truncate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ConcreteUploadedData implements UploadedData {

	private final HashMap map;

	public ConcreteUploadedData(HashMap map) {
		if (map == null) {
			throw new IllegalArgumentException(MsgHandler.getString("114","Must not pass null to ConcreteUploadedData constructor"));
		}
		//Make a shallow copy of the map that is passed in
		this.map = (HashMap) map.clone();
	}
	
	public Set keySet() {
		return map.keySet();
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public String toString() {
		return map.toString();
	}
	
	public String toString(int truncationSize) {
		StringBuffer buf = new StringBuffer("{");
		boolean first = true;
		Iterator keyIter = keySet().iterator();
		while(keyIter.hasNext()) {
			if (first) {
				first = false;
			} else {
				buf.append(", ");
			}
			Object currKey = keyIter.next();
			if(currKey == null) {
				buf.append("null");
			} else {
				buf.append(currKey.toString());
			}
			buf.append("=");
			if (map.get(currKey) == null) {
				buf.append("null");
			} else {
				String tempStr = map.get(currKey).toString();
				// Only text strictly longer than the limit is truncated: with a limit of 5,
				// "abcde" stays as is and "abcdef" is truncated. Keys are never truncated.
				if (tempStr.length() > truncationSize) {
					String truncStr = Truncate.truncateString(tempStr, truncationSize);
					buf.append(truncStr);
				} else {
					buf.append(tempStr);
				}
			}
		}
		buf.append("}");
		return buf.toString();

	}
	
	/**
	 * An empty map, or one holding only null values, gives false.
	 */
	public boolean thresholdExceeded(int truncationSize) {
		boolean bRet = false;
		Iterator keyIter = keySet().iterator();
		while(keyIter.hasNext()) {
			Object currKey = keyIter.next();
			if (map.get(currKey) != null) {
				String tempStr = map.get(currKey).toString();
				if (tempStr.length() > truncationSize) {
					bRet = true;
					break;
				}
			}
		}
		return bRet;
	}
}
