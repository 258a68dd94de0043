/*
 * Keeps the plug-in archives of a var directory's par folder deployed and hands out plug-in
 * instances for their tasks. Each scan parses new or changed .par files into DeployedPAR records,
 * retires the ones replaced or gone, keeps one PAR per namespace.name (the highest version when
 * versioning is on), and rebuilds the task index and the static snapshot that getDeployedPARs
 * serves. A look-up rescans once the poll interval has passed, takes an idle instance or makes
 * one, and gives it a fresh context. For a transaction it also records the instance under the xid,
 * so freeXID can tell it the transaction is done. Instances come back through putCachedObject onto
 * their PAR's idle stack, and instances of a retired PAR are destroyed instead.
 */
package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.deployment.ScriptDeployerFactory;
import com.hp.ov.activator.deployment.repository.DeploymentException;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.exception.RMConnectivityException;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolManager;
import com.hp.ov.activator.resmgr.par.AtomicTaskStateSaver;
import com.hp.ov.activator.resmgr.par.DataUploader;
import com.hp.ov.activator.resmgr.par.DoneRequestor;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.par.PARContextImpl;
import com.hp.ov.activator.resmgr.par.PARPlugin;
import com.hp.ov.activator.resmgr.par.PluginException;
import com.hp.ov.activator.resmgr.par.TransactionStateSaver;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.util.AttributeTable;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Deploys the PARs of <VARDirectory>/par/ and hands out their plug-ins.
 * <p>
 * A PAR is a jar file with par.xml at its root:
 * <pre>
 * &lt;par namespace="GLOBAL" name="demo" version="1.0" class="demo.DemoPlugin"&gt;
 *   &lt;param name="..." value="..."/&gt;                  init parameters of the plug-in
 *   &lt;task name="Echo"/&gt;                               a task without a lock
 *   &lt;task name="Book" lockArgs="1,2" lockCount="1"/&gt;  locked on its 1st and 2nd parameters
 * &lt;/par&gt;
 * </pre>
 * The folder is read at start and again, on a look-up, once
 * hpia.plugin_monitor_poll_interval ms have passed. Plug-in instances are reused.
 */
public class DeploymentAdapter {
    /**
     * Each scan replaces this as a whole with an unmodifiable list of the PARs in use, so readers
     * hold a stable snapshot. The list is built from HashMap values, so the positions that
     * ServiceActivationBean uses as plug-in ids may shift after a rescan.
     */
    private static volatile List<DeployedPAR> deployedPARs = Collections.emptyList();
    /**
     * The adapter whose scan ran last; the static getDeployedPARs rescans through it.
     */
    private static volatile DeploymentAdapter current;

    private final File parDirectory;
    private final Logger log;
    private final boolean enableVersioning;
    private final ScriptDeployerFactory deployerFactory;
    private Map<String, Logger> pluginLogs;
    /**
     * Holds every PAR parsed without error, keyed by its file, including PARs shadowed by another
     * with the same namespace and name. putCachedObject uses it to tell whether an instance's PAR
     * is still the record held for its file.
     */
    private final Map<File, DeployedPAR> byFile = new HashMap<File, DeployedPAR>();
    /**
     * Maps namespace.task to the PAR chosen for its plug-in, and each scan rebuilds it from
     * scratch.
     */
    private final Map<String, DeployedPAR> byTask = new HashMap<String, DeployedPAR>();
    /**
     * Plug-ins handed out for each transaction id, kept until freeXID.
     */
    private final Map<String, Set<PARPlugin>> pluginsByXID = new HashMap<String, Set<PARPlugin>>();
    private long lastScan;

    /** A deployed PAR: its plug-in, its tasks by name and its idle plug-in instances. */
    public static class DeployedPAR {
        public final String namespace;
        public final String name;
        public final String version;
        public final Map<String, PAR> tasks = new LinkedHashMap<String, PAR>();
        final File file;
        final long lastModified;
        final String className;
        final AttributeTable params;
        final URLClassLoader classLoader;
        final Deque<Cacheable> idle = new ArrayDeque<Cacheable>();

