/*
 * Loads the resource manager settings from an XML file into an RMConfiguration through the static
 * factory getConfiguration. The factory parses the document and then fills each field through
 * setters that turn text into numbers, booleans or log level indexes, throwing an Exception on bad
 * values. The plugin save and read intervals, the delete and release lock intervals, the
 * per-plugin logger map and the plugin log flag are static fields, so all instances share them and
 * every call to getConfiguration overwrites them. Deployer and Database sections are mandatory,
 * and pool timings are converted from seconds to milliseconds into a PMConfiguration held by each
 * instance.
 */
package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.XMLHelper;
import com.hp.ov.activator.util.XMLItem;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration contains all the parameters that can be set in the resmgr.xml file.
 */

public class RMConfiguration implements Serializable {

    // ETC Dir System property name
    public static final String ETC_CONFIG = "activator.dir.config";

    // VAR Dir System property name
    public static final String ACTIVATOR_VAR = "activator.dir.var";

    // JBoss deploy Dir System property name
    public static final String JBOSS_DEPLOY = "jboss.server.default.deploy";

    // Resource Manager XML config file
    public static final String RM_CONFIG = "resmgr.xml";



    // port
    private int port;

    /**
     * Set to true only when the SaveOldTransactions text is exactly "true"; the comparison is
     * case-sensitive, so "TRUE" leaves it false.
     */
    private boolean saveOldTransactions = false;

    /**
     * Stored exactly as read from VARDirectory, with no existence or format check.
     */
    private String varDirectory;

    private boolean enableRemoteDeployment = false;

    private boolean enableVersioning = false;

    /**
     * Kept as raw text; nothing in this class parses or validates it.
     */
    private String cacheExpiration;
   
    private String logClassName;

    /**
     * Index into Logger.LOG_LEVEL_NAMES chosen by setLogLevel, not a numeric value read from the
     * file.
     */
    private int logLevel = 0;

    private String logDirectory;

    /**
     * Mandatory: setLogMaxEntries rejects absent or non-numeric text, so loading fails without it.
     */
    private int logMaxEntries;

    /**
     * Stays 0 when Logger/log_max_files is absent; a negative value is rejected by the setter.
     */
    private int logMaxFiles = 0;

    private String logDateTimeFormat;
    
    /**
     * Boolean.parseBoolean result, so it is true only for "true" in any letter case and false for
     * absent text.
     */
    private boolean logIndexed;

    private String deployer;

    /**
     * Name to value pairs from the Param elements under the first Deployer element; a repeated
     * name keeps the last value seen.
     */
    private HashMap deployerParams;

    private String databaseClassName;

    private HashMap databaseParams;

    /**
     * Held in milliseconds: DisabledTaskDelay is read in seconds and multiplied by 1000, so 5
     * becomes 5000; it stays 0 when the element is absent.
     */
    private int disabledTaskDelay = 0;

    /**
     * Used by setLockMonitorThreadSleepInterval when LockMonitorThreadSleepInterval is missing.
     */
    public static final int DEFAULT_LOCK_MONITOR_THREAD_SI = 1000;

    /**
     * Fallback for TestSleepInterval; getConfiguration passes it back as text through the same
     * setter as a configured value.
     */
    public static final int DEFAULT_SLEEP_INTERVAL = 0;

    /**
     * Fallback for TakeOverSleepInterval, applied the same way as DEFAULT_SLEEP_INTERVAL.
     */
    public static final int DEFAULT_TAKE_OVER_SLEEP_INTERVAL = 0;

    /**
     * Fallbacks for the four static plugin and lock intervals when their elements are absent.
     */
    private static final long DEFAULT_PLUGIN_SAVEDATA_SLEEP_INTERVAL = 0;

    private static final long DEFAULT_PLUGIN_READDATA_SLEEP_INTERVAL = 0;

    private static final long DEFAULT_DELETE_LOCK_SLEEP_INTERVAL = 0;

    private static final long DEFAULT_RELEASE_LOCK_SLEEP_INTERVAL = 0;

    /**
     * Texts of every DisableAtomicTask element anywhere in the document, in document order; an
     * empty array when there are none.
     */
    private String[] disabledTasks;

