package com.hp.ov.activator.resmgr.kernel;

import java.io.Serializable;

/**
 * This class is used to keep ProvisioningManager module configuration long
 * parameters. These parameters can be then accessed by any processing structure
 * inside ProvisioningManager
 */

public class PMConfiguration implements Serializable {
	private static final long serialVersionUID = 3718014242691540278L;
	//default values
	private static long DEFAULT_REDIRECTIONRETRYSLEEP=1000; 
	private static long DEFAULT_CONNPROVDEFAULTINITTOUT=60000;
	private static long DEFAULT_CONNPROVDEFAULTCREATIONTOUT=60000;
	private static long DEFAULT_CONNPROVDEFAULTVERIFICATIONTOUT=60000;
	private static long DEFAULT_CONNPROVDEFAULTCLEANDESTRUCTIONTOUT=60000;
	private static long DEFAULT_CONNPROVDEFAULTFORCEDDESTRUCTIONTOUT=60000;
	private static long DEFAULT_CONNPROVDEFAULTCLEANUPDELAY=60000;
	
	//external variables
	private long redirectionRetrySleep = -1;
	private long defaultConnProvInitTOut = -1;
	private long connProvDefaultCreationTOut = -1;	
	private long connProvDefaultVerificationTOut = -1;	
	private long connProvDefaultCleanDestructionTOut = -1;	
	private long connProvDefaultForcedDestructionTOut = -1;	
	private long connProvDefaultCleanupDelay = -1;
		
	//getters/setters
	/**
	 * Returns retry sleep time in case of redirection error
	 * @return retry sleep time in case of redirection error
	 */
	public long getRedirectionRetrySleep() 
	{
		return ((redirectionRetrySleep < 0) ?
				DEFAULT_REDIRECTIONRETRYSLEEP:redirectionRetrySleep);		
	}
	
	/**
	 * Sets retry sleep time in case of redirection error
	 * @param newRedirectionRetrySleep the new time to set
	 * @throws Exception
	 */
	public void setRedirectionRetrySleep(long newRedirectionRetrySleep) 
		throws Exception {
		redirectionRetrySleep = newRedirectionRetrySleep;	
	}

	/**
	 * Gets default connection provider initialization timeout
	 * @return connection provider initialization timeout
	 */
	public long getConnProvDefaultInitTOut() 
	{			
		return((defaultConnProvInitTOut < 0) ? DEFAULT_CONNPROVDEFAULTINITTOUT : defaultConnProvInitTOut);
	}
	
	/**
	 * Sets connection provider initialization timeout
	 * @param newConnProvInitTOut the new time
	 */
	public void setConnProvDefaultInitTOut(long newConnProvInitTOut) 
		throws Exception 
	{
		defaultConnProvInitTOut = newConnProvInitTOut;				
	}

	/**
	 * Gets connection provider default connection creation
	 * @return connection provider default connection creation in milliseconds
	 */
	public long getConnProvDefaultCreationTOut() 
	{				
		return ((connProvDefaultCreationTOut < 0) ?
				DEFAULT_CONNPROVDEFAULTCREATIONTOUT : connProvDefaultCreationTOut);
	}
		
	/**
	 * Sets connection provider default connection creation
	 * @param newConnProvDefaultCreationTOut default connection creation
	 */
	public void setConnProvDefaultCreationTOut(long newConnProvDefaultCreationTOut) 
		throws Exception 
	{
		connProvDefaultCreationTOut = newConnProvDefaultCreationTOut;						
	}	

	/**
	 * Gets connection provider default connection verification timeout
	 * @return connection provider default connection verification timeout in 
	 * milliseconds
	 */
	public long getConnProvDefaultVerificationTOut() 
	{		
		return (( connProvDefaultVerificationTOut < 0) ?
				DEFAULT_CONNPROVDEFAULTVERIFICATIONTOUT : connProvDefaultVerificationTOut);
	}	
		
	/**
	 * Sets connection provider default connection verification timeout
	 * @param newDefaultverificationTOut new timeout for connection verification
	 * @throws Exception
	 */
	public void setConnProvDefaultVerificationTOut(long newDefaultverificationTOut) 
		throws Exception 
	{
		connProvDefaultVerificationTOut = newDefaultverificationTOut;							
	}

	/**
	 * Gets connection provider default connection clean destroy timeout
	 * timeout  
	 * @return connection provider default connection clean destroy timeout
	 */
	public long getConnProvDefaultCleanDestructionTOut() 
	{	
		return (( connProvDefaultCleanDestructionTOut < 0) ?
				DEFAULT_CONNPROVDEFAULTCLEANDESTRUCTIONTOUT : connProvDefaultCleanDestructionTOut);		
	}

	/**
	 * Sets connection provider default connection clean destroy timeout
	 * @param newDefaultCleanDestructionTOut new destroy timeout 
	 * @throws Exception
	 */
	public void setConnProvDefaultCleanDestructionTOut(
		long newDefaultCleanDestructionTOut) throws Exception 
	{
		connProvDefaultCleanDestructionTOut = newDefaultCleanDestructionTOut;						
	}

	/**
	 * Gets connection provider default connection forced destruction timeout  
	 *  
	 * @return connection provider default connection forced destruction 
	 * timeout  
	 */
	public long getConnProvDefaultForcedDestructionTOut() 
	{	
		return (( connProvDefaultForcedDestructionTOut < 0) ?
				DEFAULT_CONNPROVDEFAULTFORCEDDESTRUCTIONTOUT : connProvDefaultForcedDestructionTOut);		
	}

	/**
	 * Sets connection provider default connection forced destruction timeout
	 * @param newDefaultForcedDestructionTOut
	 */
	public void setConnProvDefaultForcedDestructionTOut(
		long newDefaultForcedDestructionTOut) throws Exception 
	{
		connProvDefaultForcedDestructionTOut = newDefaultForcedDestructionTOut;				
	}

	/**
	 * Gets connection provider cleanup delay timeout
	 * @return connection provider cleanup delay timeout
	 */
	public long getConnProvDefaultCleanupDelay() 
	{	
		return ((connProvDefaultCleanupDelay < 0 ) ?
				DEFAULT_CONNPROVDEFAULTCLEANUPDELAY : connProvDefaultCleanupDelay);		
	}

	
	/**
	 * Sets connection provider cleanup delay timeout
	 *
	 * @param newDefaultCleanupDelay connection provider cleanup delay timeout
	 */
	public void setConnProvDefaultCleanupDelay(long newDefaultCleanupDelay) 
		throws Exception
	{
		connProvDefaultCleanupDelay = newDefaultCleanupDelay;						
	}	
}
