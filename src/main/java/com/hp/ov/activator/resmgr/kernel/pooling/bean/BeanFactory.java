/*
 * Provides the JDBC plumbing shared by entity-bean factories: subclasses supply the definition,
 * bean creation and the base SELECT or UPDATE text. This class builds the final statement, binds
 * converted parameter values and maps rows back to beans. Each query method checks that casts and
 * values have the same count, composes the SQL, prepares and binds it through Helper.SQL, logs it
 * at debug level and executes it. The ResultSet and PreparedStatement are closed through JDBCState
 * in a finally block. Default-key variants derive the where clause, types and values from the bean
 * definition and delegate to the generic find, update and delete methods, while the remaining
 * helpers index beans by default key or unwrap them.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Represents the base class for factories of entity beans.
 * 
 * @param<W> type wrapped by the bean.
 * @param<T> type of bean.
 */
public abstract class BeanFactory<W extends Object, T extends Bean<W>> implements Cloneable {
	private SimpleLogger logger = null;

	public BeanFactory(SimpleLogger logger) {
		if (logger == null) {
			throw new NullPointerException("BeanFactory.init: logger");
		}
		this.logger = logger;
	}

	/**
	 * Builds one bean from the row the caller has already positioned: each definition field id is
	 * used as a column label, so the SELECT must return a column for every field, and values pass
	 * through Helper.SQL.convertToJava before being set.
	 */
	protected T convertToBean(ResultSet rs) throws SQLException {
		T result = null;

		Iterator<String> fieldIter = getDefinition().getFieldIds().iterator();
		result = this.createBean();
		while (fieldIter.hasNext()) {
			String mapperId = fieldIter.next();

			result.set(mapperId, Helper.SQL.convertToJava(rs.getObject(mapperId)));
		}
		return result;
	}

	/**
	 * Pairs the definition's SQL types with bean.values() by position, so both must iterate in the
	 * same field order.
	 */
	protected List<Object> convertToSentenceParamValues(Connection connection, T bean) throws SQLException {
		List<Object> result = new Vector<Object>();

		result.addAll(Helper.SQL.convertToSQL(connection, bean.getBeanDefinition().getFieldSQLTypes().values(), bean.values()));
		return result;
	}

	/**
	 * Groups the statement and result set so a single finally block can close whatever was opened;
	 * SQLExceptions on close are logged with the sentence rather than thrown, so they do not
	 * replace an exception already propagating.
	 */
	private static class JDBCState {
		public SimpleLogger logger = null;

		public JDBCState(String sqlSentence, SimpleLogger logger) {
			this.logger = logger;
			this.sqlSentence = sqlSentence;
		}

		public String sqlSentence = null;

		public PreparedStatement stmt = null;

		public ResultSet rs = null;

		public void finalCleanUp() {
			try {
				if (rs != null) {
					rs.close();
				}
			}
			catch (SQLException ex) {
				logger.error(MessageFormat.format(MsgHandler.getString("491",
						"Error while closing ResultSet for \"{0}\": {1}"), sqlSentence, ex.getMessage()));
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (SQLException ex) {
				logger.error(MessageFormat.format(MsgHandler.getString("492",
						"Error while closing PreparedStatement for \"{0}\": {1}"), sqlSentence, ex.getMessage()));
			}
		}
	}