    /**
     * Read back through getLockMonitorThreadInterval, whose name differs from the field.
     */
    private int lockMonitorThreadSleepInterval;

    private int testSleepInterval;

    private int takeOverSleepInterval;

    /**
     * Static, so the value comes from the most recent getConfiguration call rather than from this
     * instance.
     */
    private static long pluginSaveDataSleepInterval;

    private static long pluginReadDataSleepInterval;

    /**
     * Raw text of PluginMonitorPollInterval, or whatever XMLItem.getItem yields when it is absent;
     * no conversion happens here.
     */
    private String pluginMonitorPollInterval;

    private static long deleteLockSleepInterval;

    private static long releaseLockSleepInterval;

    /**
     * Keys are "namespace-name" in lower case; the map is replaced by a new empty one at the start
     * of every getConfiguration, so a file without PluginLogs leaves it empty.
     */
    private static HashMap<String, PluginLoggerBean> pluginLogger;

    /**
     * True when the last loaded document had at least one PluginLogs element.
     */
    private static boolean pluginLogConfigured = false;

    /**
     * Each instance owns its own pool settings, filled in at the end of getConfiguration.
     */
    private PMConfiguration poolManagerConfiguration = new PMConfiguration();

    /**
     * Leaves every field at its declared default; instances are filled through getConfiguration,
     * whose setters are private.
     */
    protected RMConfiguration() {

    }


