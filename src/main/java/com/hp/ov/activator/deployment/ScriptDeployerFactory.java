package com.hp.ov.activator.deployment;

import com.hp.ov.activator.util.AttributeTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The script deployer that resmgr.xml names under Deployer: before a plug-in's script runs on
 * another host, it is copied there (scp, as user activator.ssh.username with the key
 * activator.ssh.identity) into the folder of the Deployer parameter remote_directory (default /tmp).
 */
public class ScriptDeployerFactory {
    private String remoteDirectory = "/tmp";

    public void init(AttributeTable params) {
        if (params.containsAttribute("remote_directory")) {
            remoteDirectory = params.getAttribute("remote_directory");
        }
    }

    /** @return the scp command that copies the script to the host */
    public String[] deployCommand(File script, String host) {
        return scp(script.getPath(), remote(host, getRemotePath(script)));
    }

    /** @return where the script is on the remote host */
    public String getRemotePath(File script) {
        return remoteDirectory + "/" + script.getName();
    }

    private static List<String> options(String program) {
        List<String> cmd = new ArrayList<String>(Arrays.asList(program, "-o", "BatchMode=yes"));
        if (System.getProperty("activator.ssh.identity") != null) {
            cmd.addAll(Arrays.asList("-i", System.getProperty("activator.ssh.identity")));
        }
        return cmd;
    }

    /** @return user@host:path, or host:path where no user is set */
    public static String remote(String host, String path) {
        return (System.getProperty("activator.ssh.username") == null ? "" : System.getProperty("activator.ssh.username") + "@") + host + ":" + path;
    }

    /** @return the ssh command that runs a command line on a host, as a user (null: activator.ssh.username) */
    public static String[] ssh(String host, String asUser, String commandLine) {
        List<String> cmd = options("ssh");
        String user = asUser != null ? asUser : System.getProperty("activator.ssh.username");
        cmd.add(user == null ? host : user + "@" + host);
        cmd.add(commandLine);
        return cmd.toArray(new String[0]);
    }

    /** @return the scp command that copies from one place to another, each a local path or user@host:path */
    public static String[] scp(String from, String to) {
        List<String> cmd = options("scp");
        cmd.add(from);
        cmd.add(to);
        return cmd.toArray(new String[0]);
    }
}