	protected List<T> findBeans(Connection connection, String where, List<Class<?>> casts, List<Object> values,
			String defSelect) throws SQLException {
		// Each bound placeholder needs both a type and a value; a mismatch is rejected before any
		// SQL is prepared.
		if (casts.size() != values.size()) {
			throw new IllegalArgumentException(MessageFormat.format(
					"Invalid where clause values count. Expected {0} received {1}. Clause: {2}", casts.size(),
					values.size(), where));
		}
		List<T> result = new LinkedList<T>();
		String sentence;

		// where must not be null since trim is called on it; text starting with select, in any
		// letter case, replaces defSelect entirely, so "SELECT * FROM t WHERE a = ?" runs as
		// given, while "a = ?" becomes defSelect + " WHERE a = ?".
		if (where.trim().toLowerCase().startsWith("select")) {
			sentence = where; // We overwrite the whole sentence.
		}
		else {
			sentence = defSelect + (Helper.Strings.isEmptyString(where) ? "" : " WHERE " + where);
		}

		JDBCState state = new JDBCState(sentence, logger);
		try {
			state.stmt = connection.prepareStatement(sentence);
			Helper.SQL.parameterizeStatement(state.stmt, Helper.SQL.convertToSQL(connection, casts, values));
			logger.debug(MessageFormat.format(MsgHandler.getString("493", "Execute select \"{0}\" values {1}"),
					sentence, values));
			state.rs = state.stmt.executeQuery();
			// Rows are added in result-set order; an empty result gives an empty list, not null.
			while (state.rs.next()) {
				result.add(convertToBean(state.rs));
			}
		}
		finally {
			state.finalCleanUp();
		}
		return result;
	}

	protected int findBeansCount(Connection connection, String where, List<Class<?>> casts, List<Object> values,
			String defSelect) throws SQLException {
		if (casts.size() != values.size()) {
			throw new IllegalArgumentException(MessageFormat.format(
					"Invalid where clause values count. Expected {0} received {1}. Sentence: {2}", casts.size(),
					values.size(), defSelect));
		}
		int result = 0;
		String sentence;

		if (where.trim().toLowerCase().startsWith("select")) {
			sentence = where; // We overwrite the whole sentence.
		}
		else {
			sentence = defSelect + (Helper.Strings.isEmptyString(where) ? "" : " WHERE " + where);
		}

		JDBCState state = new JDBCState(sentence, logger);
		try {
			state.stmt = connection.prepareStatement(sentence);
			Helper.SQL.parameterizeStatement(state.stmt, Helper.SQL.convertToSQL(connection, casts, values));
			logger.debug(MessageFormat.format(MsgHandler.getString("493", "Execute select \"{0}\" values {1}"),
					sentence, values));
			state.rs = state.stmt.executeQuery();
			// Reads only the first column of the first row, so defSelect has to be a count query;
			// with no rows the method returns 0.
			if (state.rs.next()) {
				result = state.rs.getInt(1);
				logger.debug(MessageFormat.format(MsgHandler.getString("494", "Returned count \"{0}\""), result));
			}
		}
		finally {
			state.finalCleanUp();
		}
		return result;
	}

	protected void insertBeans(Connection connection, Collection<T> beans, String sentence) throws SQLException {
		Collection<Class<?>> casts = null;

		// Types come from the first bean's definition and are reused for every bean, so all beans
		// must share that definition; with no beans casts stays null, but the loop never binds it.
		if (!beans.isEmpty()) {
			casts = beans.iterator().next().getBeanDefinition().getFieldSQLTypes().values();
		}

		JDBCState state = new JDBCState(sentence, logger);
		try {
			state.stmt = connection.prepareStatement(sentence);
			// One prepared statement is rebound and executed once per bean, so each insert is a
			// separate execution rather than a batch.
			for (T bean : beans) {
				Collection<Object> values = bean.values();

				Helper.SQL.parameterizeStatement(state.stmt, Helper.SQL.convertToSQL(connection, casts, values));
				logger.debug(MessageFormat.format(MsgHandler.getString("495", "Execute insert \"{0}\" values {1}"),
						sentence, values));
				state.stmt.execute();
			}
		}
		finally {
			state.finalCleanUp();
		}
	}

