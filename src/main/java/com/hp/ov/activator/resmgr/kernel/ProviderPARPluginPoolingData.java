/*
 * Resolves, for a PAR plugin and pool name, the class loader, global context and connection
 * factory that the pooling engine needs. It looks up the plugin id by name in the "GLOBAL" scope
 * and fetches the services declared for that plugin. The first service's namespace and name are
 * then used to ask the deployment adapter for global plugin data. The cached plugin object is read
 * for its connection factory and handed back to the adapter before the result is built. Failed
 * lookups become PoolingException with an unknown reason, while a missing plugin or a plugin
 * without services raises PoolInvalidConfigurationException.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.deployment.repository.DeploymentException;
import com.hp.ov.activator.deployment.repository.ServiceActivationBean;
import com.hp.ov.activator.deployment.repository.ServiceDescriptor;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgr.par.PluginException;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Service used by the pooling engine to get information about a given plugin
 * 
 *
 */
public class ProviderPARPluginPoolingData implements PoolManager.PARPluginPoolingDataProvider {	
	/**
	 * deploymentAdapter
	 */
	private DeploymentAdapter deploymentAdapter;
	
	/**
	 * Public constructor
	 * 
	 * @param deploymentAdapter The adapter to use to interact with the deployment engine
	 */
	public ProviderPARPluginPoolingData(DeploymentAdapter deploymentAdapter) {
		// A null adapter is rejected here, so getPluginPoolingData can use the field without
		// checking it.
		if (deploymentAdapter == null) {
			throw new NullPointerException("deploymentAdapter");
		}
		this.deploymentAdapter = deploymentAdapter;
	}	
	
	/* (non-Javadoc)
	 * @see com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager.PARPluginPoolingDataProvider#getPluginPoolingData(java.lang.String, java.lang.String)
	 */
	@Override
	public PoolManager.PARPluginPoolingData getPluginPoolingData(String parName, String poolName) throws PoolingException  {
		// The combined id is passed as the second argument to getGlobalPARPluginData below.
		String id = PoolConfigurationBean.getID(parName, poolName);
		
		ServiceDescriptor[] services;		
		int pluginID;
		ServiceActivationBean serviceActivationBean = new ServiceActivationBean();
		try {
			// A return of -1 means no plugin has this name, and that case is checked next.
			pluginID = serviceActivationBean.fetchPluginIdByName(parName, "GLOBAL");
		} catch (RemoteException e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		}

		if (pluginID == -1) {
			// The message argument joins both names, so parName "p1" with poolName "main" reads
			// "p1.main".
			throw new PoolInvalidConfigurationException(MessageFormat.format(MsgHandler.getString("526", "The plugin {0} does not exist"), parName+"."+poolName));
		}

		try {
			services = serviceActivationBean.fetchServicesByPluginID(pluginID);
		} catch (RemoteException e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		}

		// A plugin with no services leaves nothing to name the plugin instance by, so it is
		// treated as a configuration error.
		if(services.length == 0) {
			throw new PoolInvalidConfigurationException(MessageFormat.format(MsgHandler.getString("527", "The plugin {0} does declares any atomic service"), parName+"."+poolName));
		}
		
		
		DeploymentAdapter.PARPluginData globalPluginData = null;
		try {
			// Only the first service is used, so if services holds A.x then B.y, the lookup name
			// is "A.x".
			globalPluginData = deploymentAdapter.getGlobalPARPluginData(services[0].namespace+"."+services[0].name, id, null);
			
		} catch (SQLException e) {
			// Each checked failure of the lookup is wrapped the same way and keeps its cause.
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		} catch (RMConnectivityException e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		} catch (DeploymentException e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		} catch (IOException e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		} catch (ClassNotFoundException e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		} catch (InstantiationException e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		} catch (IllegalAccessException e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		} catch (PluginException e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
		}
		//get connection factory
		String connectionFactory = ((PARPlugin)globalPluginData.cachedPlugin.getObject()).getConnectionFactory();
		// put the plugin back, we are done with it
		deploymentAdapter.putCachedObject(globalPluginData.cachedPlugin);

		// The factory name was read from the plugin before the plugin was returned to the
		// adapter's cache, and the class loader and context come from the same lookup.
		return new PoolManager.PARPluginPoolingData(globalPluginData.PARClassLoader, globalPluginData.globalPARContext, connectionFactory);
	}
}
