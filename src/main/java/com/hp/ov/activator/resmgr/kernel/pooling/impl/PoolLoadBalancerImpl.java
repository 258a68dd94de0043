package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.pooling.PoolLoadBalancer;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.AttributeTable;
import com.hp.ov.activator.util.xml.XMLHandler;
import com.hp.ov.activator.util.xml.XMLHandlerException;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for supporting a) distribution of pools among cluster nodes and b) substitution of a pool
 * that is not owned by a node with another with the same characteristics owned by that node.
 * <p>
 * Use of any of the public methods is thread safe.
 */
public class PoolLoadBalancerImpl implements PoolLoadBalancer
{

    /**
     * Name of init parameter (or attribute) that provides path of configuration file.
     */
    public static final String CONFIG_PARAM = "cfg";

    /**
     * Constants for locating pool substitution name groups and patterns in configuration file.
     */
    private final static String XPATH_POOL_GROUPS_NAMES = "/PoolLoadBalancerConfiguration/PoolGroups/PoolGroup/@name";
    private final static String XPATH_POOL_HOSTS_NAMES = "/PoolLoadBalancerConfiguration/PoolHosts/PoolHost/@name";
    private final static String XPATH_FORMAT_POOL_GROUP_PATTERNS =
        "/PoolLoadBalancerConfiguration/PoolGroups/PoolGroup[{0}]/Pattern";
    private final static String XPATH_FORMAT_POOL_HOST_PATTERNS =
        "/PoolLoadBalancerConfiguration/PoolHosts/PoolHost[{0}]/Pattern";

    private final static String XPATH_POOL_GROUPS_CACHE_SIZE =
        "/PoolLoadBalancerConfiguration/PoolGroups/@cacheSize";
    private final static String XPATH_POOL_HOSTS_CACHE_SIZE =
        "/PoolLoadBalancerConfiguration/PoolHosts/@cacheSize";

    /**
     * Simple logger passed in on initialisation.
     */
    private SimpleLogger logger;

    /**
     * Name of this cluster node. Used to obtain pool/host mappings.
     */
    private String localClusterNodeName;

    /**
     * Map between pool substitution patterns and pool substitution group names.
     */
    private Map<Pattern, String> poolsSubstitutions = new LinkedHashMap<Pattern, String>();

    /**
     * Guards poolsSubstitutions. The false argument selects a non-fair lock.
     */
    private ReadWriteLock poolsSubstitutionsLock = new ReentrantReadWriteLock(false);

    /**
     * Map between host distribution patterns and host names.
     */
    private Map<Pattern, String> poolsDistributions = new LinkedHashMap<Pattern, String>();

    /**
     * Guards poolsDistributions. The false argument selects a non-fair lock.
     */
    private ReadWriteLock poolsDistributionsLock = new ReentrantReadWriteLock(false);

    /**
     * Default cache size for pool groups and the initial value for the actual cache.
     */
    public static int DEFAULT_POOL_GROUP_CACHE_SIZE = 50;
    private int poolGroupCacheSize = DEFAULT_POOL_GROUP_CACHE_SIZE;

    /**
     * A cache recording the latest pool - pool group mappings.
     */
    private Map<String, String> poolGroupCache = new LinkedHashMap<String, String>(DEFAULT_POOL_GROUP_CACHE_SIZE);

    /**
     * Reverse of poolGroupCache: maps each pool group name to the IDs of the cached pools belonging to it.
     */
    private Map<String, Set<String>> groupPoolsCache = new HashMap<String, Set<String>>(DEFAULT_POOL_GROUP_CACHE_SIZE);

    /**
     * Guards poolGroupCache, groupPoolsCache and their replacement during init.
     */
    private Object groupsCachesMutex = new Object();

    /**
     * Default cache size for pool hosts and the initial value for the actual cache.
     */
    public static int DEFAULT_POOL_HOST_CACHE_SIZE = 50;
    private int poolHostCacheSize = DEFAULT_POOL_HOST_CACHE_SIZE;

