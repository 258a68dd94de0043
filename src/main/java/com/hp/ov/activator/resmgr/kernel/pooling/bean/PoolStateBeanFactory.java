/*
 * Reads and writes PoolStateBean rows through the generic BeanFactory by handing it SQL text for
 * the PoolState table. That SQL is built once, when the class initializes, from the shared
 * PoolStateBean definition. The public methods only add the matching prebuilt clause to the
 * superclass call. findBeanByParentDefaultKey selects the rows that belong to one
 * PoolConfigurationBean through the POOLCONF foreign key.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.data.PoolStateDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class PoolStateBeanFactory
extends BeanFactory<PoolStateDescriptor,PoolStateBean>
implements Cloneable
{
	
	public static Bean.BeanDefinition getGlobalDefinition()
	{
		// Returns the single static definition, so the factory and its beans share one set of
		// metadata.
		return PoolStateBean.BEAN_DEFINITION;
	}
	
	public PoolStateBeanFactory
	(
		SimpleLogger logger
	)
	{
		super(logger);
	}
	
	// Implements BeanFactory
	
	@Override
	public PoolStateBean createBean()
	{
		return new PoolStateBean();
	}
	
	// Implements BeanFactory
	
	@Override
	public PoolStateBean createBean(PoolStateDescriptor o)
	{
		return new PoolStateBean(o);
	}
	
	// Implements BeanFactory
	
	@Override
	public Bean.BeanDefinition getDefinition()
	{
		return getGlobalDefinition();
	}
	
	/**
	 * The first call to getGlobalDefinition during this class's initialization triggers
	 * PoolStateBean's static initialization, so its metadata is ready before the SQL text is
	 * built.
	 */
	private static final String SELECT_CLAUSE
	=
		Helper.SQL.generateSQLSelect
		(
			new String[]{getGlobalDefinition().getTable()},
			getGlobalDefinition().getFieldIds()
		).toString()
	;
	
	public List<PoolStateBean> findBeans
	(
		Connection conn,
		String whereClause,
		List<Class<?>> whereTypes,
		List<Object> whereValues
	)
	throws
		SQLException
	{
		return super.findBeans(conn,whereClause,whereTypes,whereValues,SELECT_CLAUSE);
	}
	
	public List<PoolStateBean> findBeanByDefaultKey
	(
		Connection conn,
		List<Object> keys
	)
	throws
		SQLException
	{
		return super.findBeanByDefaultKey(conn,keys,SELECT_CLAUSE);
	}
	
	// FKs
	
	private static final String PARENT_WHERE_CLAUSE
	=
		Helper.SQL.generateSQLKeyCondition(getGlobalDefinition().getFKFieldIds(PoolStateBean.Definition.FK_POOLCONF_NAME)).toString()
	;
	
	public List<PoolStateBean> findBeanByParentDefaultKey
	(
		Connection conn,
		PoolConfigurationBean parent
	)
	throws SQLException
	{
		// Builds a condition over the POOLCONF columns (PlugInName, PoolName) with two String
		// types. The values are the parent's default key field values, obtained with parent.get on
		// PoolConfigurationBean's key ids.
		return findBeans(conn,PARENT_WHERE_CLAUSE,getGlobalDefinition().getFKFieldSQLTypes(PoolStateBean.Definition.FK_POOLCONF_NAME),parent.get(
		PoolConfigurationBeanFactory.getGlobalDefinition().getDefaultKeyFieldIds()
		));
	}
	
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
		Collection<PoolStateBean> beans
	)
	throws
		SQLException
	{
		super.insertBeans(conn,beans,INSERT_SENTENCE);
	}
	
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
	
	/**
	 * Same as the overload above except that no value types are given, so the superclass call
	 * receives only the values.
	 */
	public void updateBeans
	(
		Connection conn,
		String whereClause, List<Class<?>> whereTypes, List<Object> whereValues,
		Collection<Object> valuesValues
	)
	throws
		SQLException
	{
		super.updateBeans(conn,whereClause,whereTypes,whereValues,valuesValues,UPDATE_CLAUSE);
	}
	
	public void updateBeanByDefaultKey
	(
		Connection conn,
		PoolStateBean b
	)
	throws
		SQLException
	{
		// Updates the row located by the bean's default key, which covers all four columns, so the
		// stored row must match every current field of b.
		super.updateBeanByDefaultKey(conn,b,UPDATE_CLAUSE);
	}
	
}
