/*
 * Runs a list of atomic tasks from a text file against a remote resource manager, all inside one
 * transaction branch. main parses the optional -host, -port and -id flags, reads and tokenises the
 * input file through getAllAtomicServices and getAtomicService, and looks up the manager over RMI.
 * It then calls start, one executeAtomicTask per file line in file order, and end. After that it
 * calls rollback if any task reported a major code other than OK, and a one-phase commit
 * otherwise. A finally block ends and rolls back the branch whenever an exception leaves it
 * started but unresolved.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.ActivationResult;
import com.hp.ov.activator.resmgr.AtomicServices;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.InetAddressUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.transaction.xa.XAResource;

public class TestAS {

     public static void main(String[] args) {

        String                  inputFileName;
        String                  host;
        String                  port;
        String                  bindingName = "HPIAResourceManager";
        XidSerial               xid;
        HPIAResourceManager     rm;
        AtomicServiceInvocation[]    asArray;
        int                     ii;

        // With no arguments there is not even an input file name, so usage is printed before any
        // parsing.
        if (args.length < 1) {
            System.out.println("initial exception");
            usage();
            return;
        }

        // The flags are recognised only in the order -host, -port, -id, each optional, and the
        // file name must follow them; a flag without its value, or a missing file name, indexes
        // past the end of args and lands in the ArrayIndexOutOfBoundsException handler below.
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

            if (args[ii].equalsIgnoreCase("-id")) {
                ii++;
                try {
                    // The parsed id becomes the first XidSerial argument; a non-numeric value such
                    // as -id abc prints the parse error and usage instead of falling back to a
                    // random id.
                    xid = new XidSerial(Integer.parseInt(args[ii]), null, null); 
                    ii++;
                } catch (NumberFormatException e) {
                    System.out.println(e.toString());
                    usage();
                    return;
                }
            } else {
                int id;

                // Math.random() is below 1.0, so the generated id falls in 0 to 999999; it is
                // printed so the run can be traced or the id passed later with -id.
                id = (int) (Math.random() * 1000000);
                System.out.println("generated random int " + id);
                xid = new XidSerial(id, null, null);
            }

            inputFileName = args[ii];
            // File errors are not handled here, because getAllAtomicServices exits the process
            // itself when the file cannot be opened or read.
            asArray = getAllAtomicServices(inputFileName);
            rm = null;
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("ArrayIndex Exception");
            usage();
            return;
        }

        try {
            // With the defaults this builds //localhost:9223/HPIAResourceManager after passing the
            // host through InetAddressUtil.wrapInetAddress; each lookup failure is printed and
            // ends main before any transaction starts.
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

        // open marks the window between a successful start and a completed commit or rollback, and
        // the finally block uses it to clean up a branch that an exception left started.
        boolean rollback = false;
        boolean open = false;
        // The result array is sized for every task, so slots after a failing task stay null and
        // print as null in the final listing.
        ActivationResult[]      taskResultArray = new ActivationResult[asArray.length];
        try {
            rm.start(xid, XAResource.TMNOFLAGS);
            open = true;
            for (ii = 0; ii < asArray.length; ++ii) {
                String as;
                String params[];

                as = asArray[ii].getAtomicServiceName();
                params = asArray[ii].getParams();
                System.out.println(MessageFormat.format(MsgHandler.getString("320", "invoking {0}"), AtomicServices.AS2String(as, params)));
                // Every task runs under the same xid, with the xid's format id passed as text, the
                // workflow name testWorkflowName and the remaining arguments set to fixed
                // literals.
                taskResultArray[ii] = rm.executeAtomicTask(xid, 
		                                      as, params, false, String.valueOf(xid.getFormatId()), "testWorkflowName", "-1", "", "", "", "");
                // The first result whose major code is not OK stops the loop, so later lines of
                // the file are never executed and the whole branch is rolled back.
                if (taskResultArray[ii].getImmutableExecutionDescriptor().getMajorCode() != ExecutionDescriptor.OK) {
                    System.out.println(MsgHandler.getString("321", "Atomic Task returned ERROR: "));
                    System.out.println(taskResultArray[ii]);
                    rollback = true;
                    break;
                }
            }
            // end is called once for the branch before the outcome, following the XAResource order
            // of start, end, then commit or rollback.
            rm.end(xid, XAResource.TMNOFLAGS);

            if (rollback) {
                System.out.println(MsgHandler.getString("322", "calling rollback"));
                rm.rollback(xid);
                System.out.println(MsgHandler.getString("312", "rollback complete"));
            } else {
                System.out.println(MsgHandler.getString("323", "calling commit"));
                // true requests a one-phase commit, so no prepare call is made first.
                rm.commit(xid, true);
                System.out.println(MsgHandler.getString("304", "commit complete"));
            }
            // Cleared only after commit or rollback returns, so an exception from end, commit or
            // rollback still leaves open true and triggers the cleanup below.
            open = false;
            System.out.println(MsgHandler.getString("324", "All ActivationResults:"));
            for (ii = 0; ii < taskResultArray.length; ++ii) {
                System.out.println(taskResultArray[ii]);
            }

            // Reached only after the outcome call succeeded; an exception here is reported by the
            // handlers below without any rollback, because open is already false.
            rm.nodeUp("Test Machine");

        } catch (RemoteException re) {
            System.out.println(MessageFormat.format(MsgHandler.getString("325", "caught remote exception: {0}"), re.toString()));
        } catch (Exception e) {
            System.out.println(MessageFormat.format(MsgHandler.getString("326", "caught exception: {0}"), e.toString()));
        } finally {
            // end is retried with its failure ignored, since the branch may already have been
            // ended before the exception; a rollback failure is printed instead.
            if (open) {
                // started, but neither committed nor rolled back
                try {
                    rm.end(xid, XAResource.TMNOFLAGS);
                } catch (Exception e) {
                }
                try {
                    rm.rollback(xid);
                    System.out.println(MsgHandler.getString("312", "rollback complete"));
                } catch (Exception e) {
                    System.out.println(MessageFormat.format(MsgHandler.getString("326", "caught exception: {0}"), e.toString()));
                }
            }
        }
    }

    /**
     * Reads the file line by line and keeps, in file order, only the lines that getAtomicService
     * turns into an invocation; a missing file or a read error calls System.exit(1) instead of
     * returning.
     */
    private static AtomicServiceInvocation[] getAllAtomicServices(String inputFileName) {
        ArrayList                       arrayList = new ArrayList();
        LineNumberReader                lnr = null;
        String                          line;
        AtomicServiceInvocation              a;

        try {
            lnr = new LineNumberReader(new FileReader(inputFileName));
        } catch (FileNotFoundException fnfe) {
            System.out.println(MessageFormat.format(MsgHandler.getString("327", "file not found: {0}"), fnfe));
            System.exit(1);
        }
        while (true) {
            try {
                line = lnr.readLine();
                if (line == null) {
                    System.out.println("null from readLine()");
                    break;
                }
                a = getAtomicService(line);
                // Blank lines, and lines holding only a task name, yield null and are skipped, so
                // they never reach the resource manager.
                if (a != null) {
                    System.out.println(MessageFormat.format(MsgHandler.getString("328", "Read from input file: {0}"), a));
                    arrayList.add(a);
                }
            } catch (IOException ioe) {
                System.out.println(MessageFormat.format(MsgHandler.getString("329", "error parsing {0}, {1}"), inputFileName, ioe));
                System.exit(1);
            }
        }
        // A close failure is ignored because every line has already been read.
        try { lnr.close(); } catch (IOException ioe) { }
        // The raw ArrayList only gives back Object[], so each element is cast into a typed array
        // of the same length.
        Object[] os = arrayList.toArray();
        AtomicServiceInvocation[] asi = new AtomicServiceInvocation[os.length];
        for (int ii=0; ii < os.length; ++ii) {
            asi[ii] = (AtomicServiceInvocation) os[ii];
        }
        return asi;
    }

    /**
    we'll handle double quotes here.  tokens are separated by spaces
    or tabs; a closing double quote ends the quoted token.
    whitespace within quotes are handled as part of the token.
    */

    private static AtomicServiceInvocation getAtomicService(String line) {

        // Trace for the line Echo_doAsISay "hello world" x: the space ends Echo_doAsISay, the
        // opening quote enters quoted mode, the inner space is kept, the closing quote emits hello
        // world, and x is emitted after the loop, giving a task name plus two parameters.
        char[] linechars = line.toCharArray();
        boolean inTok = false;
        boolean inQuoted = false;

        StringBuffer sb = new StringBuffer();
        ArrayList tokens = new ArrayList();
        /* STRANGE PARSING STARTS HERE */
        for (int i = 0; i < linechars.length; ++i) {
            if ((linechars[i] == ' ') || (linechars[i] == '\t')) {
                if (inQuoted) {
                    sb.append(linechars[i]);
                    continue;
                }
                if (inTok) {
                    inTok = false;
                    tokens.add(sb.toString());
                    sb = new StringBuffer();
                }
                continue;
            }
            // An opening quote does not flush characters already collected, so ab"c d" yields the
            // single token abc d; a closing quote always emits a token, even an empty one for "".
            if (linechars[i] == '"') {
                if (!inQuoted) {
                    inQuoted = true;
                } else {
                    inQuoted = false;
                    inTok = false;
                    tokens.add(sb.toString());
                    sb = new StringBuffer();
                }
                continue;
            }
            inTok = true;
            sb.append(linechars[i]);
        }
        /* STRANGE PARSING ENDS HERE */
        if (inTok) {
            // A token that runs to the end of the line has no whitespace after it to flush it, so
            // it is added here.
            tokens.add(sb.toString());
        }
        // One token means a task name with no parameters, which is reported as invalid; a blank or
        // whitespace-only line has zero tokens and is skipped without a message.
        if (tokens.size() == 1) {
            System.out.println(MessageFormat.format(MsgHandler.getString("330", "invalid line {0}"), line));
            return null;
        }
        if (tokens.size() == 0) {
            return null;
        }
        // The first token is the atomic task name, and the rest are copied in order as its
        // parameters.
        String as = (String) tokens.get(0);
        String params[] = new String[tokens.size() - 1];
        for (int ii=1; ii < tokens.size(); ++ii) {
            params[ii-1] = (String) tokens.get(ii);
        }
        return new AtomicServiceInvocation(as, params);
    }

    // struct for handling atomic task names and parameters
    public static class AtomicServiceInvocation {

        /**
         * The public fields and the getters expose the same values; the params array given to the
         * constructor is stored as is, not copied.
         */
        public String       atomicServiceName;
        public String[]     params;

        public AtomicServiceInvocation(String as, String[] p) {
            atomicServiceName = as;
            params = p;
        }

        public String getAtomicServiceName() {
            return atomicServiceName;
        }
        public String[] getParams() {
            return params;
        }
        /**
         * Uses the same AtomicServices.AS2String formatting as the invoking message printed in
         * main.
         */
        public String toString() {
            return AtomicServices.AS2String(atomicServiceName, params);
        }
    }

    private static void usage() {
        System.out.println("");
        System.out.println(MsgHandler.getString("331", "usage: java com.hp.ov.activator.resmgr.rmi.TestAS [ -host <host> ] [ -port <port> ] [ -id <unique_num> ] <input_file> "));
        System.out.println("");
        System.out.println(MsgHandler.getString("332", "set host to machine running resource manager, defaults to localhost"));
        System.out.println(MsgHandler.getString("546", "set port to port used by resource manager, defaults to 9223"));
        System.out.println(MsgHandler.getString("334", "unique_num should be a unique number that is not reused in future calls to this program.  defaults to a random number"));
        System.out.println(MsgHandler.getString("335", "input file format:"));
        System.out.println("<atomic_task_name1> <param1> [<param2> ...]");
        System.out.println("<atomic_task_name2> <param1> [<param2> ...]");
        System.out.println("<atomic_task_name3> <param1> [<param2> ...]");
        System.out.println(".");
        System.out.println(".");
        System.out.println(".");
        System.out.println("");
        System.out.println(MsgHandler.getString("336", "Atomic Task name should not include the \"task_\" prefix"));
        System.out.println("");
        System.out.println(MsgHandler.getString("547", "Sample usage: java com.hp.ov.activator.resmgr.rmi.TestAS -host localhost -port 9223 tasklist.txt"));
    }

}