    /**
     * Builds and validates a complete configuration in one pass; any invalid or missing mandatory
     * value aborts with an exception and no configuration is returned.
     */
    public static RMConfiguration getConfiguration(File configFile) throws Exception {
        RMConfiguration configuration = new RMConfiguration();
        // The shared plugin map is cleared before parsing, so even a load that later fails has
        // already discarded the previous plugin entries.
        pluginLogger = new HashMap<String, PluginLoggerBean>();
        Document doc = XMLHelper.parse(configFile, true, null, null);
        // Port is mandatory: absent or non-numeric text makes Integer.valueOf throw
        // NumberFormatException, which propagates unwrapped.
        configuration.setPort(Integer.valueOf(XMLItem.getItem(doc, "Port")));
        configuration.setVarDirectory(XMLItem.getItem(doc, "VARDirectory"));

        String saveOldTrans = XMLItem.getItem(doc, "SaveOldTransactions");
        if (saveOldTrans != null && saveOldTrans.equals("true")) {
            configuration.setSaveOldTransactions(true);
        }

        String enableRemoteDeployment = XMLItem.getItem(doc, "EnableRemoteDeployment");
        if (enableRemoteDeployment != null && enableRemoteDeployment.equals("true")) {
            configuration.setEnableRemoteDeployment(true);
        }

        String enableVersioning = XMLItem.getItem(doc, "EnableVersioning");
        if (enableVersioning != null && enableVersioning.equals("true")) {
            configuration.setEnableVersioning(true);
        }

        String cacheExpiration = XMLItem.getItem(doc, "CacheExpiration");
        configuration.setCacheExpiration(cacheExpiration);

        configuration.setLogClassName(XMLItem.getItem(doc, "Logger/ClassName"));
        configuration.setLogDirectory(XMLItem.getItem(doc, "Logger/log_directory"));
        // Throws unless the text exactly matches a name in Logger.LOG_LEVEL_NAMES, which includes
        // the case where the element is absent.
        configuration.setLogLevel(XMLItem.getItem(doc, "Logger/log_level"));
        // Throws when the element is absent or not an integer.
        configuration.setLogMaxEntries(XMLItem.getItem(doc, "Logger/log_max_entries"));
        // Optional; absence keeps the default of 0.
        configuration.setLogMaxFiles(XMLItem.getItem(doc, "Logger/log_max_files"));
        configuration.setLogDateTimeFormat(XMLItem.getItem(doc, "Logger/date_time_format"));
        configuration.setLogIndexed(XMLItem.getItem(doc, "Logger/index"));

        // the setter falls back to the default when the value is absent
        configuration.setLockMonitorThreadSleepInterval(XMLItem.getItem(doc, "LockMonitorThreadSleepInterval"));

        // An absent element falls back to the default, but present non-numeric text makes the
        // setter throw NumberFormatException.
        String testSI = XMLItem.getItem(doc, "TestSleepInterval");
        if (testSI != null) {
            configuration.setTestSleepInterval(testSI);
        } else {
            configuration.setTestSleepInterval(Integer.toString(DEFAULT_SLEEP_INTERVAL));
        }

        String takeOverSI = XMLItem.getItem(doc, "TakeOverSleepInterval");
        if (takeOverSI != null) {
            configuration.setTakeOverSleepInterval(takeOverSI);
        } else {
            configuration.setTakeOverSleepInterval(Integer.toString(DEFAULT_TAKE_OVER_SLEEP_INTERVAL));
        }
        // These four values go into static fields shared by every instance, through setters that
        // throw NumberFormatException on non-numeric text.
        String pluginSaveDataSI = XMLItem.getItem(doc, "plugin_savedata_sleepinterval");
        if (pluginSaveDataSI != null) {
            configuration.setPluginSaveDataSleepInterval(pluginSaveDataSI);
        } else {
            configuration.setPluginSaveDataSleepInterval(Long.toString(DEFAULT_PLUGIN_SAVEDATA_SLEEP_INTERVAL));
        }
        String pluginReadDataSI = XMLItem.getItem(doc, "plugin_readdata_sleepinterval");
        if (pluginReadDataSI != null) {
            configuration.setPluginReadDataSleepInterval(pluginReadDataSI);
        } else {
            configuration.setPluginReadDataSleepInterval(Long.toString(DEFAULT_PLUGIN_READDATA_SLEEP_INTERVAL));
        }
        String deleteLockSI = XMLItem.getItem(doc, "delete_lock_sleepinterval");
        if (deleteLockSI != null) {
            configuration.setDeleteLockSleepInterval(deleteLockSI);
        } else {
            configuration.setDeleteLockSleepInterval(Long.toString(DEFAULT_DELETE_LOCK_SLEEP_INTERVAL));
        }
        String releaseLockSI = XMLItem.getItem(doc, "release_lock_sleepinterval");
        if (releaseLockSI != null) {
            configuration.setReleaseLockSleepInterval(releaseLockSI);
        } else {
            configuration.setReleaseLockSleepInterval(Long.toString(DEFAULT_RELEASE_LOCK_SLEEP_INTERVAL));
        }

        // No default is applied here, unlike the neighbouring intervals.
        configuration.setPluginMonitorPollInterval(XMLItem.getItem(doc, "PluginMonitorPollInterval"));

        // Only the first Deployer element in document order is used, searched at any depth;
        // without one, loading stops with message 151.
        Element deployerElement = (Element)doc.getElementsByTagName("Deployer").item(0);
        if (deployerElement == null) {
            throw new Exception(MsgHandler.getString("151", "You must specify the class name for the deployer"));
        }
        // Param elements are collected at any depth under that Deployer; a blank or
        // whitespace-only name aborts loading, and a repeated name overwrites the earlier value.
        NodeList nl = deployerElement.getElementsByTagName("Param");
        configuration.setDeployerParams(new HashMap());
        for (int i = 0; i < nl.getLength(); i++) {
            Element element = (Element)nl.item(i);
            String name = element.getAttribute("name");
            String value = element.getAttribute("value");
            if (name == null || name.trim().equals("")) {
                throw new Exception(MsgHandler.getString("150", "Param name cannot be empty"));
            }
            configuration.getDeployerParams().put(name, value);
        }

        // Checked after the params, so a bad Param name is reported before a missing ClassName;
        // both missing cases share message 151.
        configuration.setDeployer(XMLItem.getItem(doc, "Deployer/ClassName"));
        if (configuration.getDeployer() == null) {
            throw new Exception(MsgHandler.getString("151", "You must specify the class name for the deployer"));
        }

        // Same rules as the Deployer section: first Database element, DBParam entries with
        // non-blank names, and a mandatory ClassName, reported with messages 153 and 152.
        Element databaseElement = (Element)doc.getElementsByTagName("Database").item(0);
        if (databaseElement == null) {
            throw new Exception(MsgHandler.getString("153", "You must specify the class name for the Database"));
        }
        nl = databaseElement.getElementsByTagName("DBParam");
        configuration.setDatabaseParams(new HashMap());
        for (int i = 0; i < nl.getLength(); i++) {
            Element element = (Element)nl.item(i);
            String name = element.getAttribute("name");
            String value = element.getAttribute("value");
            if (name == null || name.trim().equals("")) {
                throw new Exception(MsgHandler.getString("152", "Database Param name cannot be empty"));
            }
            configuration.getDatabaseParams().put(name, value);
        }

        configuration.setDatabaseClassName(XMLItem.getItem(doc, "Database/ClassName"));
        if (configuration.getDatabaseClassName() == null) {
            throw new Exception(MsgHandler.getString("153", "You must specify the class name for the Database"));
        }

        Vector disabledTasks = new Vector();
        // Matches DisableAtomicTask anywhere in the document, not only inside one section;
        // whitespace-only names are rejected, and accepted names are stored untrimmed.
        nl = doc.getElementsByTagName("DisableAtomicTask");
        for (int i = 0; i < nl.getLength(); i++) {
            String taskName = nl.item(i).getTextContent();
            if (taskName == null || taskName.trim().equals("")) {
                throw new Exception(MsgHandler.getString("154", "DisableAtomicTask name cannot be empty"));
            }
            disabledTasks.add(taskName);
        }

        // The array is sized to the vector first, so toArray fills that same array in place and
        // the stored reference ends up holding the names.
        configuration.setDisabledTasks(new String[disabledTasks.size()]);
        disabledTasks.toArray(configuration.getDisabledTasks());

        // Non-numeric text makes Integer.valueOf throw NumberFormatException.
        String strVal = XMLItem.getItem(doc, "DisabledTaskDelay");
        if (strVal != null) {
            configuration.setDisabledTaskDelay(Integer.valueOf(strVal).intValue() * 1000);
        }

        // Read the log details for the specified plugins
        NodeList specificPluginLogDetail = doc.getElementsByTagName("PluginLogs");
        // Any PluginLogs element turns on plugin logging, after which SpecificPlugin entries are
        // read from the whole document, not only from inside PluginLogs.
        if (specificPluginLogDetail.getLength() != 0) {
            RMConfiguration.getPluginLoggerDetails(doc, configuration);
            pluginLogConfigured = true;
        } else {
            pluginLogConfigured = false;
        }

        // read pool manager configuration
        configuration.poolManagerConfiguration.setRedirectionRetrySleep(parseSecondsToMillis(doc, "Pooling/RedirectionRetrySleep"));
        configuration.poolManagerConfiguration.setConnProvDefaultInitTOut(parseSecondsToMillis(doc, "Pooling/DefaultSubPoolInitTimeout"));
        configuration.poolManagerConfiguration.setConnProvDefaultCreationTOut(parseSecondsToMillis(doc, "Pooling/DefaultSubPoolCreationTimeout"));
        configuration.poolManagerConfiguration.setConnProvDefaultVerificationTOut(parseSecondsToMillis(doc, "Pooling/DefaultSubPoolVerificationTimeout"));
        configuration.poolManagerConfiguration.setConnProvDefaultCleanDestructionTOut(parseSecondsToMillis(doc,
            "Pooling/DefaultSubPoolCleanDestructionTimeout"));
        configuration.poolManagerConfiguration.setConnProvDefaultForcedDestructionTOut(parseSecondsToMillis(doc,
            "Pooling/DefaultSubPoolForcedDestructionTimeout"));
        configuration.poolManagerConfiguration.setConnProvDefaultCleanupDelay(parseSecondsToMillis(doc, "Pooling/DefaultSubPoolCleanupDelay"));

        return configuration;
    }

