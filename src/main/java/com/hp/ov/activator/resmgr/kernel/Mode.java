package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.AtomicServices;
import com.hp.ov.activator.resmgr.ConcreteActivationResult;
import com.hp.ov.activator.resmgr.ConcreteUID;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptor;
import com.hp.ov.activator.resmgr.ImmutableExecutionDescriptorFactory;
import com.hp.ov.activator.resmgr.UploadedData;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.PARPlugin;

/**
 * This is an internal class that runs 
 * the activation workflow in different modes.
 */
public class Mode
{
	/**
	 * Runs the atomic task in DO mode and collects the uploaded data.<br>
	 * @param className string of atomic task service id.
	 * @param params parameters for the atomic tasks.
	 * @param mgrInterface the <code>ResMgr</code> to handle requests.
	 * @param xid the Xid for this atomic task.
	 * @return An ActivationResult with the saved data.
	 */
	static public ActivationResult executeDO (String className, String[] params,
		ResMgr mgrInterface, XID xid)
	{
		// Only DO mode collects uploaded data. UNDO and DONE get a NullDataUploader, which throws
		// if the atomic task tries to upload.
		ConcreteDataUploader uploader = new ConcreteDataUploader ();
		ExecutionDescriptor ed = runAtomicTask (AtomicServices.DO_ACTIVE, AtomicServices.DO_COMPLETE, PARPlugin.DO_AND_CHECK,
			className, params, mgrInterface, xid, uploader);	
		// Runs after runAtomicTask has returned, so the uploader already holds everything the task
		// uploaded.
		return getActivationResult (xid, uploader, ed);
	}
		
	static public ExecutionDescriptor executeUNDO (String className,
		String[] params, ResMgr mgrInterface, XID xid)
	{
		// Returns the bare execution descriptor. No ActivationResult is built because nothing can
		// be uploaded in this mode.
		return runAtomicTask (AtomicServices.UNDO_ACTIVE, AtomicServices.UNDO_COMPLETE, PARPlugin.UNDO_AND_CHECK, className, params,
			mgrInterface, xid, new NullDataUploader (PARPlugin.UNDO_AND_CHECK));	
	}
		
	static public ExecutionDescriptor executeDONE (String className,
		String[] params, ResMgr mgrInterface, XID xid)
	{
		// Same as executeUNDO, but for DONE; uploads are rejected with a DONE message.
		return runAtomicTask (AtomicServices.DONE_ACTIVE, AtomicServices.DONE_COMPLETE, PARPlugin.DONE, className, params,
			mgrInterface, xid, new NullDataUploader (PARPlugin.DONE));	
	}
		
	/**
	 * Common activation workflow.<br>
	 * 
	 * @param startActivityCode In the bundle is the startCode.
	 * @param endActivityCode In the bundle is the endCode.
	 * @param activityType Action in workFlow.
	 * @param className string of atomic task service id.
	 * @param params parameters for the atomic tasks.
	 * @param mgrInterface the <code>ResMgr</code> to handle requests.
	 * @param xid the xid for this atomic task.
	 * @param uploader the data uploader handed to the atomic task.
	 * @return The execution descriptor of the atomic task.
	 */
	private static ExecutionDescriptor runAtomicTask (int
		startActivityCode, int endActivityCode, int activityType, 
		String className, String[] params, ResMgr mgrInterface, XID xid, DataUploader uploader)
	{
		// The same xid fills all four XID arguments of runService. The start and end activity
		// codes are passed last, after the uploader.
		return mgrInterface.runService ( activityType,
										className,
										params,
										xid,
										xid,
										xid,
										xid,
										uploader,
										startActivityCode,
										endActivityCode
									);
	}
	
	/**
	 * 
	 * @param xid the xid.
	 * @param uploader the DataUploader.
	 * @param ed the ExecutionDescriptor.
	 * @return The activationResult instance.
	 */
	private static ActivationResult getActivationResult (XID xid,
		ConcreteDataUploader uploader, ExecutionDescriptor ed)
	{
		// The uploaded data is read before the descriptor is converted. Both, together with the
		// uid taken from the xid, go into the returned result.
		UploadedData data = uploader.getUploadedData ();
		ImmutableExecutionDescriptor immutableDescriptor = new ImmutableExecutionDescriptorFactory ()
			.getImmutableExecutionDescriptor (ed);
		
		ConcreteUID uid = new ConcreteUID (xid.getUid());
		return new ConcreteActivationResult (immutableDescriptor, data, uid);
	}
}