        /**
         * Parses par.xml from the jar. Any failure, such as a missing entry, bad XML, or a
         * non-number in lockArgs or lockCount, is thrown, and scan then skips this file.
         */
        DeployedPAR(File file) throws Exception {
            this.file = file;
            // Recorded so scan can redeploy the file when its modification time changes.
            this.lastModified = file.lastModified();
            Element root;
            try (JarFile jar = new JarFile(file)) {
                ZipEntry entry = jar.getEntry("par.xml");
                if (entry == null) {
                    throw new DeploymentException("No par.xml in " + file);
                }
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(jar.getInputStream(entry)).getDocumentElement();
            }
            namespace = root.getAttribute("namespace").isEmpty() ? "GLOBAL" : root.getAttribute("namespace");
            name = root.getAttribute("name");
            version = root.getAttribute("version");
            className = root.getAttribute("class");
            Map<String, String> p = new HashMap<String, String>();
            // getElementsByTagName finds param elements at any depth; when a name is repeated, the
            // last value wins.
            NodeList nl = root.getElementsByTagName("param");
            for (int i = 0; i < nl.getLength(); i++) {
                p.put(((Element) nl.item(i)).getAttribute("name"), ((Element) nl.item(i)).getAttribute("value"));
            }
            params = new AttributeTable(p);
            nl = root.getElementsByTagName("task");
            for (int i = 0; i < nl.getLength(); i++) {
                Element t = (Element) nl.item(i);
                int[] lockingArgs = null;
                if (!t.getAttribute("lockArgs").isEmpty()) {
                    // For lockArgs="1, 2" the split and trim give {1, 2}. Without lockArgs the
                    // value stays null, which marks a task without a lock.
                    String[] positions = t.getAttribute("lockArgs").split(",");
                    lockingArgs = new int[positions.length];
                    for (int j = 0; j < positions.length; j++) {
                        lockingArgs[j] = Integer.parseInt(positions[j].trim());
                    }
                }
                // lockCount defaults to 1 when the attribute is absent.
                int lockCount = t.getAttribute("lockCount").isEmpty() ? 1 : Integer.parseInt(t.getAttribute("lockCount"));
                // A repeated task name replaces the earlier model but keeps its earlier position
                // in the ordered map.
                tasks.put(t.getAttribute("name"), new PAR(namespace, t.getAttribute("name"), lockCount, lockingArgs));
            }
            // URLClassLoader asks the adapter's own loader first, so classes found there take
            // precedence over same-named classes inside the PAR.
            classLoader = new URLClassLoader(new URL[] { file.toURI().toURL() }, DeploymentAdapter.class.getClassLoader());
        }
    }

    /** What the pooling engine needs of a plug-in: an instance, its class loader and a context without a transaction. */
    public static class PARPluginData {
        public Cacheable cachedPlugin;
        public ClassLoader PARClassLoader;
        public PARContext globalPARContext;
    }

    public DeploymentAdapter(File varDirectory, Logger log, boolean enableRemoteDeployment, boolean enableVersioning,
                             ScriptDeployerFactory deployerFactory, HashMap<String, Logger> pluginLogs) {
        this.parDirectory = new File(varDirectory, "par");
        this.log = log;
        this.enableVersioning = enableVersioning;
        // Null when remote deployment is off; contexts then refuse to run scripts on another host.
        this.deployerFactory = enableRemoteDeployment ? deployerFactory : null;
        this.pluginLogs = pluginLogs;
        // Deploys at construction, which also makes this adapter the current one.
        scan();
    }

    /** @return the PARs deployed now, the folder read again where it is due */
    public static List<DeployedPAR> getDeployedPARs() {
        // Before any adapter exists, the initial empty list is returned.
        if (current != null) {
            current.rescanIfDue();
        }
        return deployedPARs;
    }

    public synchronized void setPluginLogs(HashMap<String, Logger> pluginLogs) {
        this.pluginLogs = pluginLogs;
    }