    /**
     * Reads one element as whole seconds and returns milliseconds, for example "30" gives 30000
     * and "-2" gives -2000; absent or empty text gives -1, and non-numeric text raises an
     * Exception whose message names the XML path.
     */
    public static long parseSecondsToMillis(Document doc, String xMLPath) throws Exception {
        String valueStr = XMLItem.getItem(doc, xMLPath);
        if (valueStr == null || valueStr.length() == 0) {
            return -1;
        }
        try {
            // Convert the value from seconds to ms
            return Long.valueOf(valueStr).longValue() * 1000;
        } catch (NumberFormatException e) {
            throw new Exception(MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), xMLPath));
        }
    }

    /**
     * This method parses the plugin entries in the config xml
     * @param document document
     * @param configuration : RMConfiguration instance
     * @throws Exception : when a plugin entry cannot be read
     */
    private static void getPluginLoggerDetails(Document document, RMConfiguration configuration) throws Exception {

        // Declared outside the try so the catch below can rethrow after logging.
        NodeList specificPlugins = null;
        Element specificPlugin = null;

        try {
            // Collects SpecificPlugin elements at any depth in the document.
            specificPlugins = document.getElementsByTagName("SpecificPlugin");
            System.out.println("size is " + specificPlugins.getLength());
            // Replaces the map again, so only entries from this document survive.
            pluginLogger = new HashMap<String, PluginLoggerBean>();

            for (int i = 0; i < specificPlugins.getLength(); ++i) {

                // A fresh bean per entry; a skipped entry leaves no trace in the map.
                PluginLoggerBean loggerBean = new PluginLoggerBean();
                specificPlugin = (Element)specificPlugins.item(i);

                // Get the plugin Namespace
                Node myNode = specificPlugin.getElementsByTagName("namespace").item(0);
                // Only the first child node is read, so the namespace must be the element's
                // leading text; without it, GLOBAL is used.
                if ((myNode != null) && (myNode.getFirstChild() != null)) {
                    loggerBean.setNameSpace(myNode.getFirstChild().getNodeValue());
                } else {
                    System.out.println(MsgHandler.getString("477", "NameSpace is not present... Setting the default namespace: Global..."));
                    loggerBean.setNameSpace("GLOBAL");
                }

                // Get the plugin class name
                myNode = specificPlugin.getElementsByTagName("name").item(0);
                // An entry without a name is skipped entirely, even though its namespace has
                // already been resolved.
                if (myNode == null || myNode.getFirstChild() == null) {
                    System.out.println(MsgHandler.getString("478", "Name is not present... Ignoring the Plugin entry!!!"));
                    continue;
                }
                // Builds the map key, for example namespace "Net" and name " Router " give
                // "net-router"; a later entry with the same key replaces the earlier one.
                loggerBean.setName(loggerBean.getNameSpace().toLowerCase().trim() + "-" + myNode.getFirstChild().getNodeValue().toLowerCase().trim());

                // get the Debug Level
                myNode = specificPlugin.getElementsByTagName("log_level").item(0);
                if ((myNode != null) && (myNode.getFirstChild() != null)) {
                    // An unknown level name throws, which is not caught per entry, so it aborts
                    // the whole load through the rethrow below; a missing level becomes 2.
                    loggerBean.setDebugLevel(RMConfiguration.calLogLevel(myNode.getFirstChild().getNodeValue()));
                } else {
                    System.out.println(MsgHandler.getString("479", "DebugLevel is not present... Setting the default debugLevel: Informative..."));
                    loggerBean.setDebugLevel(2);
                }

                // get the log directory
                myNode = specificPlugin.getElementsByTagName("log_directory").item(0);
                // Falls back to the global Logger/log_directory read earlier in getConfiguration.
                if ((myNode == null) || (myNode.getFirstChild() == null)) {
                    loggerBean.setDirectory(configuration.getLogDirectory());
                } else {
                    loggerBean.setDirectory(myNode.getFirstChild().getNodeValue());
                }

                // get the log size
                myNode = specificPlugin.getElementsByTagName("log_max_entries").item(0);
                // Missing size falls back to the global log_max_entries, while non-numeric text
                // only skips this entry and does not fail the load.
                if ((myNode == null) || (myNode.getFirstChild() == null)) {
                    loggerBean.setLogSize(configuration.getLogMaxEntries());
                } else {
                    try {
                        loggerBean.setLogSize(Integer.parseInt(myNode.getFirstChild().getNodeValue()));
                    } catch (NumberFormatException no) {
                        System.out.println(MsgHandler.getString("480",
                            "Ignoring the plugin entry because the log size is not a number!"));
                        continue;
                    }
                }
                // Same rule for log_max_files: global value when missing, entry skipped when not a
                // number; negative numbers are accepted here, unlike in setLogMaxFiles.
                myNode = specificPlugin.getElementsByTagName("log_max_files").item(0);
                if ((myNode == null) || (myNode.getFirstChild() == null)) {
                    loggerBean.setLogMaxFiles(configuration.getLogMaxFiles());
                } else {
                    try {
                        loggerBean.setLogMaxFiles(Integer.parseInt(myNode.getFirstChild().getNodeValue()));
                    } catch (NumberFormatException no) {
                        System.out.println(MsgHandler.getString("545",
                            "Ignoring the plugin entry because the log_max_files is not a number!"));
                        continue;
                    }
                }
                // Set only when present, trimmed; otherwise the bean keeps whatever it started
                // with rather than the global format.
                myNode = specificPlugin.getElementsByTagName("date_time_format").item(0);
                if ((myNode != null) && (myNode.getFirstChild() != null)) {
                    loggerBean.setLogDateTimeFormat(myNode.getFirstChild().getNodeValue().trim());
                }
                myNode = specificPlugin.getElementsByTagName("index").item(0);
                // Absent, empty or blank text gives false; otherwise Boolean.parseBoolean decides,
                // so any text other than "true" in some letter case also gives false.
                if ((myNode == null) || (myNode.getFirstChild() == null)|| (myNode.getFirstChild().getNodeValue() == null)
                    || myNode.getFirstChild().getNodeValue().trim().isEmpty()) {
                    loggerBean.setLogIndexed(false);
                } else {
                    loggerBean.setLogIndexed(Boolean.parseBoolean(myNode.getFirstChild().getNodeValue().trim()));
                }

                // Reached only by entries that passed every check above.
                pluginLogger.put(loggerBean.getName(), loggerBean);
            }

        } catch (Exception e) {
            // Any failure is printed to standard output and rethrown, so getConfiguration fails as
            // a whole.
            System.out.println(MessageFormat.format(MsgHandler.getString("481",
                "Exception received while trying to get plugin specific log entriees : {0}"), e.getMessage()));
            throw e;
        }
    }

    // /////////////
    // port

    private void setPort(int port) {
        // The setters in this class are private and are called only while getConfiguration builds
        // the instance; the synchronized getters read values that are not changed afterwards.
        this.port = port;
    }

    public synchronized int getPort() {
        return port;
    }

    // /////////////
    // saveOldTransactions

    private void setSaveOldTransactions(boolean saveOldTransactions) {
        this.saveOldTransactions = saveOldTransactions;
    }

    public synchronized boolean isSaveOldTransactions() {
        return saveOldTransactions;
    }

    // /////////////
    // VarDirectory

    private void setVarDirectory(String varDirectory) {
        this.varDirectory = varDirectory;
    }

    public synchronized String getVarDirectory() {
        return varDirectory;
    }

    // //////////////////////////
    // enableRemoteDeployment

    private void setEnableRemoteDeployment(boolean enableRemoteDeployment) {
        this.enableRemoteDeployment = enableRemoteDeployment;
    }

    public synchronized boolean isEnableRemoteDeployment() {
        return enableRemoteDeployment;
    }

    // //////////////////////////
    // enableVersioning

    private void setEnableVersioning(boolean enableVersioning) {
        this.enableVersioning = enableVersioning;
    }

    public synchronized boolean isEnableVersioning() {
        return enableVersioning;
    }

    // ///////////////////////////
    // cacheExpiration

    private void setCacheExpiration(String value) {
        this.cacheExpiration = value;
    }

    public synchronized String getCacheExpiration() {
        return cacheExpiration;
    }

    // /////////////
    // logClassName

    private void setLogClassName(String logClassName) {
        this.logClassName = logClassName;
    }

    public synchronized String getLogClassName() {
        return logClassName;
    }

    // /////////////
    // logLevel

    private void setLogLevel(String logLevelName) throws Exception {
        // Linear, case-sensitive search of Logger.LOG_LEVEL_NAMES; the matching position becomes
        // the level, so the third name gives 2.
        int i;
        for (i = 0; i < Logger.LOG_LEVEL_NAMES.length; i++) {
            if (Logger.LOG_LEVEL_NAMES[i].equals(logLevelName)) {
                logLevel = i;
                break;
            }
        }
        // The counter reaches the array length only when nothing matched, including for null
        // input, because equals with null is false.
        if (i == Logger.LOG_LEVEL_NAMES.length)
            throw new Exception(MessageFormat.format(MsgHandler.getString("155", "Invalid value for {0}: {1}"), "Logger/log_level", logLevelName));
    }

    /**
     * Same search as setLogLevel but returns the index without storing it, so it can serve
     * per-plugin entries; the error names "log_level" instead of "Logger/log_level".
     */
    private static int calLogLevel(String logLevelName) throws Exception {
        int i;
        for (i = 0; i < Logger.LOG_LEVEL_NAMES.length; i++) {
            if (Logger.LOG_LEVEL_NAMES[i].equals(logLevelName)) {
                break;
            }
        }
        if (i == Logger.LOG_LEVEL_NAMES.length)
            throw new Exception(MessageFormat.format(MsgHandler.getString("155", "Invalid value for {0}: {1}"), "log_level", logLevelName));

        return i;

    }

    public synchronized int getLogLevel() {
        return logLevel;
    }

    // //////////////////
    // logDirectory

    private void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    public synchronized String getLogDirectory() {
        return logDirectory;
    }

    // ////////////////
    // logMaxEntries

    private void setLogMaxEntries(String logMaxEntries) throws Exception {
        // Null text also ends in NumberFormatException, so an absent element is reported as an
        // invalid value.
        try {
            this.logMaxEntries = Integer.parseInt(logMaxEntries);
        } catch (NumberFormatException e) {
            throw new Exception(MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), "Logger/log_max_entries"));
        }
    }

    public synchronized int getLogMaxEntries() {
        return (logMaxEntries);
    }

    // ----------- logMaxFiles
    private void setLogMaxFiles(String logMaxFiles) throws Exception {
        if (logMaxFiles == null) {
            // element absent in resmgr.xml... default is already set to 0.
            return;
        }
        try {
            this.logMaxFiles = Integer.parseInt(logMaxFiles);
            // This throw is not a NumberFormatException, so it passes through the catch below
            // unchanged with the same message.
            if (this.logMaxFiles < 0) {
                throw new Exception(MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), "Logger/log_max_files"));
            }
        } catch (NumberFormatException e) {
            throw new Exception(MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), "Logger/log_max_files"));
        }
    }

    public synchronized int getLogMaxFiles() {
        return (logMaxFiles);
    }

    // ----------- logDateTimeFormat
    private void setLogDateTimeFormat(String logDateTimeFormat) throws Exception {
        this.logDateTimeFormat = logDateTimeFormat;
    }

    public synchronized String getLogDateTimeFormat() {
        return (logDateTimeFormat);
    }

    // ----------------- logIndexed
    private void setLogIndexed(String logIndexed) throws Exception {

        // Parsing never fails; null or any text other than "true" in some letter case gives false.
        this.logIndexed = Boolean.parseBoolean(logIndexed);
    }
    
    public boolean isLogIndexed() {
        return (logIndexed);
    }

    // //////////////////
    // Deployer

    private void setDeployer(String deployer) {
        this.deployer = deployer;
    }

    public synchronized String getDeployer() {
        return (deployer);
    }

    // //////////////////
    // DeployerParams

    private void setDeployerParams(HashMap deployerParams) {
        this.deployerParams = deployerParams;
    }

    /**
     * Returns the stored map itself, so changes made by a caller alter this configuration.
     */
    public synchronized HashMap getDeployerParams() {
        return deployerParams;
    }

    // //////////////////
    // DisabledTaskDelay

    private void setDisabledTaskDelay(int disabledTaskDelay) {
        this.disabledTaskDelay = disabledTaskDelay;
    }

    /**
     * Milliseconds, already multiplied by 1000 during loading.
     */
    public synchronized int getDisabledTaskDelay() {
        return (disabledTaskDelay);
    }

    // //////////////////
    // DisabledTasks

    private void setDisabledTasks(String[] disabledTasks) {
        this.disabledTasks = disabledTasks;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    public synchronized String[] getDisabledTasks() {
        return (disabledTasks);
    }

    // //////////////////
    // DBParams

    public final HashMap getDatabaseParams() {
        // Public and unsynchronized, unlike most accessors here, so code outside the class can
        // replace the database settings after loading.
        return (databaseParams);
    }

    public final void setDatabaseParams(HashMap databaseParams) {
        this.databaseParams = databaseParams;
    }

    // --------------- DB Class Name
    public final String getDatabaseClassName() {
        return (databaseClassName);
    }

    public final void setDatabaseClassName(String className) {
        this.databaseClassName = className;
    }

    // --------------- LockMonitorThreadInterval
    public final int getLockMonitorThreadInterval() {
        return lockMonitorThreadSleepInterval;
    }

    /**
     * Null selects DEFAULT_LOCK_MONITOR_THREAD_SI; non-numeric text throws NumberFormatException.
     */
    public final void setLockMonitorThreadSleepInterval(String value) {
        if (value != null) {
            lockMonitorThreadSleepInterval = Integer.valueOf(value).intValue();
        } else {
            lockMonitorThreadSleepInterval = DEFAULT_LOCK_MONITOR_THREAD_SI;
        }
    }

    // ------------------- TestSleepInterval
    public final void setTestSleepInterval(String value) {
        // Null text throws NumberFormatException, which is why getConfiguration substitutes the
        // default string before calling it.
        testSleepInterval = Integer.valueOf(value).intValue();
    }

    public final int getTestSleepInterval() {
        return testSleepInterval;
    }

    // ------------------- TakeOverSleepInterval
    public final void setTakeOverSleepInterval(String value) {
        takeOverSleepInterval = Integer.valueOf(value).intValue();
    }

    public final int getTakeOverSleepInterval() {
        return takeOverSleepInterval;
    }

    /**
     * Instance method that writes a static field, so calling it on any instance changes the value
     * seen by all.
     */
    public void setPluginSaveDataSleepInterval(String value) {
        pluginSaveDataSleepInterval = Long.valueOf(value).longValue();
    }

    /**
     * Static, so it answers without an instance; before any configuration is loaded it returns 0.
     */
    public static long getPluginSaveDataSleepInterval() {
        return pluginSaveDataSleepInterval;
    }

    public static long getPluginReadDataSleepInterval() {
        return pluginReadDataSleepInterval;
    }

    public void setPluginReadDataSleepInterval(String value) {
        pluginReadDataSleepInterval = Long.valueOf(value).longValue();
    }

    /**
     * May be null when PluginMonitorPollInterval was absent, since no default is applied.
     */
    public synchronized String getPluginMonitorPollInterval() {
        return pluginMonitorPollInterval;
    }

    private void setPluginMonitorPollInterval(String pluginMonitorPollInterval) {
        this.pluginMonitorPollInterval = pluginMonitorPollInterval;
    }

    public static long getDeleteLockSleepInterval() {
        return deleteLockSleepInterval;
    }

    /**
     * Private, yet it writes a static field shared by every instance.
     */
    private void setDeleteLockSleepInterval(String value) {
        deleteLockSleepInterval = Long.valueOf(value).longValue();
    }

    public static long getReleaseLockSleepInterval() {
        return releaseLockSleepInterval;
    }

    private void setReleaseLockSleepInterval(String value) {
        releaseLockSleepInterval = Long.valueOf(value).longValue();
    }

    /**
     * Returns the shared map itself; it is null until getConfiguration has run once.
     */
    public static HashMap<String, PluginLoggerBean> getPluginLogger() {
        return pluginLogger;
    }

    /**
     * Reflects only the most recently loaded document.
     */
    public static boolean getPluginLogConfigured() {
        return pluginLogConfigured;
    }

    /**
     * Timeouts inside are in milliseconds, or -1 where the Pooling element was absent.
     */
    public PMConfiguration getPMConfiguration() {
        return poolManagerConfiguration;
    }
}