    /**
     * A cache recording the latest pool - pool host mappings.
     */
    private Map<String, String> poolHostCache = new LinkedHashMap<String, String>(DEFAULT_POOL_HOST_CACHE_SIZE);

    /**
     * Reverse of poolHostCache: maps each host name to the IDs of the cached pools hosted by it.
     */
    private Map<String, Set<String>> hostPoolsCache = new HashMap<String, Set<String>>(DEFAULT_POOL_HOST_CACHE_SIZE);

    /**
     * Guards poolHostCache, hostPoolsCache and their replacement during init.
     */
    private Object hostsCachesMutex = new Object();

    /**
     * IDs of the XPath expressions used to read the cache sizes.
     */
    private static final String poolGroupCacheSizeID = "poolGroupCacheSize";
    private static final String poolHostCacheSizeID = "poolHostCacheSize";

    /**
     * a dummy name for an expression used to run an XPath query - the name does not really matter
     */
    private static final String XPATH_EXP_NAME_DUMMY = "dummy";

    /**
     * Initialises the load balancer from its configuration file. If the file cannot be read, a warning is logged and
     * no load balancing is configured.
     *
     * @param logger
     *            simple logger to be passed to object
     * @param localClusterNodeName
     *            name of this cluster node
     * @param params
     *            optional parameters; {@link #CONFIG_PARAM} overrides the configuration file path
     * @throws PoolingException
     */
    @Override
    public void init(SimpleLogger logger, String localClusterNodeName, AttributeTable params) throws PoolingException
    {
        if (logger == null)
        {
            throw new NullPointerException("PoolLoadBalancerImpl.init: logger");
        }

        // An empty node name is rejected the same way as null, since it could never identify a
        // node in distribute.
        if (Helper.Strings.isEmptyString(localClusterNodeName))
        {
            throw new NullPointerException("PoolLoadBalancerImpl.init: localClusterNodeName");
        }

        this.logger = logger;
        this.localClusterNodeName = localClusterNodeName;

        // Load pool substitution configuration file.

        String cfg =
            System.getProperty("activator.dir.config") + File.separator + "pool_load_balancer.xml";
        // The cfg parameter replaces the default path entirely. The schema file is still always
        // taken from the activator.dir.config directory.
        if (params != null && params.containsAttribute(CONFIG_PARAM))
        {
            cfg = params.getAttribute(CONFIG_PARAM);
        }

        File cfgFile = new File(cfg);
        // Returning here leaves both pattern maps and all caches as they were. On a repeated init,
        // the earlier configuration stays in force.
        if (!cfgFile.exists() || !cfgFile.canRead())
        {
            this.logger.warning(MessageFormat.format(MsgHandler.getString("516",
                "PoolLoadBalancerImpl.init: Could not read or access configuration file \"{0}\". No load balancing will be performed."),
                                                     cfg));
            return;
        }

        XMLHandler h;
        try
        {
            // The namespace prefix map is set to a single empty prefix/URL pair.
            h = new XMLHandler("W3CSchema", 4);
            h.setDefinitionFile(System.getProperty("activator.dir.config") + File.separator +
                "pool_load_balancer.xsd");
            h.setXmlFile(cfgFile);
            h.setValidate(true);
            h.setNamespacePrefixURLMap(Helper.Collections.merge(
                new HashMap<String, String>(),
                Arrays.asList(""),
                Arrays.asList("")));
            // The file is validated against the schema before any XPath query, so a file that
            // fails validation changes none of the maps or caches.
            h.validate();
        }
        catch (XMLHandlerException xmlhe)
        {
            throw new PoolingException(PoolingException.UNKNOWN_REASON, xmlhe);
        }

        // Each map is cleared and refilled under its own write lock, so readers never see a
        // half-built map. The two maps are swapped one after the other, not atomically together.
        poolsSubstitutionsLock.writeLock().lock();
        try
        {
            poolsSubstitutions.clear();
            extractPatternGroup(this.poolsSubstitutions,
                                h,
                                XPATH_POOL_GROUPS_NAMES,
                                XPATH_FORMAT_POOL_GROUP_PATTERNS);
        }
        finally
        {
            poolsSubstitutionsLock.writeLock().unlock();
        }

        poolsDistributionsLock.writeLock().lock();
        try
        {
            poolsDistributions.clear();
            extractPatternGroup(this.poolsDistributions,
                                h,
                                XPATH_POOL_HOSTS_NAMES,
                                XPATH_FORMAT_POOL_HOST_PATTERNS);
        }
        finally
        {
            poolsDistributionsLock.writeLock().unlock();
        }

        // read cache sizes

        Map<String, String> xpaths = new HashMap<String, String>();
        h.setXpaths(Helper.Collections.merge(
            xpaths,
            Arrays.asList(poolGroupCacheSizeID, poolHostCacheSizeID),
            Arrays.asList(XPATH_POOL_GROUPS_CACHE_SIZE, XPATH_POOL_HOSTS_CACHE_SIZE)));

        h.setXpathReturnTypes(Helper.Collections.merge(
            new HashMap<String, String>(),
            Arrays.asList(poolGroupCacheSizeID, poolHostCacheSizeID),
            Arrays.asList("String", "String")));

        Map<?, ?> cachesSizes;
        try
        {
            cachesSizes = h.processXPath();
        }
        catch (XMLHandlerException xmlhe)
        {
            throw new PoolingException(PoolingException.UNKNOWN_REASON, xmlhe);
        }

        // falls back to the default when the cache size is missing from the config file
        String poolGroupCacheSizeStr = (String) cachesSizes.get(poolGroupCacheSizeID);
        synchronized (groupsCachesMutex)
        {
            // A value that is not an integer makes Integer.parseInt throw NumberFormatException,
            // which is not wrapped. By then the pattern maps have already been replaced.
            poolGroupCacheSize =
                Helper.Strings.isEmptyString(poolGroupCacheSizeStr) ? DEFAULT_POOL_GROUP_CACHE_SIZE :
                    Integer.parseInt(poolGroupCacheSizeStr);
            // The caches are recreated, dropping all earlier entries, because they may hold names
            // from the previous patterns. The reverse cache is sized by pattern count because its
            // keys are names.
            poolGroupCache = new LinkedHashMap(poolGroupCacheSize);
            groupPoolsCache =
                new HashMap<String, Set<String>>(poolsSubstitutions.size());
        }

        // falls back to the default when the cache size is missing from the config file
        String poolHostCacheSizeStr = (String) cachesSizes.get(poolHostCacheSizeID);
        synchronized (hostsCachesMutex)
        {
            poolHostCacheSize =
                Helper.Strings.isEmptyString(poolHostCacheSizeStr) ? DEFAULT_POOL_HOST_CACHE_SIZE :
                    Integer.parseInt(poolHostCacheSizeStr);
            poolHostCache = new LinkedHashMap(poolHostCacheSize);
            hostPoolsCache =
                new HashMap<String, Set<String>>(poolsDistributions.size());
        }
    }

