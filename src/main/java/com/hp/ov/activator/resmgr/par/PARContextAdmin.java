package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.resmgr.ExecutionDescriptor;

public interface PARContextAdmin extends PARContext {

  /**
   Remove an entry from the resource manager's cache containing the result
   of a command run on a particular agent.
   Returns an ExecutionDescriptor.
  */
  public ExecutionDescriptor removeFromCache(String commandline);

}
