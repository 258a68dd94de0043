/*
 * Gives one plug-in invocation everything it calls out to, bound to its PAR's namespace, name,
 * version and file and to an xid and job id. Logging, state, DONE and upload calls go to objects
 * passed in. Commands run as local processes, through sudo for another user, or over ssh, and
 * their results go into one process-wide cache. Scripts are extracted from the PAR and, for
 * another host, first copied there with the deployer's scp. Saved data goes to table ADATA through
 * the system database and is retried while the connection is lost. Encryption uses AES-CBC with a
 * key read from a file, and pooled connections come from the pool manager.
 */
package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.pooling.PoolInvalidConfigurationException;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.resmgr.ExecutionDescriptor;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.RMConfiguration;
import com.hp.ov.activator.resmgr.kernel.ResMgrHandle;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolClosedException;
import com.hp.ov.activator.resmgr.kernel.pooling.PoolExhaustedException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.RemoteObjectException;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.util.EncryptDecryptException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The context of a plug-in for one invocation: logging, the state savers, DONE request
 * and upload that the resource manager hands in, scripts and commands (on this machine
 * as a process, on another host through ssh) with their results cached for
 * hpia.cache_expiration ms by command line except in UNDO, copies, PAR resources,
 * saved data (table ADATA), encryption and pooled connections.
 */
public class PARContextImpl implements PARContextAdmin {
    /**
     * Shared by every context in the process. The key is user@host:commandline, with parts left
     * out when null, and the value is a two-element array of the time stored and the
     * ExecutionDescriptor. Entries leave only through removeFromCache or by being overwritten;
     * expired ones are simply ignored.
     */
    private static final Map<String, Object[]> commandCache = new ConcurrentHashMap<String, Object[]>();

    private final String namespace;
    private final String name;
    private final String version;
    private final File parFile;
    private final String xid;
    private final String jobId;
    private final AtomicTaskStateSaver atomicTaskStateSaver;
    private final TransactionStateSaver transactionStateSaver;
    private final DoneRequestor doneRequestor;
    private final DataUploader dataUploader;
    private final PoolManager poolManager;
    private final Logger log;
    private final ScriptDeployerFactory deployerFactory;

    public PARContextImpl(String namespace, String name, String version, File parFile, String xid, String jobId,
                          AtomicTaskStateSaver atomicTaskStateSaver, TransactionStateSaver transactionStateSaver,
                          DoneRequestor doneRequestor, DataUploader dataUploader, PoolManager poolManager, Logger log,
                          ScriptDeployerFactory deployerFactory) {
        this.namespace = namespace;
        this.name = name;
        this.version = version;
        this.parFile = parFile;
        this.xid = xid;
        this.jobId = jobId;
        this.atomicTaskStateSaver = atomicTaskStateSaver;
        this.transactionStateSaver = transactionStateSaver;
        this.doneRequestor = doneRequestor;
        this.dataUploader = dataUploader;
        this.poolManager = poolManager;
        this.log = log;
        this.deployerFactory = deployerFactory;
    }

    // ------------------------------------------------------------------ logging

    private void log(int level, String msg) {
        // The source is namespace.name. The part is the xid, or "Job Id: <id>. <xid>" when a job
        // id is set, so a context made without a transaction shows its id there.
        log.enqueue(level, 0, namespace + "." + name, -1, jobId == null ? xid : "Job Id: " + jobId + ". " + xid, msg);
    }

    public void logError(String msg) { log(0, msg); }
    public void logWarning(String msg) { log(1, msg); }
    public void logInfo(String msg) { log(2, msg); }
    public void logDebug(String msg) { log(3, msg); }
    public void logDebug2(String msg) { log(4, msg); }

    // ------------------------------------------------------------------ state, DONE and upload

    public Object saveAtomicTaskState(Object key, Object value, int lifetime) { return atomicTaskStateSaver.saveAtomicTaskState(key, value, lifetime); }
    public Object getAtomicTaskState(Object key, int lifetime) { return atomicTaskStateSaver.getAtomicTaskState(key, lifetime); }
    public boolean atomicTaskStateContainsKey(Object key, int lifetime) { return atomicTaskStateSaver.atomicTaskStateContainsKey(key, lifetime); }
    public Object saveTransactionState(Object key, Object value, int lifetime) { return transactionStateSaver.saveTransactionState(key, value, lifetime); }
    public Object getTransactionState(Object key, int lifetime) { return transactionStateSaver.getTransactionState(key, lifetime); }
    public boolean transactionStateContainsKey(Object key, int lifetime) { return transactionStateSaver.transactionStateContainsKey(key, lifetime); }
    public void setDoneRequested() { doneRequestor.setDoneRequested(); }
    public void uploadData(Serializable key, Serializable val) { dataUploader.uploadData(key, val); }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getXID() { return xid; }
    public String getJobId() { return jobId; }