    private void extractPatternGroup(Map<Pattern, String> previousPatterns,
                                     XMLHandler h,
                                     String namesXpathPrefix,
                                     String patternsXpathFormatPrefix) throws PoolingException
    {
        Map<String, Object> patternOwnersInternal = new HashMap<String, Object>(); // used for duplicate pattern warnings

        // get pool names
        Map<String, String> xpaths = new HashMap<String, String>();
        h.setPreserveVariableIndex(false);
        h.setXpaths(Helper.Collections.merge(
            xpaths,
            Arrays.asList(XPATH_EXP_NAME_DUMMY),
            Arrays.asList(namesXpathPrefix)));

        h.setXpathReturnTypes(Helper.Collections.merge(
            new HashMap<String, String>(),
            Arrays.asList(XPATH_EXP_NAME_DUMMY),
            Arrays.asList("Array")));

        Iterator<Object> tempPoolNames; // used to move through the list of pool names
        // XPath positional predicates start at 1, so index n selects the n-th group or host
        // element. This keeps its patterns paired with the n-th name returned above.
        int index = 1; // counter to keep track of pool group index
        try
        {
            // Only one expression is registered, so the result map has exactly one entry, whose
            // value is the list of matches.
            tempPoolNames =
                ((List) ((Map.Entry) h.processXPath().entrySet().iterator().next()).getValue()).iterator();
        }
        catch (XMLHandlerException xmlhe)
        {
            throw new PoolingException(PoolingException.UNKNOWN_REASON, xmlhe);
        }

        while (tempPoolNames.hasNext())
        {

            String tempCurrPoolName = tempPoolNames.next().toString();

            // get pool patterns corresponding to pool name

            String patternsXpathCompletePrefix = MessageFormat.format(patternsXpathFormatPrefix,
                                                                      index++);
            h.setXpaths(Helper.Collections.merge(
                xpaths,
                Arrays.asList(XPATH_EXP_NAME_DUMMY),
                Arrays.asList(patternsXpathCompletePrefix)));

            h.setXpathReturnTypes(Helper.Collections.merge(
                new HashMap<String, String>(),
                Arrays.asList(XPATH_EXP_NAME_DUMMY),
                Arrays.asList("Array")));

            Iterator<Object> tempCurrPatternIterator; // used to move through the list of patterns
            try
            {
                tempCurrPatternIterator =
                    ((List) ((Map.Entry) h.processXPath().entrySet().iterator().next()).getValue()).iterator();
            }
            catch (XMLHandlerException xmlhe)
            {
                throw new PoolingException(PoolingException.UNKNOWN_REASON, xmlhe);
            }

            while (tempCurrPatternIterator.hasNext())
            {
                // Duplicates are detected by the pattern string, because Pattern does not override
                // equals and two compiled copies would both be kept as keys.
                String tempCurrPattern = tempCurrPatternIterator.next().toString();
                // When a pattern string is listed under several names, only the first owner in
                // file order keeps it; later ones are only logged.
                if (!patternOwnersInternal.containsKey(tempCurrPattern))
                {
                    // An invalid regular expression makes Pattern.compile throw
                    // PatternSyntaxException, which is not wrapped in PoolingException.
                    previousPatterns.put(Pattern.compile(tempCurrPattern), tempCurrPoolName);
                    patternOwnersInternal.put(tempCurrPattern, tempCurrPoolName);
                }
                else
                {
                    logger.warning(MessageFormat.format(MsgHandler.getString("517",
                        "The Pattern \"{0}\" for element \"{1}\" is preceded by the Pattern \"{2}\" for element \"{3}\""),
                                                        tempCurrPattern,
                                                        tempCurrPoolName,
                                                        tempCurrPattern,
                                                        patternOwnersInternal.get(tempCurrPattern)));
                }
            }
        }
    }

