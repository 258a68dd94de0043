/*
 * Adds the SortedMap interface to MappedFields, keeping the same mapper-backed, fixed-key fields.
 * Only comparator and firstKey give results; lastKey and the head, tail and sub views always throw
 * UnsupportedOperationException.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import java.util.Comparator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;

public abstract class MappedSortedFields<W> extends MappedFields<W> implements SortedMap<String, Object>, Cloneable
{

	private static final long serialVersionUID = -2366519410383563364L;

	public MappedSortedFields(W w)
	{
		super(w);
	}

	public MappedSortedFields(W w, Map<? extends String, ? extends Object> m)
	{
		super(w, m);
	}

	public MappedSortedFields(W w, MappedSortedFields<W> mf)
	{
		super(w, mf);
	}

	// -------------------------------------------------------------------------

	@Override
	public Comparator<? super String> comparator()
	{
		return null;
	}

	@Override
	public String firstKey()
	{
		if ((getFieldsMappers().isEmpty()))
		{
			throw new NoSuchElementException("MappedSortedFields.firstKey");
		}
		// Returns the first key in the mapper table's iteration order, the same order keySet and
		// entrySet use. An empty table throws NoSuchElementException, as SortedMap requires.
		return getFieldsMappers().keySet().iterator().next();
	}

	@Override
	public SortedMap<String, Object> headMap(String toKey)
	{
		throw new UnsupportedOperationException("MappedSortedFields.headMap");
	}

	@Override
	public String lastKey()
	{
		throw new UnsupportedOperationException("MappedSortedFields.lastKey");
	}

	@Override
	public SortedMap<String, Object> subMap(String fromKey, String toKey)
	{
		throw new UnsupportedOperationException("MappedSortedFields.subMap");
	}

	@Override
	public SortedMap<String, Object> tailMap(String fromKey)
	{
		throw new UnsupportedOperationException("MappedSortedFields.tailMap");
	}

}
