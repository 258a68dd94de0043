/*
 * Defines the abstract base for entity beans: a bean is a mapped, sorted set of named fields over
 * a wrapped object. Each bean is described by a BeanDefinition that gives its table, field ids,
 * SQL types and key fields. Its identity comes from StringAggKeyValue, which joins the values of
 * the definition's default key fields into one string used for equality and hashing, so beans can
 * be indexed in maps through getDefaultKeyValue. get(Collection) reads several fields at once in
 * the collection's order, which lets callers pair key values with key SQL types.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.MappedFields;
import com.hp.ov.activator.resmgr.kernel.pooling.util.MappedSortedFields;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Represents the base class for any entity bean.
 * 
 * @param <W>
 *            type wrapped by the bean.
 */
public abstract class Bean<W extends Object> extends MappedSortedFields<W> implements Serializable, Cloneable {
	private static final long serialVersionUID = -4936912898722715669L;

	/**
	 * Describes the persistent shape of a bean type; factories read the field SQL types and the
	 * default key from it to build and bind their SQL.
	 */
	public static abstract class BeanDefinition implements Serializable {
		private static final long serialVersionUID = -2239723796013561514L;

		public abstract String getTable();

		public abstract Set<String> getFieldIds();

		public abstract Map<String, Class<?>> getFieldSQLTypes();

		public abstract Set<String> getDefaultKeyFieldIds();

		public abstract List<Class<?>> getDefaultKeyFieldSQLTypes();

		public abstract Set<String> getFKFieldIds(String id);

		public abstract List<Class<?>> getFKFieldSQLTypes(String id);

	}

	/**
	 * Identifies a bean by value; implementations are used as map keys, so equality has to agree
	 * with hashCode.
	 */
	public interface KeyValue {
		public boolean equals(Object other);
	}

	/**
	 * Cloned collections share key instances with the original instead of getting copies.
	 */
	public static class KeyValueCloner implements Helper.Collections.Cloner<KeyValue> {
		private static final long serialVersionUID = -6427765828252863694L;

		@Override
		public KeyValue clone(KeyValue original) throws CloneNotSupportedException {
			// NOTE: we can do this because all keys implement {@link equals}
			return original;
		}
	}

	public static class StringAggKeyValue implements Serializable, KeyValue {
		private static final long serialVersionUID = 1053225286398236178L;

		private Class<?> beanType = null;

		private String value = null;

		/**
		 * Concatenates the fields in the set's iteration order, so two keys compare equal only
		 * when that order matches; for fields holding "ab" and null the result is "2:ab4:null",
		 * since String.valueOf turns null into "null".
		 */
		private String calculateKeyValue(Bean<?> bean, Set<String> keyFieldIds) {
			String fieldValue = "";

			for (String keyFieldName : keyFieldIds) {
				String keyFieldValue = String.valueOf(bean.get(keyFieldName));
				// each value is prefixed by its length, so that no two key values run together
				fieldValue += keyFieldValue.length() + ":" + keyFieldValue;
			}
			return fieldValue;
		}

		public StringAggKeyValue(Bean<?> bean, Set<String> keyFields) {
			this.beanType = bean.getClass();
			this.value = calculateKeyValue(bean, keyFields);
		}

		public int hashCode() {
			return this.value.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj != null) {
				if (obj instanceof StringAggKeyValue) {
					StringAggKeyValue toCompare = (StringAggKeyValue) obj;
					// Only the aggregated string is compared, not beanType, so keys of different
					// bean types with the same field values are equal.
					return this.value.equals(toCompare.value);
				}
				else if (obj instanceof String) {
					// A plain String holding the aggregated text also counts as equal.
					return this.value.equals((String) obj);
				}
			}
			return false;
		}

		public String toString() {
			return beanType.getName() + "." + value;
		}
	}

	public KeyValue getDefaultKeyValue() {
		return new StringAggKeyValue(this, getBeanDefinition().getDefaultKeyFieldIds());
	}

	public Bean(W wrapped) {
		super(wrapped);
	}

	public Bean(W wrapped, Map<? extends String, ? extends Object> values) {
		super(wrapped, values);
	}

	public Bean(W wrapped, Bean<W> nested) {
		super(wrapped, nested);
	}

	abstract BeanDefinition getBeanDefinition();

	@Override
	protected abstract <T extends MappedFields<W>> Map<String, MappedFields.FieldMapper<W, T>> getFieldsMappers();

	/**
	 * Returns one entry per id in the collection's iteration order, so a List of ids yields a list
	 * of values aligned with it; a null collection is rejected with NullPointerException.
	 */
	public List<Object> get(Collection<String> fieldIds) {
		if (fieldIds == null) {
			throw new NullPointerException("Bean.get: fieldIds");
		}
		List<Object> values = new Vector<Object>(fieldIds.size());
		for (String fieldId : fieldIds) {
			values.add(get(fieldId));
		}
		return values;
	}
}