    /**
     * Maps a pool configuration to the cluster node that is supposed to maintain the pool.
     *
     * @param config
     *            the pool configuration
     * @return the name of the responsible cluster node, or null if the pool is unlimited, no pattern matches or the
     *         local node is responsible
     * @exception PoolingException
     */
    @Override
    public String distribute(PoolConfigurationDescriptor config) throws PoolingException
    {
        if (config == null)
        {
            throw new NullPointerException("PoolLoadBalancerImpl.distribute: config");
        }

        // Used later.
        String poolID = PoolConfigurationBean.getID(config);

        // if pool is an anonymous pool, then there is no pool manager responsible for it
        if (config.isUnlimited())
            return null;

        String poolName = findWithCache(poolID,
                                        hostsCachesMutex,
                                        poolHostCache,
                                        hostPoolsCache,
                                        poolHostCacheSize,
                                        poolsDistributionsLock,
                                        poolsDistributions);
        // A match naming this node, ignoring case, is reported as null, meaning the local node
        // handles the pool.
        return poolName == null ? null : (localClusterNodeName.compareToIgnoreCase(poolName) == 0 ? null : poolName);
    }

    /**
     * Maps a pool configuration to the corresponding pool with which it can be substituted in case this pool has not
     * been created yet.
     *
     * @param config
     *            the pool configuration
     * @return the name of the pool to use instead of the original one, or null if there is none
     * @exception PoolingException
     */
    @Override
    public String substitute(PoolConfigurationDescriptor config) throws PoolingException
    {
        if (config == null)
        {
            throw new NullPointerException("PoolLoadBalancerImpl.substitute: config");
        }

        String poolID = PoolConfigurationBean.getID(config);

        // Check if the pool is distributed to another node.

        if (distribute(config) == null)
        {
            return null;
        }

        // If so, get the name of the group.

        String poolGroup = findWithCache(poolID,
                                         groupsCachesMutex,
                                         poolGroupCache,
                                         groupPoolsCache,
                                         poolGroupCacheSize,
                                         poolsSubstitutionsLock,
                                         poolsSubstitutions);
        if (poolGroup == null)
        {
            return null;
        }

        // First get pool candidates for substitution.
        Set<String> poolGroupPools = null;
        synchronized (groupsCachesMutex)
        {
            Set<String> temp = groupPoolsCache.get(poolGroup);
            if (temp == null)
            {
                return null;
            }
            // Candidates come only from pools of this group that are currently in the group cache,
            // meaning pools already looked up and not yet evicted.
            poolGroupPools = new HashSet<String>(temp); // copy so the lock is held only briefly
        }

        // Then retrieve the set of pools maintained by the local node.
        Set<String> hostPools = null;
        synchronized (hostsCachesMutex)
        {
            Set<String> temp = null;
            // Host names are compared case-insensitively, as in distribute. If several keys differ
            // only in case, the last one iterated wins.
            for (Map.Entry<String, Set<String>> host : hostPoolsCache.entrySet())
            {
                temp = host.getKey().equalsIgnoreCase(localClusterNodeName) ? host.getValue() : temp;   // as distribute compares names
            }
            if (temp == null)
            {
                return null;
            }
            hostPools = new HashSet<String>(temp); // copy so the lock is held only briefly
        }

        // Keep only the group's pools that are maintained locally and return one of them.

        poolGroupPools.retainAll(hostPools);

        // The candidate set is a HashSet, so which locally hosted pool is returned when several
        // qualify is not defined.
        return poolGroupPools.isEmpty() ? null : poolGroupPools.iterator().next();
    }

