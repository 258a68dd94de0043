/*
 * Presents an object's fixed set of named fields as a Map<String, Object>. A subclass supplies,
 * through getFieldsMappers(), one FieldMapper per key, and that mapper's get and set read and
 * write the field on this instance. Every lookup, write and iteration goes through that table, so
 * keys can never be added or removed: put and set only overwrite existing fields, and clear and
 * remove always throw. Entries, values and toString are rebuilt from the table on each call, and
 * clone writes field values into the object returned by super.clone().
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public abstract class MappedFields<W> extends WrapperImpl<W> implements Map<String, Object>, Serializable, Cloneable
{

	private static final long serialVersionUID = -5466417669793555663L;

	// -------------------------------------------------------------------------

	public abstract static class FieldMapper<W, T extends MappedFields<W>>
	{
		public abstract void set(T t, Object obj);

		public abstract Object get(T t);
	}

	/**
	 * Key-to-mapper table that fixes the map's keys, size and iteration order for every method
	 * below.
	 */
	protected abstract <T extends MappedFields<W>> Map<String, FieldMapper<W, T>> getFieldsMappers();

	// -------------------------------------------------------------------------

	public MappedFields(W w)
	{
		super(w);
	}

	/**
	 * The copying constructors call put for each entry. getFieldsMappers() therefore runs before
	 * any subclass constructor body, and must not depend on subclass fields set there. An unknown
	 * key in the source throws UnsupportedOperationException.
	 */
	public MappedFields(W w, Map<? extends String, ? extends Object> m)
	{
		super(w);
		this.putAll(m);
	}

	public MappedFields(W w, MappedFields<W> mf)
	{
		super(w);
		this.putAll(mf);
	}

	@Override
	public void clear()
	{
		throw new UnsupportedOperationException("MappedFields.clear");
	}

	@Override
	public boolean containsKey(Object key)
	{
		// Unknown keys give false here, whereas get throws for them.
		return getFieldsMappers().containsKey(key);
	}

	@Override
	public boolean containsValue(Object val)
	{
		// Reads every field through its mapper and stops at the first equals match; a null
		// argument matches only a field holding null.
		for (Iterator<Map.Entry<String, FieldMapper<W, MappedFields<W>>>> it = this.<MappedFields<W>>getFieldsMappers().entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, FieldMapper<W, MappedFields<W>>> es = it.next();
			Object currval = es.getValue().get(this);
			if (val == null ? null == currval : val.equals(currval))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet()
	{
		// The set itself is read-only, but each entry's setValue writes through to the field via
		// put.
		return Collections.unmodifiableSet(writableEntrySet());
	}

	@Override
	public Object get(Object key)
	{
		FieldMapper<W, MappedFields<W>> fieldMapper = this.<MappedFields<W>>getFieldsMappers().get(key);
		if (fieldMapper == null)
		{
			// A key with no mapper throws instead of returning null, so a null result always means
			// the field itself holds null.
			throw new UnsupportedOperationException("MappedFields.get: " + key.toString());
		}
		return fieldMapper.get(this);
	}

	@Override
	public boolean isEmpty()
	{
		return getFieldsMappers().isEmpty();
	}

	@Override
	public Set<String> keySet()
	{
		return Collections.unmodifiableSet(getFieldsMappers().keySet());
	}

	@Override
	public Object put(String name, Object value)
	{
		FieldMapper<W, MappedFields<W>> fieldMapper = this.<MappedFields<W>>getFieldsMappers().get(name);
		if (fieldMapper == null)
		{
			throw new UnsupportedOperationException("MappedFields.put: " + name.toString());
		}

		// The old value is read before set so it can be returned, as Map.put requires.
		Object currval = fieldMapper.get(this);
		fieldMapper.set(this, value);
		return currval;
	}

	public void set(String name, Object value)
	{
		FieldMapper<W, MappedFields<W>> fieldMapper = this.<MappedFields<W>>getFieldsMappers().get(name);
		if (fieldMapper == null)
		{
			throw new UnsupportedOperationException("MappedFields.set: " + name.toString());
		}

		fieldMapper.set(this, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m)
	{
		// Entries are applied in the source's iteration order; an unknown key throws partway,
		// leaving earlier fields already written.
		for (Map.Entry<? extends String, ? extends Object> entry : m.entrySet())
		{
			this.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Object remove(Object key)
	{
		throw new UnsupportedOperationException("MappedFields.remove: " + key.toString());
	}

	@Override
	public int size()
	{
		return getFieldsMappers().size();
	}

	@Override
	public Collection<Object> values()
	{
		// Snapshot of the current field values; later writes aren't reflected in it.
		Vector<Object> vals = new Vector<Object>();
		for (Iterator<Map.Entry<String, FieldMapper<W, MappedFields<W>>>> it = this.<MappedFields<W>>getFieldsMappers().entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, FieldMapper<W, MappedFields<W>>> es = it.next();
			vals.add(es.getValue().get(this));
		}
		return Collections.unmodifiableCollection(vals);
	}

	// -------------------------------------------------------------------------

	private class MappedEntry implements Map.Entry<String, Object>
	{

		private String key;

		public MappedEntry(String key)
		{
			this.key = key;
		}

		@Override
		public String getKey()
		{
			return key;
		}

		@Override
		public Object getValue()
		{
			// The entry holds only the key and reads the field live, so it reflects later writes.
			return MappedFields.this.get(key);
		}

		@Override
		public Object setValue(Object obj)
		{
			return MappedFields.this.put(key, obj);
		}

	}

	private Set<Map.Entry<String, Object>> writableEntrySet()
	{
		// LinkedHashSet keeps the mapper table's key order; fresh entries are built on each call.
		Set<Map.Entry<String, Object>> set = new LinkedHashSet<Map.Entry<String, Object>>();
		for (String key : getFieldsMappers().keySet())
		{
			set.add(new MappedEntry(key));
		}
		return (set);
	}

	// -------------------------------------------------------------------------

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		Iterator<Map.Entry<String, Object>> it = entrySet().iterator();
		boolean hasNext = it.hasNext();
		while (hasNext)
		{
			Map.Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			buf.append(key);
			buf.append("=");
			// A field holding this map prints as (this Map) instead of recursing into toString
			// forever; fields a=1 and b=x give {a=1, b=x}.
			if (value == this)
			{
				buf.append("(this Map)");
			}
			else
			{
				buf.append(value);
			}
			hasNext = it.hasNext();
			if (hasNext)
			{
				buf.append(", ");
			}
		}
		buf.append("}");
		return buf.toString();
	}

	// -------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException
	{
		MappedFields<?> cp = (MappedFields<?>) super.clone();
		for (Map.Entry<String, FieldMapper<W, MappedFields<W>>> es : this.<MappedFields<W>>getFieldsMappers().entrySet())
		{
			Object val = es.getValue().get(this);
			Object valCp = val;
			// Null, Number and String values are left as super.clone() produced them. Any other
			// value is set on the copy through its mapper. A Calendar is cloned first, so the two
			// objects don't share one mutable date; every other type is set as the same reference.
			if ((val != null) && !(val instanceof Number) && !(val instanceof String))
			{
				if (val instanceof Calendar)
				{
					valCp = ((Calendar) val).clone();
				}
				es.getValue().set((MappedFields<W>) cp, valCp);
			}
		}
		return cp;
	}

}