	protected void updateBeans(Connection connection, String where, List<Class<?>> casts, List<Object> values,
			Collection<Class<?>> updateCasts, Collection<Object> updateValues, String defUpdate) throws SQLException {
		if (casts.size() != values.size()) {
			throw new IllegalArgumentException(MessageFormat.format(
					"Invalid where clause values count. Expected {0} received {1}. Clause: {2}", casts.size(),
					values.size(), where));
		}
		String sentence = defUpdate + (Helper.Strings.isEmptyString(where) ? "" : " WHERE " + where);
		JDBCState state = new JDBCState(sentence, logger);
		try {
			state.stmt = connection.prepareStatement(sentence);
			// SET values are bound first, and where values start at index updateCasts.size() + 1;
			// three update columns and two key columns put the keys at parameters 4 and 5, so
			// defUpdate's placeholders must come before the where clause's.
			Helper.SQL.parameterizeStatement(state.stmt,
					Helper.SQL.convertToSQL(connection, updateCasts, updateValues));
			Helper.SQL.parameterizeStatement(state.stmt, updateCasts.size() + 1, Helper.SQL.convertToSQL(connection,
					casts, values));
			logger.debug(MessageFormat.format(MsgHandler.getString("496", "Execute update \"{0}\" values {1}{2}"),
					sentence, updateValues, values));
			state.stmt.executeUpdate();
		}
		finally {
			state.finalCleanUp();
		}
	}

	public void deleteBeans(Connection connection, String where, List<Class<?>> casts, List<Object> values)
			throws SQLException {
		if (casts.size() != values.size()) {
			throw new IllegalArgumentException(MessageFormat.format(
					"Invalid where clause values count. Expected {0} received {1}. Clause: {2}", casts.size(),
					values.size(), where));
		}
		// Unlike find and update, the WHERE keyword is always appended, so where must be
		// non-empty; its parameters start at index 1.
		String sentence = "delete from " + getDefinition().getTable() + " WHERE " + where;

		JDBCState state = new JDBCState(sentence, logger);
		state.stmt = connection.prepareStatement(sentence);
		try {
			Helper.SQL.parameterizeStatement(state.stmt, 1, Helper.SQL.convertToSQL(connection, casts, values));
			logger.debug(MessageFormat.format(MsgHandler.getString("497", "Execute delete \"{0}\" values {1}"),
					sentence, values));
			state.stmt.execute();
		}
		finally {
			state.finalCleanUp();
		}
	}

	protected void updateBeans(Connection connection, String where, List<Class<?>> paramCasts, List<Object> values,
			Collection<Object> updateValues, String defUpdate) throws SQLException {
		// Uses every field type of this factory's definition as the update types, so updateValues
		// must supply one value per field in that order.
		updateBeans(connection, where, paramCasts, values, getDefinition().getFieldSQLTypes().values(), updateValues,
				defUpdate);
	}

	public List<T> findBeanByFieldsEquals(Connection connection, Set<String> fields, List<Class<?>> casts,
			List<Object> values, String defSelect) throws SQLException {
		// Builds an AND of field equality conditions from the set; casts and values must follow
		// the set's iteration order.
		return findBeans(connection, Helper.SQL.generateSQLFieldsEqualsAnd(fields).toString(), casts, values, defSelect);
	}

	protected List<T> findBeanByDefaultKey(Connection connection, List<Object> values, String defSelect)
			throws SQLException {
		// Key types come from the definition's list while the condition is built from the key id
		// set; both must list the keys in the same order for each value to bind to the right
		// column.
		return findBeans(connection, Helper.SQL.generateSQLKeyCondition(getDefinition().getDefaultKeyFieldIds())
				.toString(), getDefinition().getDefaultKeyFieldSQLTypes(), values, defSelect);
	}

	protected void updateBeanByDefaultKey(Connection connection, T bean, String defUpdate) throws SQLException {
		final Set<String> defaultKey = bean.getBeanDefinition().getDefaultKeyFieldIds();

		// A definition without a default key cannot select the bean's row, so the update is
		// refused.
		if (defaultKey == null) {
			throw new IllegalArgumentException(MessageFormat.format(
					MsgHandler.getString("498",
							"Bean.Factory: Bean of type \"{0}\" does not provide a default key."), bean.getClass()));
		}
		final List<Class<?>> keyFieldCases = bean.getBeanDefinition().getDefaultKeyFieldSQLTypes();
		// bean.get(defaultKey) reads key values in the same set order used to build the condition,
		// so the bound values line up with the generated placeholders; all of the bean's values
		// become the SET values.
		updateBeans(connection, Helper.SQL.generateSQLKeyCondition(defaultKey).toString(), keyFieldCases,
				bean.get(defaultKey), bean.values(), defUpdate);
	}

