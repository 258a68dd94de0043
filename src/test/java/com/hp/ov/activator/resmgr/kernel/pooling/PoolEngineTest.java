/*
 * Tests the pooling engine piece by piece. It covers an AggregationObjectPool over commons-pool
 * sub-pools, and PoolLoadBalancerImpl deciding from host patterns which host a pool belongs to. It
 * also stores and finds pool configuration rows through PoolConfigurationBeanFactory on the
 * service's database, and checks small helpers for SQL value conversion, reusable statements and
 * wrapper equality.
 */
package com.hp.ov.activator.resmgr.kernel.pooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.resmgr.db.DBUtils;
import com.hp.ov.activator.resmgr.kernel.TestService;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBean;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.PoolConfigurationBeanFactory;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.PoolLoadBalancerImpl;
import com.hp.ov.activator.resmgr.kernel.pooling.impl.commons.AggregationObjectPool;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.StdoutSimpleLogger;
import com.hp.ov.activator.resmgr.kernel.pooling.util.WrapperImpl;
import com.hp.ov.activator.util.AttributeTable;
import com.hp.ov.activator.util.DBAccessFileReader;
import com.hp.ov.activator.util.DSDetails;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.Test;

/** The rules of the pool engine: aggregation of sub-pools, load balancing, the pool tables. */
public class PoolEngineTest {
    private static GenericObjectPool oneObjectPool(final String name) {
        // Each new object is a fresh StringBuilder, whose equals is identity, so an equal object
        // borrowed later is the very instance that was returned.
        GenericObjectPool pool = new GenericObjectPool(new BasePoolableObjectFactory() {
            public Object makeObject() {
                return new StringBuilder(name);
            }
        });
        // At most one object can be out, and the pool fails rather than waits when it is taken, so
        // a second borrow throws NoSuchElementException at once.
        pool.setMaxActive(1);
        pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
        return pool;
    }

    @Test
    public void aggregationBorrowsFromEachSubPoolUntilExhaustedAndTakesBack() throws Exception {
        AggregationObjectPool pool = new AggregationObjectPool(new StdoutSimpleLogger(), true, true);
        pool.addPool("a", AggregationObjectPool.wrap(oneObjectPool("a")), 1);
        pool.addPool("b", AggregationObjectPool.wrap(oneObjectPool("b")), 1);
        // With two sub-pools of one object each, two borrows take one from each and a third finds
        // both exhausted.
        Object first = pool.borrowObject();
        Object second = pool.borrowObject();
        assertNotSame(first, second);
        assertEquals(2, pool.getNumActive());
        try {
            pool.borrowObject();
            fail("borrowed a third object from two pools of one");
        } catch (NoSuchElementException expected) {
        }
        pool.returnObject(first);
        // Only sub-pool a has an idle object now, while b still lends second, so the next borrow
        // must hand back first itself.
        assertEquals(first, pool.borrowObject());

        pool.returnObject(first);
        pool.returnObject(second);
        // Replacing b with a pool whose objects are named c shows that getPool returns the pool
        // now registered under that name.
        pool.removePool("b");
        pool.addPool("b", AggregationObjectPool.wrap(oneObjectPool("c")), 1);
        assertEquals("c", pool.getPool("b").borrowObject().toString());
    }

