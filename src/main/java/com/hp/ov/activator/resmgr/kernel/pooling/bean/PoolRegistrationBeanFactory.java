/*
 * Reads, inserts and updates pool-registration beans through JDBC by specializing the generic
 * BeanFactory for PoolRegistrationDescriptor and PoolRegistrationBean. Three SQL texts (select,
 * insert and update) are built once at class load from the shared bean definition's table and
 * field ids. Each public data method passes its arguments plus the matching text to the inherited
 * method of the same kind. The key and field finders only assemble field-id sets, SQL types and
 * values before delegating, and the caller supplies the Connection.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.data.PoolRegistrationDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class PoolRegistrationBeanFactory
extends BeanFactory<PoolRegistrationDescriptor,PoolRegistrationBean>
implements Cloneable
{
	
	/**
	 * Static so that the static SQL initializers below can reach the definition without an
	 * instance; getDefinition returns the same object.
	 */
	public static Bean.BeanDefinition getGlobalDefinition()
	{
		return PoolRegistrationBean.BEAN_DEFINITION;
	}
	
	public PoolRegistrationBeanFactory
	(
		SimpleLogger logger
	)
	{
		super(logger);
	}
	
	// Implements BeanFactory
	
	@Override
	public PoolRegistrationBean createBean()
	{
		return new PoolRegistrationBean();
	}
	
	// Implements BeanFactory
	
	@Override
	public PoolRegistrationBean createBean(PoolRegistrationDescriptor o)
	{
		return new PoolRegistrationBean(o);
	}
	
	// Implements BeanFactory
	
	@Override
	public Bean.BeanDefinition getDefinition()
	{
		return getGlobalDefinition();
	}
	
	/**
	 * Generated once from the table name, wrapped in a one-element array, and the definition's
	 * field ids; every finder in this class reuses it.
	 */
	private static final String SELECT_CLAUSE
	=
		Helper.SQL.generateSQLSelect
		(
			new String[]{getGlobalDefinition().getTable()},
			getGlobalDefinition().getFieldIds()
		).toString()
	;
	
	public List<PoolRegistrationBean> findBeans
	(
		Connection conn,
		String whereClause,
		List<Class<?>> whereTypes,
		List<Object> whereValues
	)
	throws
		SQLException
	{
		// The where types and values are positional lists that the superclass pairs with the
		// placeholders in whereClause.
		return super.findBeans(conn,whereClause,whereTypes,whereValues,SELECT_CLAUSE);
	}
	
	public List<PoolRegistrationBean> findBeanByDefaultKey
	(
		Connection conn,
		List<Object> keys
	)
	throws
		SQLException
	{
		// The keys list is positional and is read against the definition's default key fields.
		return super.findBeanByDefaultKey(conn,keys,SELECT_CLAUSE);
	}
	
	/**
	 * Insert text listing every field id of the definition; insertBeans hands it to the superclass
	 * for the whole collection.
	 */
	private static final String INSERT_SENTENCE
	=
		Helper.SQL.generateSQLInsert
		(
			getGlobalDefinition().getTable(),
			getGlobalDefinition().getFieldIds()
		).toString()
	;
	
	public void insertBeans
	(
		Connection conn,
		Collection<PoolRegistrationBean> beans
	)
	throws
		SQLException
	{
		super.insertBeans(conn,beans,INSERT_SENTENCE);
	}
	
	/**
	 * Shared by both updateBeans overloads and updateBeanByDefaultKey, so all three set the same
	 * column list.
	 */
	private static final String UPDATE_CLAUSE
	=
		Helper.SQL.generateSQLUpdate
		(
			getGlobalDefinition().getTable(),
			getGlobalDefinition().getFieldIds()
		).toString()
	;
	
	public void updateBeans
	(
		Connection conn,
		String whereClause, List<Class<?>> whereTypes, List<Object> whereValues,
		Collection<Class<?>> valuesTypes, Collection<Object> valuesValues
	)
	throws
		SQLException
	{
		super.updateBeans(conn,whereClause,whereTypes,whereValues,valuesTypes,valuesValues,UPDATE_CLAUSE);
	}
	
	public void updateBeans
	(
		Connection conn,
		String whereClause, List<Class<?>> whereTypes, List<Object> whereValues,
		Collection<Object> valuesValues
	)
	throws
		SQLException
	{
		// Unlike the overload above, no value types are given here, so choosing types is left to
		// the superclass variant.
		super.updateBeans(conn,whereClause,whereTypes,whereValues,valuesValues,UPDATE_CLAUSE);
	}
	
	public void updateBeanByDefaultKey
	(
		Connection conn,
		PoolRegistrationBean b
	)
	throws
		SQLException
	{
		super.updateBeanByDefaultKey(conn,b,UPDATE_CLAUSE);
	}
	
	// Fields
	
	public List<PoolRegistrationBean> findBeanByDefaultKey
	(
		Connection conn,
		String resMgrNodeName,
		String plugInName,
		String poolName
	)
	throws
		SQLException
	{
		// Packs the three key parts in exactly this order (node name, plug-in name, pool name); a
		// null argument becomes a null list element rather than being skipped.
		return findBeanByDefaultKey(conn,Arrays.<Object>asList(resMgrNodeName,plugInName,poolName));
	}
	
	// FKs
	
	public List<PoolRegistrationBean> findByPool
	(
		Connection conn,
		String plugInName,
		String poolName
	)
	throws
		SQLException
	{
		// The field-id set is a TreeSet, so it iterates in sorted id order, while the types and
		// values lists keep the order written here.
		return
			super.findBeanByFieldsEquals
			(
				conn,
				Helper.Collections.addAll
				(
					new TreeSet<String>(),
					PoolRegistrationBean.Definition.FID_PLUG_IN_NAME,
					PoolRegistrationBean.Definition.FID_POOL_NAME
				),
				Arrays.<Class<?>>asList
				(
					PoolRegistrationBean.Definition.FIELD_SQL_TYPES.get(PoolRegistrationBean.Definition.FID_PLUG_IN_NAME),
					PoolRegistrationBean.Definition.FIELD_SQL_TYPES.get(PoolRegistrationBean.Definition.FID_POOL_NAME)
				),
				Arrays.<Object>asList
				(
					plugInName,
					poolName
				),
				SELECT_CLAUSE
			)
		;
	}
	
	public List<PoolRegistrationBean> findByResMgrNodeName
	(
		Connection conn,
		String resMgrNodeName
	)
	throws
		SQLException
	{
		// Same pattern as findByPool with a single field, so it returns every registration whose
		// node-name column equals resMgrNodeName.
		return
			super.findBeanByFieldsEquals
			(
				conn,
				Helper.Collections.addAll
				(
					new TreeSet<String>(),
					PoolRegistrationBean.Definition.FID_RES_MGR_NODE_NAME
				),
				Arrays.<Class<?>>asList
				(
					PoolRegistrationBean.Definition.FIELD_SQL_TYPES.get(PoolRegistrationBean.Definition.FID_RES_MGR_NODE_NAME)
				),
				Arrays.<Object>asList
				(
					resMgrNodeName
				),
				SELECT_CLAUSE
			)
		;
	}
	
}
