/*
 * Invokes a single atomic task on a remote resource manager, either its do side or its undo side,
 * without starting any transaction branch. main reads the optional -host and -port flags, a
 * required -do or -undo mode, the task name and at least one parameter. It then looks up the
 * manager over RMI, makes one executeDo or executeUndo call, and prints either the formatted
 * result or the caught exception.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.ActivationResultFormatter;
import com.hp.ov.activator.resmgr.AtomicServices;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.InetAddressUtil;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.MessageFormat;

public class TestAS_NO_TX {

     public static void main(String[] args) {

        String                  taskName;
        String                  host;
        String                  port;
        String                  bindingName = "HPIAResourceManager";
        HPIAResourceManager     rm;
        int                     ii;
        String[]                params;
        boolean                 doFlag;

        // The minimum is a mode, a task name and one parameter, as in -do Echo_doAsISay ok.
        if (args.length < 3) {
            usage();
            return;
        }

        try {
            ii = 0;
            host = "localhost";
            if (args[ii].equalsIgnoreCase("-host")) {
                ii++;
                host = args[ii];
                ii++;
            }

            port = "9223";
            if (args[ii].equalsIgnoreCase("-port")) {
                ii++;
                port = args[ii];
                ii++;
            }

            // The mode must come right after the optional host and port flags; any other word in
            // that position prints usage.
            if (args[ii].equalsIgnoreCase("-do")) {
                doFlag = true;
            } else if (args[ii].equalsIgnoreCase("-undo")) {
                doFlag = false;
            } else {
                usage();
                return;
            }

            // This skips past the mode word, so the task name is read from the next argument.
            ii++;
            taskName = args[ii];
            ii++;

            // Trace for -do Echo_doAsISay ok: ii is 2 here, so one argument remains and params
            // becomes [ok]; with nothing left after the task name, usage is printed instead.
            if (args.length-ii == 0) {
                usage();
                return;
            }
            params = new String[args.length-ii];
            for (int jj = 0; jj < params.length; ++jj) {
                params[jj] = args[jj+ii];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            usage();
            return;
        }

        rm = null;
        // lookup and get a reference to the resource manager
        try {
            // Uses the same binding name, default port and URL form as the transactional client;
            // each lookup failure is printed and ends main.
            rm = (HPIAResourceManager) Naming.lookup(
                "//" + InetAddressUtil.wrapInetAddress(host) + ":" + port + "/" + bindingName);
        }
        catch (NotBoundException nbe) {
            System.out.println(nbe.toString());
            return;
        }
        catch (MalformedURLException murle) {
            System.out.println(murle.toString());
            return;
        }
        catch (RemoteException re) {
            System.out.println(re.toString());
            return;
        }


        try {
            if (doFlag) {
                System.out.println(MessageFormat.format(MsgHandler.getString("99", "invoking DO_AND_CHECK for {0}"),
			                AtomicServices.AS2String(taskName, params)));
                // The do path returns a full ActivationResult, which ActivationResultFormatter
                // prints across several lines.
                ActivationResult taskResult = rm.executeDo(taskName, params);
                System.out.println(new ActivationResultFormatter(taskResult).convertToNewLinedString());
            } else {
                System.out.println(MessageFormat.format(MsgHandler.getString("100", "invoking UNDO_AND_CHECK for {0}"),
			                AtomicServices.AS2String(taskName, params)));
                // The undo path returns only an ExecutionDescriptor, so only that descriptor is
                // printed.
                ExecutionDescriptor ed = rm.executeUndo(taskName, params);
                System.out.println(ed.newLinedToString());
            }
        } catch (RemoteException re) {
            System.out.println(MessageFormat.format(MsgHandler.getString("325", "caught remote exception: {0}"), re.toString()));
            return;
        } catch (Exception e) {
            System.out.println(MessageFormat.format(MsgHandler.getString("326", "caught exception: {0}"), e.toString()));
            return;
        }
    }

    /**
     * Printed for every argument error, including an unknown mode or a missing parameter, before
     * main returns.
     */
    private static void usage() {
        System.out.println("");
        System.out.println(MsgHandler.getString("6", "usage: TestAtomicTask[.bat] [ -host <host> ] [ -port <port> ] { -do, -undo } [<namespace>.]<atomic_task_name> <param1> [<param2> ...] "));
        System.out.println("");
        System.out.println(MsgHandler.getString("82", "Set <host> to IP Address of the machine running the Resource Manager, Defaults to localhost"));
        System.out.println(MsgHandler.getString("548", "Set <port> to port used by Resource Manager, defaults to 9223"));
        System.out.println(MsgHandler.getString("84", "-do calls DO_AND_CHECK, -undo calls UNDO_AND_CHECK"));
        System.out.println(MsgHandler.getString("85", "Set <namespace> to your private plugin namespace or GLOBAL.  defaults to GLOBAL if not set"));
        System.out.println(MsgHandler.getString("86", "Set <atomic_task_name> to the name of the atomic task you wish to invoke.  Exclude the task_ prefix of the method name"));
        System.out.println(MsgHandler.getString("87", "Each atomic task has at least one parameter.  The exact number of parameters depends on the atomic task"));
        System.out.println("");
        System.out.println(MsgHandler.getString("88", "Printed to stdout is the ExecutionDescriptor returned by DO_AND_CHECK/UNDO_AND_CHECK"));
        System.out.println("");
        System.out.println(MsgHandler.getString("549", "Sample usage: TestAtomicTask -host localhost -port 9223 -do Echo_doAsISay ok"));
    }



   
}