    @Test
    public void loadBalancerDistributesPoolsToTheirHosts() throws Exception {
        File cfg = File.createTempFile("pool_load_balancer", ".xml");
        Files.write(cfg.toPath(), ("<PoolLoadBalancerConfiguration><PoolGroups/>"
            + "<PoolHosts><PoolHost name=\"other\"><Pattern>plugin\\.far.*</Pattern></PoolHost>"
            + "<PoolHost name=\"here\"><Pattern>plugin\\.near</Pattern></PoolHost></PoolHosts>"
            + "</PoolLoadBalancerConfiguration>").getBytes("UTF-8"));
        System.setProperty("activator.dir.config", "src/main/config");
        PoolLoadBalancerImpl balancer = new PoolLoadBalancerImpl();
        // The local host is here, and the configuration file's path is passed under CONFIG_PARAM.
        balancer.init(new StdoutSimpleLogger(), "here", new AttributeTable(Collections.singletonMap(PoolLoadBalancerImpl.CONFIG_PARAM, cfg.getPath())));
        // The assertions imply that patterns are matched against plug-in and pool name joined by a
        // dot: plugin.far1 matches other's pattern, plugin.near matches the local host's and gives
        // null, and plugin.elsewhere matches none and also gives null.
        assertEquals("other", balancer.distribute(limitedPool("plugin", "far1")));
        assertNull(balancer.distribute(limitedPool("plugin", "near")));
        assertNull(balancer.distribute(limitedPool("plugin", "elsewhere")));
    }

    /**
     * A pool for the given plug-in and pool name, with one connection provider limited to two
     * connections.
     */
    private static PoolConfigurationDescriptor limitedPool(String plugIn, String name) {
        PoolConfigurationDescriptor config = new PoolConfigurationDescriptor();
        config.setPlugInName(plugIn);
        config.setPoolName(name);
        PoolConnectionProviderConfigurationDescriptor provider = new PoolConnectionProviderConfigurationDescriptor();
        provider.setMaxConnections(2L);
        config.getConnectionProviderConfigurations().add(provider);
        return config;
    }

    @Test
    public void poolConfigurationIsStoredAndFoundByItsKey() throws Exception {
        // Starts the shared service first; loading TestService also sets the JNDI properties that
        // the data source lookup below depends on.
        TestService.get();
        DSDetails ds = DBUtils.getDataSourceDetails("java:/hpsa/jdbc/resmgrDB");
        DBAccessFileReader credentials = DBAccessFileReader.getDBAccessCredentials("src/main/config/dbAccess.cfg");
        ds.username = credentials.getDbUsername();
        ds.password = credentials.getDbPassword();
        try (Connection con = DBUtils.getDBConnection(ds); Statement st = con.createStatement()) {
            // Removes rows left by earlier runs so exactly one row is found for this key.
            st.executeUpdate("DELETE FROM PoolConfig WHERE PlugInName = 'enginetest'");
            PoolConfigurationBeanFactory factory = new PoolConfigurationBeanFactory(new StdoutSimpleLogger());
            PoolConfigurationDescriptor config = limitedPool("enginetest", "p1");
            config.setPoolTimeout(1000L);
            config.setDescription("stored");
            factory.insertBeans(con, Arrays.asList(factory.createBean(config)));
            List<PoolConfigurationBean> found = factory.findBeanByDefaultKey(con, "enginetest", "p1");
            assertEquals(1, found.size());
            assertEquals(Long.valueOf(1000), found.get(0).getPoolTimeout());
            assertEquals("stored", found.get(0).getDescription());

            Helper.SQL.InterruptibleStatement statement = new Helper.SQL.InterruptibleStatement(con.createStatement());
            // Two queries on the same wrapped statement check that it can run again after the
            // first.
            assertTrue(statement.execute("SELECT 1"));
            assertTrue(statement.execute("SELECT 2"));
            statement.close();
        }
    }

    @Test
    public void sqlValuesAreConvertedToTheirTypeAndWrappersEqualThemselves() throws Exception {
        // A null first argument with a GregorianCalendar value and target java.sql.Date yields a
        // java.sql.Date.
        assertTrue(Helper.SQL.convertToSQL(null, java.sql.Date.class, new GregorianCalendar()) instanceof java.sql.Date);
        WrapperImpl<String> wrapper = new WrapperImpl<String>("w");
        assertEquals(wrapper, wrapper);
        // A wrapper around null is still not equal to null itself.
        assertFalse(new WrapperImpl<String>(null).equals(null));
    }
}
