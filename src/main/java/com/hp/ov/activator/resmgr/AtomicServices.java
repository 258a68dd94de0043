/*
 * Defines integer status codes for atomic services and turns statuses and service calls into
 * readable text. Status names come from MsgHandler by message key, with each constant's name
 * passed as the second argument. Call strings are built directly from a service name and its
 * parameters.
 */
package com.hp.ov.activator.resmgr;

import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;

public class AtomicServices {

	public final static int INITIAL			= 0;

	/**
	 * Each phase (DO, UNDO, DONE) has active, complete and interrupted codes; 4 and 8 are
	 * unassigned, so statusToString reports them as unknown.
	 */
	public final static int DO_ACTIVE         	= 1;
	public final static int DO_COMPLETE     	= 2;
	public final static int DO_INTERRUPTED		= 3;

	public final static int UNDO_ACTIVE       	= 5;
	public final static int UNDO_COMPLETE     	= 6;
	public final static int UNDO_INTERRUPTED	= 7;

	public final static int DONE_ACTIVE       	= 9;
	public final static int DONE_COMPLETE     	= 10;
	public final static int DONE_INTERRUPTED	= 11;

	public static String statusToString(int status) {
		switch(status) {
		case INITIAL : return  MsgHandler.getString("30","INITIAL");
		case DO_ACTIVE : return MsgHandler.getString ("3","DO_ACTIVE");
		case DO_COMPLETE : return MsgHandler.getString ("31","DO_COMPLETE");
		case DO_INTERRUPTED : return MsgHandler.getString ("32","DO_INTERRUPTED");
		case UNDO_ACTIVE : return MsgHandler.getString ("33","UNDO_ACTIVE");
		case UNDO_COMPLETE : return MsgHandler.getString ("34","UNDO_COMPLETE");
		case UNDO_INTERRUPTED : return MsgHandler.getString ("35","UNDO_INTERRUPTED");
		case DONE_ACTIVE : return MsgHandler.getString ("36","DONE_ACTIVE");
		case DONE_COMPLETE : return MsgHandler.getString ("37","DONE_COMPLETE");
		case DONE_INTERRUPTED : return MsgHandler.getString ("38","DONE_INTERRUPTED");
		// Any other value, such as 4, fills {0} of the message for key 39.
		default : return MessageFormat.format(MsgHandler.getString("39","Status: {0} is UNKNOWN"),new Integer(status));
		}
	}

	/**
	 * For ("svc", {"a","b"}) the loop gives "svc(a, b)"; an empty array skips the loop, and the
	 * check after it yields "svc()".
	 */
	public static String AS2String(String serviceName, String[] params) {
		String str = "" + serviceName + "(";
		for (int i = 0; i < params.length; i++) {
			if (i != (params.length - 1))  str += (params[i] + ", ");
			else  str += (params[i] + ")");
		}
		if (params.length == 0)  str += ")";
		return str;
	}

	/**
	 * params must hold at least one element, an Integer action first and Strings after it, or the
	 * casts or params[0] throw.
	 */
	public static String ASPlusAction2String(String serviceName, Object[] params) {
		String str = "" + serviceName + "(";
		// params[0] holds the action: 0 = DO_AND_CHECK, 2 = DONE, anything else = UNDO_AND_CHECK
		int action = ((Integer)params[0]).intValue();
		if (action == 0)  str += "DO_AND_CHECK, ";
		else if (action == 2)  str += "DONE, ";
		else  str += "UNDO_AND_CHECK, "; 

		for (int i = 1; i < params.length; i++) {
			if (i != (params.length - 1))  str += (((String)params[i]) + ", ");
			else  str += (((String)params[i]) + ")");
		}
		// With no Strings after the action the text ends in ", ", which is cut: action 2 alone
		// gives "svc(DONE)".
		if (params.length == 1)  str = str.substring(0, str.length() - 2) + ")";
		return str;
	}
}
