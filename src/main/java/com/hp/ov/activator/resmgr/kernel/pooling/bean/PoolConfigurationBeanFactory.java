/*
 * Maps pool configuration descriptors to beans and runs their JDBC queries, inserts and updates
 * through the generic BeanFactory base. Every SQL text is built once, in static fields, from the
 * table name and field ids of the definition returned by getGlobalDefinition. Each public data
 * method hands its arguments plus one of those strings to the matching base method. The two
 * createBean methods build a bean either empty or wrapping an existing descriptor. Callers supply
 * the Connection, and this class keeps no instance fields of its own.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class PoolConfigurationBeanFactory extends BeanFactory<PoolConfigurationDescriptor,PoolConfigurationBean> implements Cloneable {

    /**
     * Static so the SQL constants below can read the table and field ids during class
     * initialization, before any factory instance exists.
     */
    public static Bean.BeanDefinition getGlobalDefinition() {
        return PoolConfigurationBean.BEAN_DEFINITION;
    }

    public PoolConfigurationBeanFactory(SimpleLogger logger) {
	super(logger);
    }

    @Override
    public PoolConfigurationBean createBean() {
        return new PoolConfigurationBean();
    }

	@Override
    public PoolConfigurationBean createBean(PoolConfigurationDescriptor wrapped) {
        return new PoolConfigurationBean(wrapped);
    }

    @Override
    public Bean.BeanDefinition getDefinition() {
        // Instances return the same shared definition as the static accessor, so instance and
        // static use stay consistent.
        return getGlobalDefinition();
    }
   
    /**
     * Built once at class load, so any change to the bean definition only shows up in these
     * strings after the class is reloaded.
     */
    private static final String SELECT_CLAUSE = Helper.SQL.generateSQLSelect(
        new String[] { getGlobalDefinition().getTable() }, getGlobalDefinition().getFieldIds()).toString();

    /**
     * Same select as SELECT_CLAUSE but with ROWNUM added to the set of field ids, used only by
     * findBeansRows.
     */
    private static final String SELECT_ROWNUM = Helper.SQL.generateSQLSelect(
                    new String[] { getGlobalDefinition().getTable() }, Helper.Collections.addAll(
                                    new HashSet<String>(Arrays.asList(new String[] { "ROWNUM" })),
                                    getGlobalDefinition().getFieldIds())).toString();
    private static final String SELECT_COUNT = Helper.SQL.generateSQLSelectCount(
            new String[] { getGlobalDefinition().getTable() }).toString();

    private static final String INSERT_SENTENCE = Helper.SQL.generateSQLInsert(getGlobalDefinition().getTable(),
            getGlobalDefinition().getFieldIds()).toString();

    private static final String UPDATE_CLAUSE = Helper.SQL.generateSQLUpdate(getGlobalDefinition().getTable(),
        getGlobalDefinition().getFieldIds()).toString();

    public List<PoolConfigurationBean> findBeans(Connection connection, String whereClause, List<Class<?>> whereTypes,
        List<Object> whereValues)
    throws SQLException {
        // The where clause, types and values go unchanged to the base method; only the select text
        // differs from findBeansRows.
        return super.findBeans(connection, whereClause, whereTypes, whereValues, SELECT_CLAUSE);
    }

    public List<PoolConfigurationBean> findBeansRows(Connection connection, String whereClause, List<Class<?>> whereTypes,
        List<Object> whereValues)
    throws SQLException {
    return super.findBeans(connection, whereClause, whereTypes, whereValues, SELECT_ROWNUM);
    }

    public int findBeansCount(Connection connection, String whereClause, List<Class<?>> whereTypes,
        List<Object> whereValues)
    throws SQLException {
        // Returns the row count for the same where arguments instead of beans.
        return super.findBeansCount(connection, whereClause, whereTypes, whereValues, SELECT_COUNT);
    }

    public List<PoolConfigurationBean> findBeanByDefaultKey(Connection connection, List<Object> keyValues)
    throws SQLException {
        return super.findBeanByDefaultKey(connection, keyValues, SELECT_CLAUSE);
    }

	public void insertBeans(Connection connection, Collection<PoolConfigurationBean> beans)
	throws SQLException {
		super.insertBeans(connection, beans, INSERT_SENTENCE);
	}

    public void updateBeans(Connection connection, String whereClause, List<Class<?>> whereTypes, List<Object> whereValues,
        Collection<Class<?>> setTypes, Collection<Object> setValues)
    throws SQLException {
        super.updateBeans(connection, whereClause, whereTypes, whereValues, setTypes, setValues, UPDATE_CLAUSE);
    }

    /**
     * Variant without setTypes, for callers that give only the new values.
     */
    public void updateBeans(Connection connection, String whereClause, List<Class<?>> whereTypes, List<Object> whereValues,
        Collection<Object> setValues)
    throws SQLException {
        super.updateBeans(connection, whereClause, whereTypes, whereValues, setValues, UPDATE_CLAUSE);
    }
    
    public void updateBeanByDefaultKey(Connection connection, PoolConfigurationBean bean) throws SQLException {
        super.updateBeanByDefaultKey(connection, bean, UPDATE_CLAUSE);
    }

    public List<PoolConfigurationBean> findBeanByDefaultKey(Connection connection, String plugInName, String poolName)
    throws SQLException {
        // Casting each name to Object makes Arrays.asList yield a List<Object>, with the plug-in
        // name first and the pool name second, for the list-based key lookup above.
        return findBeanByDefaultKey(connection, Arrays.asList((Object) plugInName, (Object) poolName));
    }

}
