/*
 * Starts the resource manager service and keeps its process-wide state in static fields. start()
 * first reads the configuration file, which also loads the database module and builds the main
 * logger. It then optionally creates a script deployer and per-plugin loggers, builds a deployment
 * adapter, a pool manager and the ResMgr core, exports that core over RMI on the configured port,
 * and registers this object and ResMgr as platform MBeans. The static accessors and
 * loadResMgrDBPool read fields that start() fills, so the logger and database accessors give null
 * until start() has run. stop() closes every RMI server socket the custom socket factory recorded,
 * and main chooses the properties file from a single argument.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.deployment.adapter.DeploymentAdapter;
import com.hp.ov.activator.log.HPIALogger;
import com.hp.ov.activator.log.LogQueueEntry;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.db.DatabaseModule;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolLoadBalancerImpl;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.ResMgrLoggerSimpleLogger;
import com.hp.ov.activator.resmgr.pooling.PoolLoadBalancer;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManagerImpl;
import com.hp.ov.activator.resmgr.tools.RMPrintStream;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.ActivatorUtils;
import com.hp.ov.activator.util.ActivatorVersion;
import com.hp.ov.activator.util.AttributeTable;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMISocketFactory;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.management.ObjectName;

/**
 * This is the HP Service Activator Resource Manager service
 * <p>
 * Responsabilities:<br>
 * Initialises the Resource Manager database (@see DatabaseModule)<br>
 * Loads and Initialises the configuration (@see RMConfiguration)<br>
 * Starts the resource manager core (@see ResMgr)<br>
 * <p>
 * 
 * @see DatabaseModule
 * @see RMConfiguration
 * @see ResMgr
 */


public  class RMServer    implements RMServerMBean{
        //Reference to the RMI implementation
	private  HPIAResourceManagerImpl hpiaRM = null;
	
	/**
         * String containing the version of the current build for Resource Manager
         */
        public static String VERSION ;

        /**
         * Default properties file
         */
        public static final String PROPERTIES_FILE = "resmgr.xml";

        /**
         * Set to true only as the last step of start(), so a start() that throws part way leaves
         * it false and this guard does not block a later call.
         */
        private static boolean isServiceStarted = false;

        /**
         *    The system logger
         * @see Logger
         */
        static Logger log;

        /**
         * Location of resource manager log file 
         */
        static String logfile;

        /**
         * Resource Manager Database Thread.
         */
        static DatabaseModule resmgr_db;

        
        /**
         * Location of resource manager properties file
         */

        static String propertiesFile;

        /**
         * 
         * Resource Manager configuration.
         */
        static RMConfiguration rmConfig;
        
        /**
         * Variable which will contain the logger instance for each plugin
         */
        static HashMap<String, Logger> pluginLoggerInstance;
        
        
        /**
         * Filled by loadResMgrDBPool from the configuration when the database module is created;
         * dbParams holds the same map that is passed to the module's init.
         */
        protected static String dbClassName;
        protected static HashMap dbParams = null;
        
        /** The sockets that the RMI runtime listens on */
        private static final List<ServerSocket> serverSockets = new Vector<ServerSocket>();

        /**
         * One queue per server, handed to ResMgr and, only when indexed logging is enabled for
         * them, to the main logger and to each plugin logger; otherwise those loggers get null
         * instead.
         */
        private LinkedBlockingQueue<LogQueueEntry> queue = new LinkedBlockingQueue<LogQueueEntry>();

        
        /**
         * Writes the static field, so constructing another RMServer resets the file name for every
         * user of getConfFile; main overwrites it right after construction.
         */
        public RMServer(){
            propertiesFile = PROPERTIES_FILE;
        }
        
        /**
         * Create method of the service
         */
	protected void create() throws Exception {	}

        /**
         * Destroy method of the service
         */
	protected void destroy() throws Exception {	}

