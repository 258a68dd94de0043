/*
 * Callback taking a Serializable key and value to upload.
 */
package com.hp.ov.activator.resmgr.par;

import java.io.Serializable;

public interface DataUploader {
  public void uploadData(Serializable key, Serializable val);
}