	protected void updateBeansByDefaultKey(Connection connection, Collection<T> beans, String defUpdate)
			throws SQLException {
		// Each bean runs its own UPDATE; an exception stops the loop after the earlier updates
		// have already been executed.
		for (T bean : beans) {
			updateBeanByDefaultKey(connection, bean, defUpdate);
		}
	}

	public void deleteBeanByDefaultKey(Connection connection, T bean) throws SQLException {
		final Set<String> defaultKey = bean.getBeanDefinition().getDefaultKeyFieldIds();

		if (defaultKey == null) {
			throw new IllegalArgumentException(MessageFormat.format(
					MsgHandler.getString("498",
							"Bean.Factory: Bean of type \"{0}\" does not provide a default key."), bean.getClass()));
		}
		final List<Class<?>> keyFieldCases = bean.getBeanDefinition().getDefaultKeyFieldSQLTypes();
		// Rows are matched by the bean's current key values, so a key field changed since loading
		// targets the new value.
		deleteBeans(connection, Helper.SQL.generateSQLKeyCondition(defaultKey).toString(), keyFieldCases,
				bean.get(defaultKey));
	}

	public void deleteBeansByDefaultKey(Connection connection, Collection<T> beans) throws SQLException {
		for (T bean : beans) {
			deleteBeanByDefaultKey(connection, bean);
		}
	}

	/**
	 * Creates an instance of the managed bean.
	 * 
	 * @return instance of the bean.
	 */
	public abstract T createBean();

	/**
	 * Creates a bean wrapping the specified object.
	 * 
	 * @param wrapped
	 *            wrapped object.
	 * @return instance of the wrapper.
	 */
	public abstract T createBean(W wrapped);

	/**
	 * Gets bean definition.
	 * 
	 * @return definition.
	 */
	public abstract Bean.BeanDefinition getDefinition();

	/**
	 * Creates a number of beans from a collection of wrapped objects.
	 * 
	 * @param wrappedObjects
	 *            objects to be wrapped by a bean.
	 * @return a set of beans.
	 * 
	 */
	public Map<Bean.KeyValue, T> createBeans(Collection<W> wrappedObjects) {
		// Beans whose default keys are equal share one entry, so a later wrapped object replaces
		// an earlier one and the map may hold fewer beans than inputs.
		Map<Bean.KeyValue, T> result = new HashMap<Bean.KeyValue, T>(wrappedObjects.size());

		for (W wrapped : wrappedObjects) {
			T bean = createBean(wrapped);
			// put by default value
			result.put(bean.getDefaultKeyValue(), bean);
		}
		return result;
	}

	/**
	 * Transforms a collection of beans onto a map based beans default key.
	 * 
	 * @param target
	 *            map to which put the beans indexed by their default key.
	 * @param beans
	 *            collection of beans to add to the map.
	 * @return resulting map.
	 */
	public Map<Bean.KeyValue, T> toMapByDefaultKeyValue(Map<Bean.KeyValue, T> target, List<T> beans) {
		for (T bean : beans) {
			// Entries already in target with the same key are overwritten; the same map instance
			// is returned.
			target.put(bean.getDefaultKeyValue(), bean);
		}
		return target;
	}

	/**
	 * Unwrap beans.
	 * 
	 * Unwraps the collection of beans populating a list with each wrapped object.
	 * 
	 * @param list
	 *            list to be populated with wrapped objects.
	 * @param beans
	 *            collection of beans from where to unwrap the objects.
	 */
	public void unwrap(List<W> list, List<T> beans) {
		for (T bean : beans) {
			// Appends to list without clearing it and keeps the beans' order.
			list.add(bean.getWrapped());
		}
	}
}