    private void scan() {
        lastScan = System.currentTimeMillis();
        // A missing or unreadable folder yields null, which the loop below treats as an empty
        // folder, so every deployed PAR is then retired.
        File[] files = parDirectory.listFiles((dir, name) -> name.endsWith(".par"));
        Set<File> present = new HashSet<File>();
        for (File f : files == null ? new File[0] : files) {
            present.add(f);
            DeployedPAR old = byFile.get(f);
            // Only new files, or files whose modification time changed, are parsed again;
            // unchanged ones keep their record and their idle instances.
            if (old == null || old.lastModified != f.lastModified()) {
                try {
                    byFile.put(f, new DeployedPAR(f));
                    log.enqueue(2, 0, "DeploymentAdapter", -1, null, MessageFormat.format("Deployed PAR {0}", f));
                } catch (Exception e) {
                    log.enqueue(0, 0, "DeploymentAdapter", -1, null, MessageFormat.format("Cannot deploy PAR {0}: {1}", f, e));
                    // When a redeploy fails, the old record for that file stays in use.
                    continue;
                }
                // The old record is retired only after the new one has parsed: its idle instances
                // are destroyed and its loader is closed.
                if (old != null) {
                    retire(old);
                }
            }
        }
        // Iterates over a copy of the keys because entries are removed during the loop.
        for (File f : new ArrayList<File>(byFile.keySet())) {
            if (!present.contains(f)) {
                retire(byFile.remove(f));
            }
        }
        byTask.clear();
        Map<String, DeployedPAR> byPlugin = new HashMap<String, DeployedPAR>();
        for (DeployedPAR par : byFile.values()) {
            String key = par.namespace + "." + par.name;
            DeployedPAR other = byPlugin.get(key);
            // With versioning off, whichever of two same-named PARs the HashMap yields first is
            // kept. With versioning on, the newer replaces the older, and on equal versions the
            // PAR seen later wins.
            if (other != null && (!enableVersioning || compareVersions(other.version, par.version) > 0)) {
                log.enqueue(1, 0, "DeploymentAdapter", -1, null, MessageFormat.format("Plug-in {0} of {1} is also in {2}; {2} is used", key, par.file, other.file));
                continue;
            }
            byPlugin.put(key, par);
        }
        for (DeployedPAR par : byPlugin.values()) {
            for (String task : par.tasks.keySet()) {
                byTask.put(par.namespace + "." + task, par);
            }
        }
        deployedPARs = Collections.unmodifiableList(new ArrayList<DeployedPAR>(byPlugin.values()));
        current = this;
    }

    /** Compares dotted versions part by part, numbers as numbers: 1.10 is newer than 1.9. */
    private static int compareVersions(String a, String b) {
        // Example: comparing 1.10 with 1.9, the first parts are equal, then 10 beats 9
        // numerically, giving a positive result where string order would say the opposite. Parts
        // that are not both digits compare as strings. When all shared parts match, the longer
        // version wins, so 1.0 is newer than 1.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            // BigInteger keeps long runs of digits from overflowing.
            int c = x[i].matches("\\d+") && y[i].matches("\\d+") ? new BigInteger(x[i]).compareTo(new BigInteger(y[i])) : x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return x.length - y.length;
    }

    private synchronized void rescanIfDue() {
        // With the property unset the interval is 0, so every look-up rescans the folder.
        if (System.currentTimeMillis() - lastScan >= Long.getLong("hpia.plugin_monitor_poll_interval", 0)) {
            scan();
        }
    }

    private Cacheable instance(DeployedPAR par) throws ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException {
        // Only the pop is locked on the idle stack. A new instance is loaded and initialised
        // outside the lock, so threads that need instances at the same time each get their own.
        synchronized (par.idle) {
            if (!par.idle.isEmpty()) {
                return par.idle.pop();
            }
        }
        // Loaded through the PAR's own class loader and initialised with the par.xml params before
        // first use; a reused instance is not initialised again.
        PARPlugin plugin = (PARPlugin) Class.forName(par.className, true, par.classLoader).newInstance();
        plugin.init(par.params);
        return new Cacheable(plugin, par);
    }

    private PARContextImpl context(DeployedPAR par, String xid, AtomicTaskStateSaver atomicTaskStateSaver, TransactionStateSaver transactionStateSaver,
                                   DoneRequestor doneRequestor, DataUploader dataUploader, PoolManager poolManager, String jobId) {
        // The key is namespace-name in lower case, so GLOBAL and demo give global-demo. Without
        // such a logger the adapter's own log is used.
        Logger pluginLog = pluginLogs == null ? null : pluginLogs.get((par.namespace + "-" + par.name).toLowerCase());
        return new PARContextImpl(par.namespace, par.name, par.version, par.file, xid, jobId, atomicTaskStateSaver, transactionStateSaver,
                                  doneRequestor, dataUploader, poolManager, pluginLog != null ? pluginLog : log, deployerFactory);
    }

