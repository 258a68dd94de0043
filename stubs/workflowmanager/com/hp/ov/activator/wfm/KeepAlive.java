package com.hp.ov.activator.wfm;

import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;
import com.hp.ov.activator.resmgr.utils.ResMgrUtils;
import com.hp.ov.activator.util.DBAccessFileReader;
import com.hp.ov.activator.util.DSDetails;

import java.io.File;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Stand-in for the workflow manager's keep-alive: one keep-alive call of RMKeepAlive per command,
 * made by RMI, and this node's row in CLUSTERNODELIST kept as the workflow manager kept it.
 * The database is the datasource java:/hpsa/jdbc/resmgrDB under JBOSS_HOME, with the user and
 * password of dbAccess.cfg under activator.dir.config.
 */
public class KeepAlive {
    private static final String USAGE = "Usage: KeepAlive [-host h] [-port p] nodeUp <node> | nodeDown <node> | suspend [-operator]"
        + " | resume [-operator] | takeover <node> | discard | check | isSuspended | wait";

    public static void main(String[] args) throws Exception {
        String host = "localhost";
        String port = "9223";
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
            if (args[i].equals("-host")) {
                host = args[i + 1];
            } else if (args[i].equals("-port")) {
                port = args[i + 1];
            }
        }
        if (i >= args.length) {
            System.out.println(USAGE);
            System.exit(1);
        }
        String command = args[i];
        String arg = i + 1 < args.length ? args[i + 1] : null;
        boolean operator = "-operator".equals(arg);
        HPIAResourceManager rm = (HPIAResourceManager) Naming.lookup("//" + host + ":" + port + "/HPIAResourceManager");
        String self = ResMgrUtils.getHostName();
        Object result = "done";
        switch (command) {
            case "nodeUp": rm.nodeUp(arg); break;
            case "nodeDown":
                rm.nodeDown(arg);
                if (self.equals(arg)) {
                    setNode(self, 0, 0);
                }
                break;
            case "suspend":
                setNode(self, 1, 1);
                rm.suspend(operator);
                break;
            case "resume":
                setNode(self, 1, 0);
                rm.resume(!operator, operator);
                break;
            case "takeover": rm.takeover(arg); break;
            case "discard": rm.discard(); break;
            case "check": result = rm.checkDBConnection(); break;
            case "isSuspended": result = rm.isSuspended(); break;
            case "wait": rm.waitTillAllThreadsAreCompleted(); break;
            default:
                System.out.println(USAGE);
                System.exit(1);
        }
        System.out.println(result);
    }

    /** Keeps a node's row of CLUSTERNODELIST. */
    static void setNode(String node, int online, int suspended) throws Exception {
        DSDetails ds = DBUtils.getDataSourceDetails("java:/hpsa/jdbc/resmgrDB");
        DBAccessFileReader credentials = DBAccessFileReader.getDBAccessCredentials(System.getProperty("activator.dir.config") + File.separator + "dbAccess.cfg");
        ds.username = credentials.getDbUsername();
        ds.password = credentials.getDbPassword();
        try (Connection con = DBUtils.getDBConnection(ds);
             PreparedStatement st = con.prepareStatement("INSERT INTO CLUSTERNODELIST (HOSTNAME, ONLINESTATE, SUSPENDSTATE) VALUES (?, ?, ?)"
                 + " ON CONFLICT (HOSTNAME) DO UPDATE SET ONLINESTATE = EXCLUDED.ONLINESTATE, SUSPENDSTATE = EXCLUDED.SUSPENDSTATE")) {
            st.setString(1, node);
            st.setInt(2, online);
            st.setInt(3, suspended);
            st.executeUpdate();
        }
    }
}
