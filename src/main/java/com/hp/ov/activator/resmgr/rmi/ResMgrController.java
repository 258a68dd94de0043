/*
 * A command-line client that looks up the resource manager's RMI stub on the local host and runs
 * one command: stop, status or stop_blocking. The port comes from resmgr.xml in the
 * activator.dir.config directory when that file exists, and is 9223 otherwise. stop_blocking calls
 * shutdown and then polls the stub every CHECK_PERIOD milliseconds until a ConnectException shows
 * that the server is gone.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.kernel.RMConfiguration;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.InetAddressUtil;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.text.MessageFormat;

public class ResMgrController {

    private static final String rmiHost = "localhost";
    private static final String rmiPort = "9223";
    private static final String rmiName = "HPIAResourceManager";
    private static final long CHECK_PERIOD = 500;

    private static final String STOP = "stop";
    private static final String STATUS = "status";
    private static final String STOP_BLOCKING = "stop_blocking";

    private static final String RESMGR_IS_ACTIVE = MsgHandler.getString("90", "Resource Manager is running, processing {0,number,integer} transaction(s).");
    private static final String RESMGR_IS_INACTIVE = MsgHandler.getString("91", "Resource Manager is running, processing 0 transaction(s).");
    private static final String SHUTDOWN_RESMGR = MsgHandler.getString("92", "Shutting down the Resource Manager.");
    private static final String RESMGR_STOPPED = MsgHandler.getString("93", "The Resource Manager is stopped.");
    private static final String RESMGR_UNREACHABLE = MsgHandler.getString("94", "Resource Manager is either not running or is unreachable.");


    public static void main(String[] args) {
        // Exactly one argument is required, and failBadArgs exits the JVM, so the code below
        // always has args[0].
        if (args.length != 1)
            failBadArgs();

        try {
            // Get the RMI port from config file ...
            File configFile = new File(System.getProperty("activator.dir.config") + File.separator + "resmgr.xml");
            String port = null;
            // When the file is missing, port stays null and the lookup URL falls back to rmiPort.
            if (configFile.exists())
                port = String.valueOf(RMConfiguration.getConfiguration(configFile).getPort());

            // With no config file, the URL ends in ":9223/HPIAResourceManager", with the host
            // passed through wrapInetAddress first.
            HPIAResourceManager resMgrStub = (HPIAResourceManager) Naming.lookup("//" + InetAddressUtil.wrapInetAddress(rmiHost) + ":" + ((port == null) ? rmiPort : port) + "/" + rmiName);

            // Commands are matched without regard to case, so "STOP" and "Stop" behave like
            // "stop".
            if (args[0].equalsIgnoreCase(STOP)) {
                System.out.println(SHUTDOWN_RESMGR);
                resMgrStub.shutdown();
            } else if (args[0].equalsIgnoreCase(STATUS)) {
                if (resMgrStub.isActive()) {
                    Integer count = resMgrStub.getOpenTransactionCount();
                    System.out.println(MessageFormat.format(RESMGR_IS_ACTIVE, new Object[] { count }));
                } else
                    System.out.println(RESMGR_IS_INACTIVE);
            } else if (args[0].equalsIgnoreCase(STOP_BLOCKING)) {
                System.out.println(SHUTDOWN_RESMGR);
                resMgrStub.shutdown();
                try {
                    // Polling while the server shuts down returns normally, and the loop sleeps
                    // 500 ms. Once the server has exited, the call throws ConnectException, which
                    // is the only normal way out of this loop.
                    while (true) {
                        resMgrStub.getOpenTransactionCount();
                        Thread.sleep(CHECK_PERIOD);
                    }
                } catch (ConnectException e) {
                    System.out.println(RESMGR_STOPPED);
                } catch (InterruptedException e) {
                }
            } else {
                failBadArgs();
            }
        } catch (ConnectException ce) {
            System.out.println(RESMGR_UNREACHABLE);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    private static void failBadArgs() {
        // Prints the usage text to stderr and exits with status -1, so callers rely on this method
        // never returning.
        System.err.println(MessageFormat.format(MsgHandler.getString("319", "Must specify an argument of {0} or {1}.\n"), new Object[] { STOP, STATUS }));
        System.exit(-1);
    }
}
