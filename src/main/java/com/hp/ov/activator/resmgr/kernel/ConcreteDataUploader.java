/*
 * Collects serializable values under names and wraps them as uploaded data on request; uploading
 * an existing name replaces its value.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgr.ConcreteUploadedData;
import com.hp.ov.activator.resmgr.UploadedData;
import com.hp.ov.activator.resmgr.par.DataUploader;

import java.io.Serializable;
import java.util.HashMap;

public class ConcreteDataUploader implements DataUploader
{
	
	private final HashMap map = new HashMap();

	public void uploadData (Serializable name, Serializable data)
	{
		map.put (name, data);
	}

	public UploadedData getUploadedData ()
	{
		// Protect against empty uploadedData
		if (map.size () == 0) {
			// With no uploads this returns null, so callers must check before use.
			return null;
		}

		return new ConcreteUploadedData (map);
	}

}