    /**
     * Finds an atomic task, namespace.name or a bare name of namespace GLOBAL, and gives its plug-in with its context set.
     * @return the task's name, the PAR's full name, the task's PAR model, the plug-in, the PAR's class loader and
     *         the cached instance to give back; null when no PAR declares the task
     */
    public synchronized Object[] getPARAndInstanceForAS(String taskName, String xid, AtomicTaskStateSaver atomicTaskStateSaver,
                                                        TransactionStateSaver transactionStateSaver, DoneRequestor doneRequestor,
                                                        DataUploader dataUploader, PoolManager poolManager, String jobId)
        throws SQLException, RMConnectivityException, ClassNotFoundException, InstantiationException, IllegalAccessException, PluginException {
        rescanIfDue();
        // A name without a dot is taken as GLOBAL, so Echo becomes GLOBAL.Echo.
        String fullName = taskName.indexOf('.') < 0 ? "GLOBAL." + taskName : taskName;
        DeployedPAR par = byTask.get(fullName);
        if (par == null) {
            return null;
        }
        // Strips the namespace and its dot: GLOBAL has length 6, so GLOBAL.Echo gives
        // substring(7), which is Echo.
        String task = fullName.substring(par.namespace.length() + 1);
        Cacheable cached = instance(par);
        PARPlugin plugin = (PARPlugin) cached.getObject();
        // Each hand-out gets a new context, replacing any left from an earlier use of the
        // instance.
        plugin.setContext(context(par, xid, atomicTaskStateSaver, transactionStateSaver, doneRequestor, dataUploader, poolManager, jobId));
        // Recorded so freeXID can call transactionComplete. Being a set, it tells an instance used
        // twice in one transaction only once.
        Set<PARPlugin> plugins = pluginsByXID.get(xid);
        if (plugins == null) {
            pluginsByXID.put(xid, plugins = new HashSet<PARPlugin>());
        }
        plugins.add(plugin);
        return new Object[] { task, par.namespace + "." + par.name, par.tasks.get(task), plugin, par.classLoader, cached };
    }

    /**
     * Gives the plug-in of an atomic task with a context outside any transaction.
     * @param taskFullName namespace.name of one of the plug-in's tasks
     * @param id what the context is used for, such as the pool's id
     */
    public synchronized PARPluginData getGlobalPARPluginData(String taskFullName, String id, PoolManager poolManager)
        throws SQLException, RMConnectivityException, DeploymentException, IOException, ClassNotFoundException,
               InstantiationException, IllegalAccessException, PluginException {
        rescanIfDue();
        // Unlike getPARAndInstanceForAS, this adds no GLOBAL prefix, so the name must be full.
        DeployedPAR par = byTask.get(taskFullName);
        if (par == null) {
            throw new DeploymentException("No deployed PAR declares " + taskFullName);
        }
        PARPluginData data = new PARPluginData();
        data.cachedPlugin = instance(par);
        data.PARClassLoader = par.classLoader;
        // Passes no xid, state savers, DONE requestor or uploader. The id goes in the job id's
        // place, so it appears in the context's log entries.
        data.globalPARContext = context(par, null, null, null, null, null, poolManager, id);
        ((PARPlugin) data.cachedPlugin.getObject()).setContext(data.globalPARContext);
        return data;
    }

    /** Takes back a plug-in instance for reuse; one of a PAR since replaced is destroyed. */
    public void putCachedObject(Cacheable cached) {
        // Locks the adapter and then the idle stack, the same order that retire uses inside a
        // scan.
        synchronized (this) {
            // An instance's PAR counts as current only while it is still the record held for its
            // file; after a redeploy or removal the instance is destroyed rather than pooled.
            if (byFile.get(cached.owner.file) != cached.owner) {
                destroyPlugin(cached);
                return;
            }
            synchronized (cached.owner.idle) {
                cached.owner.idle.push(cached);
            }
        }
    }

    public void destroyPlugin(Cacheable cached) {
        ((PARPlugin) cached.getObject()).destroy();
    }

    /** Tells the plug-ins that served a transaction that it is complete. */
    public void freeXID(String xid) {
        Set<PARPlugin> plugins;
        synchronized (this) {
            // Only the removal is locked, and transactionComplete runs outside the adapter lock. A
            // second call for the same xid finds nothing.
            plugins = pluginsByXID.remove(xid);
        }
        if (plugins != null) {
            for (PARPlugin plugin : plugins) {
                plugin.transactionComplete();
            }
        }
    }

    private void destroyIdle(DeployedPAR par) {
        synchronized (par.idle) {
            while (!par.idle.isEmpty()) {
                destroyPlugin(par.idle.pop());
            }
        }
    }

    /** Destroys the idle instances of a PAR replaced or removed, and closes its class loader. */
    private void retire(DeployedPAR par) {
        destroyIdle(par);
        try {
            // An IOException from close is ignored, and the record is dropped anyway.
            par.classLoader.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }

    public synchronized void destroyPluginsFromGeneralPoolDueToShutdown() {
        // Covers shadowed PARs as well, since byFile holds all of them. Only idle instances are
        // destroyed here; instances out on loan are not tracked.
        for (DeployedPAR par : byFile.values()) {
            destroyIdle(par);
        }
    }
}
