/*
 * Integer codes 0 to 7 for the state shown in TrackDescriptor, with a method that turns a code
 * into its text from MsgHandler.
 */
package com.hp.ov.activator.resmgr;

import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;

public class XIDStates {
    public final static int NOTX=0;
    public final static int ACTIVE=1;
    public final static int IDLE=2;
    public final static int PREPARED=3;
    public final static int COMMITTED=4;
    public final static int ROLLING_BACK=5;
    public final static int ROLLED_BACK=6;
    public final static int COMMITTING=7;

	public static String stateToString(int state) {

		// The cases are not in numeric order, but each constant has its own case; for example, 3
		// yields the PREPARED text.
		switch (state) {
			case NOTX : return MsgHandler.getString("4","NOTX");
			case ACTIVE : return MsgHandler.getString("70","ACTIVE");
			case PREPARED : return MsgHandler.getString("72","PREPARED");
			case ROLLED_BACK : return MsgHandler.getString("75","ROLLED_BACK");
			case IDLE : return MsgHandler.getString("71","IDLE");
			case COMMITTED : return MsgHandler.getString("73","COMMITTED");
			case ROLLING_BACK : return MsgHandler.getString("74","ROLLING_BACK");
			case COMMITTING : return MsgHandler.getString("76","COMMITTING");
			// Any other value, such as -1 or 8, lands here and is formatted into message 77,
			// giving "State 8 is UNKNOWN" with the English text.
			default : return MessageFormat.format(MsgHandler.getString("77","State {0} is UNKNOWN"),new Integer(state));
			}
	}
}