    // ------------------------------------------------------------------ commands and scripts

    private static boolean isLocal(String host) {
        // No host means this machine.
        if (host == null) {
            return true;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            // A host counts as local if it resolves to a loopback address or to the one address
            // getLocalHost returns. A name that does not resolve is treated as remote and goes to
            // ssh.
            return address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Example: ls with {"-l", "/tmp"} gives "ls -l /tmp", and null args give just the command.
     * Arguments are joined with single spaces and no quoting is added.
     */
    private static String join(String cmd, String[] args) {
        StringBuilder sb = new StringBuilder(cmd);
        for (String arg : args == null ? new String[0] : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }

    /** Runs a process and waits for it: major code 0 when it exits with 0. */
    private static ExecutionDescriptor run(String description, String... cmd) {
        try {
            // stderr goes to a temp file so that only stdout has to be read through a pipe.
            // Otherwise a process that fills an unread stderr pipe could block before it exits.
            File err = File.createTempFile("resmgr", ".err");
            try {
                Process p = new ProcessBuilder(cmd).redirectError(err).start();
                // Closing stdin gives the process end of input at once, instead of leaving it
                // waiting on a read.
                p.getOutputStream().close();
                // stdout is drained fully before waitFor, because waiting first could hang once
                // the output exceeds the pipe buffer.
                String stdout = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
                int exit = p.waitFor();
                String stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
                // The minor code is the exit status; any non-zero exit makes the major code ERROR.
                return new ExecutionDescriptor(exit == 0 ? ExecutionDescriptor.OK : ExecutionDescriptor.ERROR, exit, stdout, stderr, description);
            } finally {
                // The temp file is removed on every path, including failures after it was created.
                err.delete();
            }
        } catch (IOException e) {
            // A failure to start or read, for example when the program is not found, gives ERROR
            // with no exit code and the exception text as stderr.
            return new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.NONE, "", e.toString(), description);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since the thrown exception cleared it, so callers can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            return new ExecutionDescriptor(ExecutionDescriptor.ERROR, ExecutionDescriptor.NONE, "", e.toString(), description);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // The loop ends when read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public ExecutionDescriptor executeCommand(String cmd, String asUser, String host, String[] args, boolean inUndo) throws PluginException {
        String commandLine = join(cmd, args);
        // Example: user oper, host h1 and command ls -l give oper@h1:ls -l; with no user and no
        // host the key is just the command line.
        String cacheKey = (asUser == null ? "" : asUser + "@") + (host == null ? "" : host + ":") + commandLine;
        // Commands run in UNDO neither read nor write the cache, so undo steps always execute.
        if (!inUndo) {
            Object[] cached = commandCache.get(cacheKey);
            // With hpia.cache_expiration unset the limit is 0, and no elapsed time is below 0, so
            // nothing is ever served from the cache. With 5000, a result stored 3000 ms ago is
            // returned without running the command.
            if (cached != null && System.currentTimeMillis() - (Long) cached[0] < Long.getLong("hpia.cache_expiration", 0)) {
                return (ExecutionDescriptor) cached[1];
            }
        }
        ExecutionDescriptor result;
        if (!isLocal(host)) {
            // The remote side receives the joined command line as one string, and ssh takes the
            // user from asUser or from activator.ssh.username.
            result = run(commandLine, ScriptDeployerFactory.ssh(host, asUser, commandLine));
        } else {
            List<String> local = new ArrayList<String>();
            // sudo is added only when the user differs from the JVM's user; -n makes sudo fail
            // instead of prompting for a password.
            if (asUser != null && !asUser.equals(System.getProperty("user.name"))) {
                local.addAll(Arrays.asList("sudo", "-n", "-u", asUser));
            }
            local.add(cmd);
            // Locally the arguments are passed as separate process arguments, not through the
            // joined line.
            local.addAll(Arrays.asList(args == null ? new String[0] : args));
            result = run(commandLine, local.toArray(new String[0]));
        }
        if (!inUndo) {
            // Failed results are cached as well as successful ones.
            commandCache.put(cacheKey, new Object[] { System.currentTimeMillis(), result });
        }
        return result;
    }

    public ExecutionDescriptor executeCommand(String cmd, String asUser, InetAddress host, String[] args, boolean inUndo) throws PluginException {
        // Uses the IP literal, so the cache key differs from one built with the host name.
        return executeCommand(cmd, asUser, host == null ? null : host.getHostAddress(), args, inUndo);
    }

    public ExecutionDescriptor executeCommand(String cmd, String host, String[] args, boolean inUndo) throws PluginException {
        return executeCommand(cmd, (String) null, host, args, inUndo);
    }

    public ExecutionDescriptor executeCommand(String cmd, InetAddress host, String[] args, boolean inUndo) throws PluginException {
        return executeCommand(cmd, (String) null, host, args, inUndo);
    }

    /** Drops the cached result of a command line (as host:command line for another host, user@ before it for another user). */
    public ExecutionDescriptor removeFromCache(String commandline) {
        // The key must be built as executeCommand builds it, e.g. oper@h1:ls -l.
        Object[] cached = commandCache.remove(commandline);
        return cached == null ? null : (ExecutionDescriptor) cached[1];
    }

    /** Runs a script of the PAR's scripts/ folder, on another host after copying it there. */
    public ExecutionDescriptor executeScript(String scriptName, String host, String[] args, boolean inUndo) throws PluginException {
        // Scripts are extracted under java.io.tmpdir into a folder per PAR name and version. Each
        // call writes the file again, so it matches the PAR's current content.
        File dir = new File(System.getProperty("java.io.tmpdir"), "resmgr-scripts" + File.separator + namespace + "." + name + "-" + version);
        File script = new File(dir, scriptName);
        try {
            dir.mkdirs();
            // getResource itself throws PluginException when the entry is missing; only write
            // failures are wrapped here.
            Files.write(script.toPath(), getResource("scripts/" + scriptName));
        } catch (IOException e) {
            throw new PluginException("Cannot extract script " + scriptName, e);
        }
        script.setExecutable(true);
        if (isLocal(host)) {
            // The script's local path plus its arguments becomes the command, so the result is
            // cached like any other command.
            return executeCommand(script.getPath(), host, args, inUndo);
        }
        if (deployerFactory == null) {
            throw new PluginException("Remote script deployment is disabled: cannot run " + scriptName + " on " + host);
        }
        // If the copy is not OK, its result is returned as the script's result and the script is
        // not run.
        ExecutionDescriptor copy = run("deploy " + scriptName, deployerFactory.deployCommand(script, host));
        if (copy.majorCode != ExecutionDescriptor.OK) {
            return copy;
        }
        // Running it through sh means the copied file needs no execute bit on the remote side. The
        // cache key is the host plus the remote path.
        return executeCommand("sh " + deployerFactory.getRemotePath(script), host, args, inUndo);
    }

    public ExecutionDescriptor executeScript(String scriptName, InetAddress host, String[] args, boolean inUndo) throws PluginException {
        return executeScript(scriptName, host == null ? null : host.getHostAddress(), args, inUndo);
    }

    public ExecutionDescriptor executeScript(String scriptName, String host, String[] args) throws PluginException {
        return executeScript(scriptName, host, args, false);
    }

    public ExecutionDescriptor executeScript(String scriptName, InetAddress host, String[] args) throws PluginException {
        return executeScript(scriptName, host, args, false);
    }

    // ------------------------------------------------------------------ copies

    private static ExecutionDescriptor copy(File from, File to) {
        try {
            // Overwrites an existing target.
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new ExecutionDescriptor(ExecutionDescriptor.OK, "copied " + from + " to " + to);
        } catch (IOException e) {
            return new ExecutionDescriptor(ExecutionDescriptor.ERROR, e.toString());
        }
    }

    public ExecutionDescriptor copyToDest(File source, String destHost, File destFilePath) {
        // Local targets are copied in-process. Others go by scp to user@host:path, with the user
        // taken from activator.ssh.username when set.
        return isLocal(destHost) ? copy(source, destFilePath)
            : run("copy " + source + " to " + destHost, ScriptDeployerFactory.scp(source.getPath(), ScriptDeployerFactory.remote(destHost, destFilePath.getPath())));
    }

    public ExecutionDescriptor copyToDest(File source, InetAddress destHost, File destFilePath) {
        return copyToDest(source, destHost.getHostAddress(), destFilePath);
    }

    public ExecutionDescriptor copyFromDest(File destSource, String destHost, File destFilePath) {
        // The reverse direction: scp from user@host:path to the local path.
        return isLocal(destHost) ? copy(destSource, destFilePath)
            : run("copy " + destSource + " from " + destHost, ScriptDeployerFactory.scp(ScriptDeployerFactory.remote(destHost, destSource.getPath()), destFilePath.getPath()));
    }

    public ExecutionDescriptor copyFromDest(File destSource, InetAddress destHost, File destFilePath) {
        return copyFromDest(destSource, destHost.getHostAddress(), destFilePath);
    }

    // ------------------------------------------------------------------ PAR resources

    public byte[] getResource(String kind) throws PluginException {
        // kind is the path of an entry in the PAR jar, such as scripts/name; the jar is opened and
        // closed on each call.
        try (JarFile jar = new JarFile(parFile)) {
            ZipEntry entry = jar.getEntry(kind);
            if (entry == null) {
                throw new PluginException("No resource " + kind + " in " + parFile.getName());
            }
            return readAll(jar.getInputStream(entry));
        } catch (IOException e) {
            throw new PluginException("Cannot read resource " + kind, e);
        }
    }

    public String getResourceAsString(String kind) throws PluginException {
        return new String(getResource(kind), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ saved data (ADATA)

    private interface DataWork<T> {
        T run(java.sql.Connection con) throws SQLException, PluginException;
    }

    /** Runs database work after the sleep interval; while the database is unreachable the thread waits for a resume. */
    private <T> T withDB(long sleepInterval, DataWork<T> work) throws PluginException, InterruptedException {
        // The sleep runs once, before the first attempt, not between retries.
        if (sleepInterval > 0) {
            Thread.sleep(sleepInterval);
        }
        while (true) {
            java.sql.Connection con = null;
            try {
                con = DBUtils.getSystemDBConnection(true);
                return work.run(con);
            } catch (RMConnectivityException e) {
                // waits below
            } catch (SQLException e) {
                // Only SQL errors that DBUtils reports as connection failures lead to a retry; any
                // other SQL error ends the call as a PluginException. A PluginException thrown by
                // the work passes straight out.
                if (!DBUtils.isDBConnectionFailure(e)) {
                    throw new PluginException(e.toString(), e);
                }
            } finally {
                // Released after every attempt, whether it succeeded or failed.
                DBUtils.releaseSystemDBConnection(con);
            }
            // After a connectivity failure the thread registers as waiting. A true result ends the
            // call with a PluginException, and a false one loops to try again.
            if (ResMgrHandle.addWaitingThread(Thread.currentThread().getName())) {
                throw new PluginException("Discarded while waiting for the system database");
            }
        }
    }

    public String saveData(final String type, final long length, final byte[] val, final int compression,
                           final String name, final String parName, final String tag) throws PluginException, InterruptedException {
        // Made once, outside the retried work, so every attempt inserts under the same id and the
        // caller gets that id back.
        final String id = UUID.randomUUID().toString();
        return withDB(RMConfiguration.getPluginSaveDataSleepInterval(), con -> {
            try (PreparedStatement st = con.prepareStatement(
                "INSERT INTO ADATA (ID, TYPE, NAME, PARNAME, TAG, LENGTH, COMPRESSION, DATA) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                st.setString(1, id);
                st.setString(2, type);
                st.setString(3, name);
                st.setString(4, parName);
                st.setString(5, tag);
                st.setLong(6, length);
                st.setInt(7, compression);
                st.setBytes(8, val);
                st.executeUpdate();
            }
            return id;
        });
    }

    public String saveData(String type, Object val, String name, String parName, String tag) throws PluginException, InterruptedException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(val);
        } catch (IOException e) {
            throw new PluginException("Cannot serialise the data", e);
        }
        // The length is the serialised size, and compression is 0.
        return saveData(type, bytes.size(), bytes.toByteArray(), 0, name, parName, tag);
    }

    /** @return at most len bytes of the saved datum, from offset on */
    public byte[] readData(final String dataUUID, final long offset, final int len) throws PluginException, InterruptedException {
        return withDB(RMConfiguration.getPluginReadDataSleepInterval(), con -> {
            try (PreparedStatement st = con.prepareStatement("SELECT DATA FROM ADATA WHERE ID = ?")) {
                st.setString(1, dataUUID);
                try (ResultSet rs = st.executeQuery()) {
                    if (!rs.next()) {
                        throw new PluginException("No saved data " + dataUUID);
                    }
                    byte[] data = rs.getBytes(1);
                    // from is clamped to the data length, and the end is computed in long so
                    // offset plus len cannot overflow. Example: with 100 bytes, offset 90 and len
                    // 20 give bytes 90 to 100, which is 10 bytes; offset 150 gives an empty array.
                    int from = (int) Math.min(offset, data.length);
                    return Arrays.copyOfRange(data, from, (int) Math.min(data.length, from + (long) len));
                }
            }
        });
    }

    public Object readDataAsObject(String dataUUID, long offset, int len) throws PluginException, InterruptedException {
        try {
            return DBUtils.getObjectFromBinaryStream(new ByteArrayInputStream(readData(dataUUID, offset, len)));
        } catch (SQLException e) {
            throw new PluginException("Cannot read the data back as an object", e);
        }
    }

    // ------------------------------------------------------------------ encryption

    private static Cipher cipher(int mode, byte[] iv) throws EncryptDecryptException {
        try {
            // The key file in activator.dir.config is read on each encryption or decryption. Its
            // Base64 text is trimmed, so a trailing newline is allowed, and it must decode to a
            // length AES accepts: 16, 24 or 32 bytes.
            File keyFile = new File(System.getProperty("activator.dir.config"), "resmgr.key");
            byte[] key = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (Exception e) {
            // Any failure here, from a missing file to a bad key, becomes a single
            // EncryptDecryptException.
            throw new EncryptDecryptException("No usable AES key in resmgr.key: " + e, e);
        }
    }

    /** @return Base64 of a random IV followed by the AES cipher text */
    public String encrypt(String plaintext) throws EncryptDecryptException {
        byte[] iv = new byte[16];
        // A fresh random IV for each call, so the same plaintext encrypts to a different string
        // each time.
        new SecureRandom().nextBytes(iv);
        try {
            // Example: 5 bytes of UTF-8 pad to one 16-byte block; with the 16-byte IV that makes
            // 32 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(concat(iv, cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plaintext.getBytes(StandardCharsets.UTF_8))));
        } catch (EncryptDecryptException e) {
            // Rethrown as is, so key errors keep their message and are not wrapped twice.
            throw e;
        } catch (Exception e) {
            throw new EncryptDecryptException(e.toString(), e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public String decrypt(String ciphertext) throws EncryptDecryptException {
        try {
            byte[] bytes = Base64.getDecoder().decode(ciphertext);
            // The first 16 bytes are the IV and the rest is the cipher text, the layout encrypt
            // writes. Input shorter than 16 bytes, or with bad padding, ends as an
            // EncryptDecryptException.
            return new String(cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, 16)).doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (EncryptDecryptException e) {
            throw e;
        } catch (Exception e) {
            throw new EncryptDecryptException(e.toString(), e);
        }
    }

    // ------------------------------------------------------------------ pooled connections

    public Connection getConnection(PoolConfigurationDescriptor descriptor, boolean doNotThrowIfStopped)
        throws RemoteObjectException, PoolInvalidConfigurationException, PoolExhaustedException, PoolClosedException,
               PoolingException, InterruptedException {
        try {
            return poolManager.getPoolConnection(descriptor, true);
        } catch (RMConnectivityException e) {
            // Loss of the resource manager's connectivity is reported as a PoolingException with
            // UNKNOWN_REASON.
            throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
        }
    }

    public Connection getConnection(String poolName)
        throws RemoteObjectException, PoolExhaustedException, PoolClosedException, PoolingException, InterruptedException {
        try {
            // Pools are looked up by this plug-in's name together with the pool name.
            return poolManager.getPoolConnection(name, poolName);
        } catch (RMConnectivityException e) {
            throw new PoolingException(PoolingException.UNKNOWN_REASON, e);
        }
    }

    public void releaseConnection(Connection connection) {
        poolManager.releasePoolConnection(connection);
    }
}