	/**
	 * Service start method.
	 * <p>
	 * This is where the resource manager is started
	 * 
	 * @exception Exception
	 * @see ResMgr Main Resource Manager module.
	 */
	protected void start() throws Exception {
		
		// The flag is static, so the check also refuses a second RMServer instance in the same
		// JVM; VERSION in the message is the value stored by the earlier start.
		if(isServiceStarted == true) {
                    throw new Exception(MessageFormat.format(MsgHandler.getString("550", "Error, cannot start HP Service Activator Resource Manager {0}, the service has already started"), VERSION ));
                }
                
                VERSION = ActivatorVersion.getVersion();
                
                // The wrapper is created with a null type and given the "output" type only at the
                // end of a successful start; the error stream gets its "error" type at once.
                RMPrintStream out = new RMPrintStream(System.out, null);
                System.setOut(out);
		
                System.setErr(new RMPrintStream(System.err, MsgHandler.getString("159","error")));
		
            
                _log("=============================================");
                _log("HP Service Activator Resource Manager " + VERSION);
                _log("=============================================");
                		
		// Show some information about the resource manager VM
                _log(MessageFormat.format(MsgHandler.getString("160", "Maximum size of the memory allocation pool - {0}"), ActivatorUtils.getRuntimeMaxMemory()));
                _log(MessageFormat.format(MsgHandler.getString("161", "Running with language - ''{0} - {1}'' and country ''{2} - {3}''"), Locale.getDefault().getDisplayLanguage(), Locale.getDefault().getLanguage(), Locale.getDefault().getDisplayCountry(), Locale.getDefault().getCountry()));
                _log("Host - " + ActivatorUtils.getHostName());

                _log("=============================================");
                _log(MessageFormat.format(MsgHandler.getString("162", "Using configuration file: {0}"), propertiesFile));
		_log(MsgHandler.getString("163", "reading properties file..."));

                // Load up configuration
                
		try	{            
                        // This must come before any use of log or rmConfig, because both are null
                        // until it returns; its catch reports through _log and not through log for
                        // that reason.
                        _getConfigurationAndLogger(propertiesFile);
		} catch( Exception e ) {
                    e.printStackTrace();
                    String message = MessageFormat.format(MsgHandler.getString("164", "Error starting up resource manager: {0}"), e);
                    _log(message);
                    throw new Exception(message);
                }
                
                // Now that we know where the log is, let's start the resource manager logging...
                log.enqueueAll( 2, 0, "RMServer",1,null, MsgHandler.getString("165", "starting resource manager") );
                
                // Load up the script deployer
                ScriptDeployerFactory deployerFactory = null;	
		
		try {
			_log(MsgHandler.getString("166", "starting deployer..."));
			// Returns null when remote deployment is disabled, and that null is passed on
			// unchanged to DeploymentAdapter and ResMgr.
			deployerFactory = _startDeployer ( log,
                                                           rmConfig.getDeployer(),
                                                           rmConfig.getDeployerParams(),
                                                           rmConfig.isEnableRemoteDeployment());		
		} catch(Exception e) {
			e.printStackTrace();
                        String message = MessageFormat.format(MsgHandler.getString("167", "error starting deployer: {0}"), e);
                        log.enqueueAll( 0, 0, "RMServer",1,null, message );
                        throw new Exception(message);
		}
		
		// When plugin logging is not configured, pluginLoggerInstance keeps its current value
		// (null unless setPluginLoggerInstance was called) and that value goes to the
		// DeploymentAdapter.
		if(RMConfiguration.getPluginLogConfigured()) {
			// Create logger instances for plugins
		    createLoggerInstances();
		}
                //Create the deployment adapter.
                //The deployment adapter is used by the resmgr to deploy plugin files, e.g. scripts, templates
		
                DeploymentAdapter deploymentAdapter = null;
                
		try {
			// The adapter is rooted at the configured var directory; on failure the log is flushed
			// before rethrowing so the entries queued so far are written out.
			deploymentAdapter = new DeploymentAdapter (new File(rmConfig.getVarDirectory()), log,
                                                                   rmConfig.isEnableRemoteDeployment(),
                                                                   rmConfig.isEnableVersioning(),
                                                                   deployerFactory,
                                                                   pluginLoggerInstance);
	    }
		catch(Exception e)
		{
			e.printStackTrace();
                        String message = MessageFormat.format(MsgHandler.getString("168", "Exception caught creating new DeploymentAdapter: {0}"), e.toString());
			_log(message);
			log.flush();
			throw new Exception(message);
		}
	
		//Determine the name of this host
		
		
                String nodeName = ActivatorUtils.getHostName();
               
		// Pool load balancing and pool management
		PoolLoadBalancer loadBalancer = new PoolLoadBalancerImpl();
		// The balancer is told the name of this host, which is the same node name later given to
		// the PoolManager.
		loadBalancer.init(new ResMgrLoggerSimpleLogger(log), nodeName, null);
                
                // PoolManager gets its database connections only through this provider, which
                // borrows system connections from DBUtils and hands them back with
                // releaseSystemDBConnection.
                PoolManager.DBProvider dbProvider = new PoolManager.DBProvider() {

                    @Override
                    public Connection borrow() throws RMConnectivityException {
                        return DBUtils.getSystemDBConnection(false);
                    }

                    @Override
                    public void release(Connection con) {
                        DBUtils.releaseSystemDBConnection(con);
                    }
                };
                
		ResMgr resMgr = new ResMgr(log, 
				deploymentAdapter, 
				deployerFactory,
				new PoolManager(new ResMgrLoggerSimpleLogger(log), 
						        dbProvider, 
						        loadBalancer, 
						        nodeName, 
						        new ProviderPARPluginPoolingData(deploymentAdapter), 
						        rmConfig.getPMConfiguration()),
			        		rmConfig);
                // The queue must be attached before RMI export, since remote calls may reach
                // ResMgr as soon as the name is bound.
                resMgr.setQueue(queue);
                resMgr.addGracefulShutdownHook(); 
                // Static setting read by Recover; it is copied from the configuration on each
                // start.
                Recover.saveOldTrans = rmConfig.isSaveOldTransactions();
		log.enqueue( 3, 0, "RMServer", 1, null, "connecting to port " + rmConfig.getPort() );
		
		//RMI Implementation
		try {
                        // Installed before the registry is created so that every server socket the
                        // RMI runtime opens afterwards, for the registry and for exported objects,
                        // is added to serverSockets for stop(). The JVM accepts this factory only
                        // once; a second attempt throws a SocketException, which none of the
                        // catches below handle, so it leaves start() unchanged.
                        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
                            public Socket createSocket(String host, int port) throws IOException {
                                return new Socket(host, port);
                            }
                            public ServerSocket createServerSocket(int port) throws IOException {
                                ServerSocket socket = new ServerSocket(port);
                                serverSockets.add(socket);
                                return socket;
                            }
                        });
                        // The registry runs inside this JVM. For a port of 1099 the object is
                        // bound as "//:1099/HPIAResourceManager", where the empty host part refers
                        // to the local host.
                        LocateRegistry.createRegistry(rmConfig.getPort());
			hpiaRM = new HPIAResourceManagerImpl(resMgr);
                        // The URL has no host part: //:port
                        Naming.bind("//:"+rmConfig.getPort()+"/HPIAResourceManager",hpiaRM);
		}

                catch (RemoteException re) {
                    // Each RMI failure is printed to standard output, logged at level 0 and
                    // flushed, and then rethrown as a plain Exception that carries only the
                    // message text.
                    String message = MessageFormat.format(MsgHandler.getString("169", "RemoteException caught: {0}"), re.toString());
                    System.out.println(message);
			log.enqueue(0,0,"RMServer",-1,null, message);
			log.flush();
			throw new Exception(message);
		}
		catch (AlreadyBoundException e){
                    String message = MessageFormat.format(MsgHandler.getString("170", "A process is already bound to port {0}"), Integer.toString(rmConfig.getPort()));
                    System.out.println(message);
	            log.enqueue(0,0,"RMServer",-1,null, message);
	            log.flush(); 
	            throw new Exception(message);
		}
		
		catch (MalformedURLException e){
                    String message = MessageFormat.format(MsgHandler.getString("171", "MalformedURLException caught: {0}"), e.toString());
                    System.out.println(message);
	            log.enqueue(0,0,"RMServer",-1,null, message);
	            log.flush(); 
	            throw new Exception(message);
		}
		
		log.enqueueAll( 2, 0, "RMServer",1,null, MessageFormat.format(MsgHandler.getString("172", "Successfully started RMI interface to Resource Manager on port {0}. Waiting for invocations"), Integer.toString(rmConfig.getPort())) );
		
		_log(MsgHandler.getString("173", "Ready.  Check log file for details."));
		
		// The handle is published before MBean registration; if registerMBean throws, for example
		// because the name is already registered, start() fails and isServiceStarted stays false.
		ResMgrHandle.setResMgrHandle(resMgr);
		// as the JBoss service descriptor did, register the service and the resource manager as MBeans
		ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName("hpsa:service=RMServer"));
		ManagementFactory.getPlatformMBeanServer().registerMBean(resMgr, new ObjectName("hpsa:service=ResMgr"));
		
		// From this point the lines sent to standard output through the wrapper carry the "output"
		// type.
		out.setType(MsgHandler.getString("174","output"));
		isServiceStarted = true;
	}

        // Load up resource manager configuration file
	private void _getConfigurationAndLogger(String configFile) throws Exception
	{
		// The configuration must be loaded first, because every step below reads rmConfig,
		// including loadResMgrDBPool.
		rmConfig = RMConfiguration.getConfiguration( new File( configFile ) );
		
		// These system properties are set before the database module and the logger are created,
		// so code run during and after startup can read them.
		System.setProperty("hpia.cache_expiration", rmConfig.getCacheExpiration());
		
		System.setProperty("hpia.plugin_monitor_poll_interval", rmConfig.getPluginMonitorPollInterval());
		//Load up database system
		loadResMgrDBPool();
		
                // Loaded by class name through its no-argument constructor, so the configured
                // class must implement Logger; the same class is used for the plugin loggers.
                log =  (Logger)  Class.forName(rmConfig.getLogClassName() ).newInstance();
		
		// Now that we know where the log is, let's start the resource manager logging...
		_log(MsgHandler.getString("175", "starting logger..."));
		
		log.setDirectory( new File(rmConfig.getLogDirectory()) );
		log.setLevel( rmConfig.getLogLevel());
		log.setModule( "resmgr" );
		log.setMaxEntries( rmConfig.getLogMaxEntries() );
		// getLocalHost can throw UnknownHostException, which reaches start() and is reported there
		// as a startup error.
		log.setMachine( InetAddress.getLocalHost() );
		log.setMaxFiles( rmConfig.getLogMaxFiles());
		if (rmConfig.getLogDateTimeFormat() != null) {
			// Only HPIALogger accepts a date-time format; with any other logger class the
			// configured format is silently ignored.
			if (log instanceof HPIALogger) {
				HPIALogger hpialog = (HPIALogger) log;
				hpialog.setDateTimeFormat(rmConfig.getLogDateTimeFormat());
			}
		}
		// Set the queue in logger only if indexed logging is enabled.
                log.setQueue(rmConfig.isLogIndexed()? queue : null);
		// Started only after all settings are applied, so the logger begins with its final
		// directory, level and queue.
		log.start();

	}
	
	/**
	 * Builds a new map on every call, replacing any map set earlier through
	 * setPluginLoggerInstance, with one started logger for each plugin name in the plugin logging
	 * configuration. Example: plugins "a" and "b" give two loggers keyed "a" and "b", each with
	 * its own directory, level, size and namespace.
	 */
	private void createLoggerInstances() throws Exception {
		System.out.println(MsgHandler.getString("482", "Creating Plugin Specific Log instances"));
		pluginLoggerInstance = new HashMap<String, Logger> ();
		HashMap pluginMap = RMConfiguration.getPluginLogger();
		Set keySet = pluginMap.keySet();
		for(String pluginName : (Set<String>)keySet) {
			
	        PluginLoggerBean pluginLoggerBean = (PluginLoggerBean)pluginMap.get(pluginName);
	        // Each plugin gets its own logger instance
	        Logger logger = (Logger)  Class.forName(rmConfig.getLogClassName() ).newInstance();
	        logger.setDirectory( new File(pluginLoggerBean.getDirectory()) );
			logger.setLevel( pluginLoggerBean.getDebugLevel());
	        logger.setMaxEntries(pluginLoggerBean.getLogSize()); 
	        logger.setMachine(InetAddress.getLocalHost());
	        logger.setPluginName(pluginName);
	        logger.setNameSpace(pluginLoggerBean.getNameSpace());
	        logger.setMaxFiles(pluginLoggerBean.getLogMaxFiles());
	        
			if (pluginLoggerBean.getLogDateTimeFormat() != null) {
				if (logger instanceof HPIALogger) {
					HPIALogger hpialog = (HPIALogger) logger;
					hpialog.setDateTimeFormat(pluginLoggerBean.getLogDateTimeFormat());
				}
			}
			// Set the queue in logger only if indexed logging is enabled.
	        logger.setQueue(pluginLoggerBean.isLogIndexed()? queue : null);
	        logger.start();
	        // Added after start(), so the map holds only started loggers; if a later plugin
	        // throws, the loggers already created stay started and start() fails.
	        pluginLoggerInstance.put(pluginName, logger);
		}
	}
        
        // Load up database system
	protected static void loadResMgrDBPool() throws Exception {
		
		// Runs before the main logger exists, so a failure in the database class or in init is
		// reported only through start()'s catch and standard output.
		dbClassName = rmConfig.getDatabaseClassName();
		resmgr_db =   (DatabaseModule) Class.forName(rmConfig.getDatabaseClassName() ).newInstance();
		dbParams = rmConfig.getDatabaseParams();
		
		resmgr_db.init(rmConfig.getDatabaseParams()); 
	}

	// Load and initialise the script deployer
        private ScriptDeployerFactory _startDeployer(Logger logger, String className, HashMap deployerParams, boolean enableRemoteDeployment) throws Exception
	{
		// The choice pattern maps 1 to "enabled" and 0 to "disabled", so the boolean is first
		// turned into an Integer.
		logger.enqueueAll(2, 0, "RMServer", 1, null,
								MessageFormat.format(MsgHandler.getString("176", "Remote script and file deployment is {0, choice, 0#disabled| 1#enabled}"), 
										                                            new Object[] {enableRemoteDeployment?new Integer(1):new Integer(0)}));

		// When remote deployment is off, className and deployerParams are not used at all and no
		// factory is created.
		if(enableRemoteDeployment)
		{
			logger.enqueue(3, 0, "RMServer", 1, null, MsgHandler.getString("177", "starting deployer factory"));
			ScriptDeployerFactory deployerFactory =   (ScriptDeployerFactory) Class.forName(className).newInstance();
			deployerFactory.init(new AttributeTable(deployerParams));
			return deployerFactory;
		}
		return null;
	}

	//Logging function 
	static void _log(String msg)
	{
		// Once start() has begun, System.out is the RMPrintStream wrapper, so these lines go
		// through it.
		System.out.println(msg);
	}
	
	//accessor  functions 
	public static Logger getLogger()
	{
		return log;
	}
	
	public static DatabaseModule getDBThread()
	{
		return resmgr_db;
	}

	public static String getConfFile()
	{
		return propertiesFile;	
	}

        /** Stops listening for RMI calls */
        public static void stop() {
            // Closes each socket the factory recorded and ignores close errors; the sockets stay
            // in the list, so calling stop() again only closes them once more.
            for (ServerSocket socket : serverSockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
	}
        
        public String getPropertiesFile() {
            return propertiesFile;
        }

        /**
         * Updates the static field; this has an effect only if called before start(), which reads
         * the file name once.
         */
        public void setPropertiesFile( String propertiesFile ) {
            RMServer.propertiesFile = propertiesFile;
        }

        public void setJbossDeployDirectory(String jbossDeployDirectory) {
            // A null value is ignored, so the existing system property is kept.
            if( jbossDeployDirectory != null ) {
                System.setProperty("jboss.server.default.deploy", jbossDeployDirectory);
            }
        }

        public String getJbossDeployDirectory() {
            return System.getProperty("jboss.server.default.deploy");
        }

        public void setActivatorDirConfig(String config) {
            if( config != null ) {
                System.setProperty("activator.dir.config", config );
            }
        }
        
        public void setActivatorDirVar(String var) {
            if( var != null ) {
                System.setProperty("activator.dir.var", var );
            }
        }
        
        public String getActivatorDirVar() {
            return System.getProperty("activator.dir.var");
        }
        
        public String getActivatorDirConfig() {
            return System.getProperty("activator.dir.config");
        }

        /**
         * Writes activator.dir.config, the same property as setActivatorDirConfig, so whichever of
         * the two setters is called last decides the value, and getJbossDeployDir reads it back.
         */
        public void setJbossDeployDir( String jbossConfig ) {
            if( jbossConfig != null ) {
                System.setProperty("activator.dir.config",  jbossConfig);
            }
        }
        
        public String getJbossDeployDir() {
            return System.getProperty("activator.dir.config");
        }

        public void setActivatorSSHUsername(String username) {
            if( username != null ) {
                System.setProperty("activator.ssh.username", username);
            }
        }
        
        public String getActivatorSSHUsername() {
            return System.getProperty("activator.ssh.username");
        }
        
        public void setActivatorSSHIdentity(String identity) {
            if( identity != null ) {
                System.setProperty("activator.ssh.identity", identity);
            }
        }
        
        public String getActivatorSSHIdentity() {
            return System.getProperty("activator.ssh.identity");
        }
        
        public static void main(String args[])
	{
            final RMServer server = new RMServer();

            // Exactly one argument selects the properties file; with none or with several
            // arguments the default resmgr.xml is used and the arguments are ignored.
            if( args.length == 1 ) {
                propertiesFile = args[0];
            } else {
                propertiesFile = PROPERTIES_FILE;
            }     

            try {
                // A startup failure is printed and main returns without rethrowing.
                server.start();
            } catch( Exception e ) {
                _log(MsgHandler.getString("178", "Error starting Resource Manager!  Check log files for details."));
                e.printStackTrace();
                _log(MessageFormat.format(MsgHandler.getString("179", "Error:: - {0}"), e));
            }

	}

	/**
	 * Returns the map itself, which is null when plugin logging was not configured and the setter
	 * was never called.
	 */
	public static HashMap<String, Logger> getPluginLoggerInstance() {
		return pluginLoggerInstance;
	}

	
	/**
	 * A map set here is replaced if start() later builds plugin loggers through
	 * createLoggerInstances.
	 */
	public static void setPluginLoggerInstance(HashMap<String, Logger> pluginLoggerInstance) {
		RMServer.pluginLoggerInstance = pluginLoggerInstance;
	}

}
