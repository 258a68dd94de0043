/*
 * Gives database read and write access to the pool connection provider configuration bean by
 * passing fixed SQL strings to the generic BeanFactory routines. SELECT_CLAUSE,
 * PARENT_WHERE_CLAUSE, INSERT_SENTENCE and UPDATE_CLAUSE are static, so they are built once when
 * the class is initialised, from the bean's global definition. Every factory instance then shares
 * them. Each public read or write method adds the matching prebuilt string to the caller's
 * arguments and hands the work to the superclass.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.kernel.pooling.bean.Bean.BeanDefinition;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("javadoc")
public class PoolConnectionProviderConfigurationBeanFactory
		extends
			BeanFactory<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>
		implements
			Cloneable
{
	
	/**
	 * Hands back the definition object held statically by the bean class. The static SQL strings
	 * below read it while this class initialises.
	 */
	public static BeanDefinition getGlobalDefinition()
	{
		return PoolConnectionProviderConfigurationBean.BEAN_DEFINITION;
	}
	
	public PoolConnectionProviderConfigurationBeanFactory(SimpleLogger log)
	{
		super(log);
	}
	
	@Override
	public PoolConnectionProviderConfigurationBean createBean()
	{
		return new PoolConnectionProviderConfigurationBean();
	}
	
	/**
	 * Wraps the supplied descriptor instead of starting from an empty one as the no-argument
	 * variant does.
	 */
	@Override
	public PoolConnectionProviderConfigurationBean createBean(
			PoolConnectionProviderConfigurationDescriptor descriptor)
	{
		return new PoolConnectionProviderConfigurationBean(descriptor);
	}
	
	@Override
	public BeanDefinition getDefinition()
	{
		return getGlobalDefinition();
	}
	
	//-------------------------------------------
	// Read operations
	//-------------------------------------------
	
	private static final String SELECT_CLAUSE = Helper.SQL.generateSQLSelect(
			new String[]{getGlobalDefinition().getTable()},
			getGlobalDefinition().getFieldIds()).toString();
	
	/**
	 * Uses SELECT_CLAUSE, which covers the definition's table and all its field ids. Only the
	 * where clause varies. paramsTypes and params are positional, so their order has to match the
	 * placeholders in whereClause.
	 */
	public List<PoolConnectionProviderConfigurationBean> findBeans(Connection dbConn,
			String whereClause, List<Class<?>> paramsTypes, List<Object> params) throws SQLException
	{
		return super.findBeans(dbConn, whereClause, paramsTypes, params, SELECT_CLAUSE);
	}
	
	/**
	 * Matches on the default key with the shared select. keyValues should follow the order of the
	 * definition's default key fields.
	 */
	public List<PoolConnectionProviderConfigurationBean> findBeanByDefaultKey(Connection dbConn,
			List<Object> keyValues) throws SQLException
	{
		return super.findBeanByDefaultKey(dbConn, keyValues, SELECT_CLAUSE);
	}
	
	private static final String PARENT_WHERE_CLAUSE =
					Helper.SQL.generateSQLKeyCondition(
							getGlobalDefinition().getFKFieldIds(
									PoolConnectionProviderConfigurationBean.Definition.FK_POOLCONF_NAME)).toString();
	
	/**
	 * Finds the children of a pool configuration. The key condition over the FK_POOLCONF_NAME
	 * field ids is built once in PARENT_WHERE_CLAUSE. Its placeholders take the parent's values
	 * for the parent definition's default key fields, typed with that foreign key's SQL types. The
	 * two lists are paired by position.
	 */
	public List<PoolConnectionProviderConfigurationBean> findBeanByParentDefaultKey(
			Connection dbConn, PoolConfigurationBean parent) throws SQLException
	{
		return this.findBeans(
				dbConn,
				PARENT_WHERE_CLAUSE,
				getGlobalDefinition()
						.getFKFieldSQLTypes(
								PoolConnectionProviderConfigurationBean.Definition.FK_POOLCONF_NAME),
				parent.get(PoolConfigurationBeanFactory.getGlobalDefinition()
						.getDefaultKeyFieldIds()));
	}
	
	//-------------------------------------------
	// Write operations
	//-------------------------------------------
	
	private static final String INSERT_SENTENCE = Helper.SQL.generateSQLInsert(
			getGlobalDefinition().getTable(),
			getGlobalDefinition().getFieldIds()).toString();
	
	/**
	 * Inserts every bean in the collection with one INSERT_SENTENCE, built from the table and all
	 * of its field ids.
	 */
	public void insertBeans(Connection dbConn, Collection<PoolConnectionProviderConfigurationBean> beans)
			throws SQLException
	{
		super.insertBeans(dbConn, beans, INSERT_SENTENCE);
	}
	
	private static final String UPDATE_CLAUSE = Helper.SQL.generateSQLUpdate(
			getGlobalDefinition().getTable(),
			getGlobalDefinition().getFieldIds()).toString();
	
	/**
	 * The SET list of UPDATE_CLAUSE is generated from every field id of the definition.
	 * paramsTypes gives the SQL types for newValues, and whereParamsTypes types the where
	 * placeholders.
	 */
	public void updateBeans(Connection dbConn, String whereClause, List<Class<?>> whereParamsTypes,
			List<Object> whereParams, Collection<Class<?>> paramsTypes,
			Collection<Object> newValues) throws SQLException
	{
		super.updateBeans(dbConn, whereClause, whereParamsTypes, whereParams, paramsTypes,
				newValues, UPDATE_CLAUSE);
	}
	
	/**
	 * Same as the overload above, but without the SQL types of newValues. It relies on the
	 * superclass variant that takes no value types.
	 */
	public void updateBeans(Connection dbConn, String whereClause, List<Class<?>> paramsTypes,
			List<Object> params, Collection<Object> newValues) throws SQLException
	{
		super.updateBeans(dbConn, whereClause, paramsTypes, params, newValues, UPDATE_CLAUSE);
	}
	
	/**
	 * Rewrites the row whose default key matches the bean, using the same UPDATE_CLAUSE.
	 */
	public void updateBeanByDefaultKey(Connection dbConn, PoolConnectionProviderConfigurationBean bean)
			throws SQLException
	{
		super.updateBeanByDefaultKey(dbConn, bean, UPDATE_CLAUSE);
	}
	
}