    /**
     * A distinct String instance used as the "no pattern matched" marker. It is always compared
     * with == rather than equals, so a configured name with the same characters is never mistaken
     * for it. Caching it lets a miss be remembered without a second pattern scan.
     */
    private final static String UNSPECIFIED_CLASSIFICATION = new String();

    /**
     * Returns the name of the first entry in the patterns map whose pattern is matched by the pool ID argument. If no
     * such entry exists, it returns null. This operation is used to determine the pool group to which a particular
     * pool belongs or which node is responsible for maintaining a particular pool.
     *
     * @param id
     *            the pool ID to be used as input to all cached mappings
     * @param cacheLock
     *            mutex guarding both caches
     * @param cache
     *            the LRU cache recording the correspondence between pool IDs and names. This computation method
     *            modifies the contents of this cache!
     * @param reverseCache
     *            the cache recording the correspondence between names and pool IDs
     * @param cacheSize
     *            maximum size allowed for caches
     * @param patternsLock
     *            read write lock for patterns map
     * @param patterns
     *            the patterns map. This computation method does not modify the patterns.
     * @return the name of the first entry in the patterns map whose pattern is matched by the pool ID argument or null
     *         if no entry matching the pool ID argument is found
     */
    private static String findWithCache(String id,
                                        Object cacheLock,
                                        Map<String, String> cache,
                                        Map<String, Set<String>> reverseCache,
                                        int cacheSize,
                                        ReadWriteLock patternsLock,
                                        Map<Pattern, String> patterns)
    {
        Matcher m = null;

        // First check the cache.

        synchronized (cacheLock)
        {
            // Removing and then putting back an entry moves it to the end of the LinkedHashMap's
            // insertion order. The first entry the iterator returns is therefore the least
            // recently requested one, which the eviction step below relies on.
            String resultName = cache.remove(id);
            if (resultName != null) // the result may mark "not found"
            {
                // Cache lookup succeeded.
                // Record the lookup result by moving the entry to the end of the insertion order.
                cache.put(id, resultName);

                // A cached marker is turned back into null here, so callers never see the marker
                // itself.
                return resultName == UNSPECIFIED_CLASSIFICATION ? null : resultName;
            }
        }

        // If we are here, then the entry is not in the cache.

        // Iterate through the patterns and find the first one to match the input pool ID.

        // First we ensure that nobody else will invalidate the patterns argument while we iterate through it.
        patternsLock.readLock().lock();
        // Patterns are tried in the map's insertion order, which is the order they appear in the
        // configuration file, so the earliest matching pattern decides the name.
        m = Helper.Patterns.matchFirst(patterns.keySet().iterator(), id);
        patternsLock.readLock().unlock();

        // This object indicates that nothing was found.
        String resultName = m == null ? UNSPECIFIED_CLASSIFICATION : patterns.get(m.pattern());

        // Update the caches.

        synchronized (cacheLock)
        {
            // If the cache has reached its limit, then remove the least recently requested pool from the cache.
            if (cache.size() >= cacheSize)
            {
                // If the LRU entry exists, then remove it.

                Iterator<Map.Entry<String, String>> i =
                    cache.entrySet().iterator();

                if (i.hasNext())
                {
                    Map.Entry<String, String> leastRecentlyUsedCacheEntry = i.next();

                    i.remove(); // removes the entry from the cache itself

                    Set<String> reverseCacheEntry =
                        reverseCache.get(leastRecentlyUsedCacheEntry.getValue());

                    // Every cache entry has its ID in the reverse set of its name. That set must
                    // lose the ID, and an empty set must be dropped, or substitute would keep
                    // offering evicted pools.
                    reverseCacheEntry.remove(leastRecentlyUsedCacheEntry.getKey());

                    if (reverseCacheEntry.isEmpty())
                    {
                        reverseCache.remove(leastRecentlyUsedCacheEntry.getValue());
                    }
                }
            }

            // Now add the result to the caches.

            if (cacheSize > 0)
            {
                // The forward and reverse caches are always updated together under cacheLock.
                // substitute reads the reverse caches as the set of pools looked up so far.
                cache.put(id, resultName);

                Set<String> reverseCacheEntry = reverseCache.get(resultName);
                if (reverseCacheEntry == null)
                {
                    reverseCacheEntry = new HashSet<String>();
                    reverseCache.put(resultName, reverseCacheEntry);
                }
                reverseCacheEntry.add(id);
            }
        }

        return resultName == UNSPECIFIED_CLASSIFICATION ? null : resultName;
    }

    /**
     * Returns a copy of the pools substitution map.
     */
    public Map<Pattern, String> getPoolsSubstitutions()
    {
        poolsSubstitutionsLock.readLock().lock();
        // The copy is made under the read lock, so it reflects one complete configuration. The
        // Pattern keys are shared, not copied.
        Map<Pattern, String> result = new LinkedHashMap(poolsSubstitutions);
        poolsSubstitutionsLock.readLock().unlock();

        return result;
    }

    /**
     * Returns a copy of the pools distribution map.
     */
    public Map<Pattern, String> getPoolsDistributions()
    {
        poolsDistributionsLock.readLock().lock();
        // The copy is made under the read lock, so it reflects one complete configuration. The
        // Pattern keys are shared, not copied.
        Map<Pattern, String> result = new LinkedHashMap(poolsDistributions);
        poolsDistributionsLock.readLock().unlock();

        return result;
    }

    public int getPoolGroupCacheSize()
    {
        return poolGroupCacheSize;
    }

    public int getPoolHostCacheSize()
    {
        return poolHostCacheSize;
    }

}
