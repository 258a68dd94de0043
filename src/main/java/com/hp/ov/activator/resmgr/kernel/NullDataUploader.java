/*
 * Data uploader for atomic tasks run in UNDO_AND_CHECK or DONE mode, where uploading data is not
 * allowed. Every uploadData call throws a RuntimeException that names the mode. The action is
 * turned into a name only when uploadData is called, so an unknown action fails then, not in the
 * constructor.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.Serializable;
import java.text.MessageFormat;

public class NullDataUploader implements DataUploader
{
	
	private final int action;

	public NullDataUploader (int action)
	{
		this.action = action;
	}

	public void uploadData (Serializable key, Serializable value)
	{
		String actionString = getActionString (action);
		String message = MsgHandler.getString ( "97", "It is an error to call uploadData while in {0}" );
		message = MessageFormat.format ( message, new Object[] { actionString } );
		
		throw new RuntimeException (message);
	}

	private String getActionString (int action)
	{
		String actionString;
		switch (action) {
			case PARPlugin.UNDO_AND_CHECK: {
				actionString = "UNDO_AND_CHECK";
				break;
			}
			case PARPlugin.DONE: {
				actionString = "DONE";
				break;
			}
			// Any other code, such as DO_AND_CHECK, ends here and throws the unrecognized-action
			// message instead.
			default: {
				String message = MsgHandler.getString ( "98", "Unrecognized action {0} in NullDataUploader" );
				message = MessageFormat.format ( message, new Object[] { new Integer (action) } );
				
				throw new RuntimeException ( message );
			}
		}
		
		return actionString;
	}
}
