package com.hp.ov.activator.resmgrNLS;

import java.util.Locale;
import java.util.ResourceBundle;

public class MsgHandler {
    static public String getString(String key, String defaultMsg) {
    	if(!initialized) {
    		Locale l = null;
    		l = Locale.getDefault();
    		/* 
    		 * for performance reasons we only handle resource files if
    		 * language is other than en, we assume that for everything else
    		 * (de, es, fr, ...) we can find a fitting resource file name.
    		 */
    		if(!l.getLanguage().equals("en")) {
	    		try {
	    			rb=ResourceBundle.getBundle("resmgrRB", l);
	    		} catch (Exception e) {
	    			// caught MissingResourceException
	    			rb=null;
	    		}
    		} else {
    			rb=null;
    		}
    		initialized = true;
    	}
    	String retVal;
    	if(null==rb) {
    		retVal=defaultMsg;
    	} else {
    		try {
    			retVal = rb.getString(key);
    		}catch (Exception e) {
    			// MissingResourceException, NullPointerException
    			retVal = defaultMsg;
    		}
    	}
    	
    	return retVal;
    }
    private static boolean initialized = false;
    private static ResourceBundle rb = null;
}
