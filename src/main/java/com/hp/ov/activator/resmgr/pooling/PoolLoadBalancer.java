package com.hp.ov.activator.resmgr.pooling;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.util.AttributeTable;

/** Interface to get a pool name to process a connection */
public interface PoolLoadBalancer {
  /**
   * Initializes, first instruction of each new instance.
   * @param logger the logger to use.
   * @param poolBaseName the base pool name.
   * @param poolBaseAttributes the base pool attributes.
   */
  public void init(SimpleLogger logger, String poolBaseName, AttributeTable poolBaseAttributes)
    throws PoolingException;

  /**
   * @param poolBaseConfiguration the base descriptor, initialized via the original PAR's descriptor,
   * might be managed specifically, e.g. for server-listening (helps to route to the most appropriate
   * server).
   * @return a complete pool name (with the <code>pool_xxx</code> prefix) to be used
   * (may be different from the {@link PoolConfigurationDescriptor#getName()} if the deployed
   * configuration strategy is to use one <em>base</em> per instance per host, still respecting
   * many distributed pool activities, i.e. several pools, for the same host).
   */
  public String substitute(PoolConfigurationDescriptor poolBaseConfiguration)
    throws PoolingException;

  /**
   * Distribute pool commands belonging to the same server among the distributed instances.
   * @param poolBaseConfiguration the base descriptor, initialized via the original PAR's descriptor,
   * might be managed specifically, e.g. for server-listening (helps to route to the most appropriate
   * server).
   * @return a pool name to be used for pool <em>management</em>. If no specific <em>pool task</em>
   * distribution is required or has failed, a best match algorithm is still to be used in order to
   * favour the instance already running a pool, having the default name in case a new pool shall
   * be created. If there is no instance running, there should at least be one <code>pool_XXX</code>
   * instance name.
   */
  public String distribute(PoolConfigurationDescriptor poolBaseConfiguration)
    throws PoolingException;
}
