/*
 * Declares paired string getters and setters for a properties file, deploy and config directories,
 * and SSH login settings; under the standard MBean naming pattern, each pair forms one readable
 * and writable attribute.
 */
package com.hp.ov.activator.resmgr.kernel;

public interface RMServerMBean  {    
        /**
         * Interface methods are implicitly public, so this setter is as visible as the others.
         */
        void setPropertiesFile( String propertiesFile );
        public String getPropertiesFile();
        public void setJbossDeployDirectory( String jbossConfig );
        public String getJbossDeployDirectory();
        public void setActivatorDirConfig( String jbossConfig );
        public String getActivatorDirConfig();
        public void setActivatorDirVar( String config ) ;
        public String getActivatorDirVar();
        public void setActivatorSSHUsername( String username );
        public String getActivatorSSHUsername();
        public void setActivatorSSHIdentity( String identity ) ;
        public String getActivatorSSHIdentity();
}
