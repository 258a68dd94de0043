/*
 * Maps one row of the PoolState table, whose four String columns are PlugInName, PoolName, State
 * and Reason, onto a wrapped PoolStateDescriptor. The nested Definition holds the table metadata:
 * field ids, SQL types, the default key and the POOLCONF foreign key. FIELDS_MAPPERS binds each
 * field id to a getter and setter pair that goes through the bean accessors, which read and write
 * the wrapped descriptor. The bean keeps no field values of its own, so every read and write lands
 * on the descriptor.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.pooling.data.PoolStateDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.MappedFields;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class PoolStateBean
extends Bean<PoolStateDescriptor>
implements
	Serializable,
	Cloneable
{
	private static final long serialVersionUID = 6180018877678284267L;
	
	/**
	 * Holds the PoolState metadata in static fields; its instance methods only return those shared
	 * constants, so every instance gives the same answers.
	 */
	public static class Definition
	extends BeanDefinition
	{
		private static final long serialVersionUID = -8548390574395574252L;
		
		// Table
		
		public Definition()
		{
		}
		
		public static final String TABLE = "PoolState";
		
		// Table
		
		@Override
		public String getTable()
		{
			return TABLE;
		}
		
		// Fields
		
		public static final String FID_PLUG_IN_NAME = "PlugInName";
		public static final String FID_POOL_NAME = "PoolName";
		public static final String FID_STATE = "State";
		public static final String FID_REASON = "Reason";
		
		// Field identifiers
		
		public static final Set<String> FIELD_IDS
		=
			Collections.unmodifiableSet
			(
				Helper.Collections.addAll
				(
					new TreeSet<String>(),
					FID_PLUG_IN_NAME,
					FID_POOL_NAME,
					FID_STATE,
					FID_REASON
				)
			)
		;
		
		// Implements Bean.BeanDefinition
		
		@Override
		public Set<String> getFieldIds()
		{
			// FIELD_IDS is a TreeSet, so callers iterate the ids in alphabetical order
			// (PlugInName, PoolName, Reason, State), not in the order they are declared.
			return FIELD_IDS;
		}
		
		// Field SQL types
		
		public static final Map<String,Class<?>> FIELD_SQL_TYPES
			=
			Collections.unmodifiableMap
				(
						Helper.Collections.merge
						(
								new TreeMap<String,Class<?>>(),
							FIELD_IDS,
							Arrays.<Class<?>>asList
							(
								String.class,
								String.class,
								String.class,
								String.class
							)
						)
				)
		;
		
		// Implements Bean.BeanDefinition
		
		@Override
		public Map<String,Class<?>> getFieldSQLTypes()
		{
			// All four listed types are String.class, so each field id maps to String however
			// merge pairs the sorted ids with the list.
			return FIELD_SQL_TYPES;
		}
		
		// Default key (PK)
		
		public static final Set<String> KEY_DEFAULT_FIDS
		=
			Collections.unmodifiableSet
				(
						Helper.Collections.addAll
							(
									  new TreeSet<String>(),
							FID_PLUG_IN_NAME,
							FID_POOL_NAME,
							FID_STATE,
							FID_REASON
							)
				)
		;
		
		// Implements Bean.BeanDefinition
		
		@Override
		public Set<String> getDefaultKeyFieldIds()
		{
			// The default key spans all four columns, so only the full combination identifies a
			// row; two rows that differ only in Reason have distinct keys.
			return KEY_DEFAULT_FIDS;
		}
		
		/**
		 * Must stay declared after FIELD_SQL_TYPES, because static fields initialize in textual
		 * order and an earlier read would find that map still null; each type is looked up by
		 * field name.
		 */
		public static final List<Class<?>> KEY_DEFAULT_SQL_TYPES
		=
			Collections.unmodifiableList
				(
						Helper.Collections.addAll
							(
								new Vector<Class<?>>(),
								FIELD_SQL_TYPES.get(FID_PLUG_IN_NAME),
								FIELD_SQL_TYPES.get(FID_POOL_NAME),
								FIELD_SQL_TYPES.get(FID_STATE),
								FIELD_SQL_TYPES.get(FID_REASON)
							)
				)
		;
		
		// Implements Bean.BeanDefinition
		
		@Override
		public List<Class<?>> getDefaultKeyFieldSQLTypes()
		{
			return KEY_DEFAULT_SQL_TYPES;
		}
		
		// Foreign keys
		
		public static final String FK_POOLCONF_NAME = "POOLCONF";
		
		/**
		 * The POOLCONF foreign key is the PlugInName and PoolName pair, which is also a subset of
		 * the default key.
		 */
		public static final Set<String> FK_POOLCONF_FIDS
		=
			Collections.unmodifiableSet
				(
						Helper.Collections.addAll
							(
									  new TreeSet<String>(),
							FID_PLUG_IN_NAME,
							FID_POOL_NAME
							)
				)
		;
		
		public static final List<Class<?>> FK_POOLCONF_SQL_TYPES
		=
			Collections.unmodifiableList
				(
						Helper.Collections.addAll
							(
								new Vector<Class<?>>(),
								FIELD_SQL_TYPES.get(FID_PLUG_IN_NAME),
								FIELD_SQL_TYPES.get(FID_POOL_NAME)
							)
				)
		;
		
		/**
		 * Keyed by foreign key name so that getFKFieldIds can resolve POOLCONF; POOLCONF is the
		 * only entry.
		 */
		public static final Map<String,Set<String>> FK_FIDS =
				Collections.unmodifiableMap(
					Helper.Collections.merge(
								new TreeMap<String,Set<String>>(),
						Arrays.asList(
							FK_POOLCONF_NAME
						),
						Arrays.<Set<String>>asList(
							FK_POOLCONF_FIDS
						)
					)
				);
		
		// Implements Bean.BeanDefinition
		
		@Override
		public Set<String> getFKFieldIds(String fk)
		{
			Set<String> fields = FK_FIDS.get(fk);
			// An unknown foreign key name yields an empty set instead of null, so callers can
			// iterate the result without a null check.
			if (fields == null) fields = Collections.emptySet();
			return fields;
		}
		
		public static final Map<String,List<Class<?>>> FK_SQL_TYPES =
				Collections.unmodifiableMap(
					Helper.Collections.merge(
								new TreeMap<String,List<Class<?>>>(),
						Arrays.asList(
							FK_POOLCONF_NAME
						),
						Arrays.<List<Class<?>>>asList(
							FK_POOLCONF_SQL_TYPES
						)
					)
				);
		
		// Implements Bean.BeanDefinition
		
		@Override
		public List<Class<?>> getFKFieldSQLTypes(String fk)
		{
			List<Class<?>> types = FK_SQL_TYPES.get(fk);
			// As with the field ids, an unknown name gives an empty list rather than null.
			if (types == null) types = Collections.emptyList();
			return types;
		}
		
	}
	
	// Table, fields, and foreign keys
	
	public static final BeanDefinition BEAN_DEFINITION = new Definition();
	
	/**
	 * Lets generic code read or write a column by its field id, for example
	 * FIELDS_MAPPERS.get("State").set(bean, "x") calls setState("x").
	 */
	public static final Map<String, MappedFields.FieldMapper<PoolStateDescriptor,PoolStateBean>> FIELDS_MAPPERS;
	
	static
	{
		Map<String, MappedFields.FieldMapper<PoolStateDescriptor,PoolStateBean>> mappers
			= new TreeMap<String, MappedFields.FieldMapper<PoolStateDescriptor,PoolStateBean>>();
		
		mappers.put
			(
				Definition.FID_PLUG_IN_NAME,
				new MappedFields.FieldMapper<PoolStateDescriptor,PoolStateBean>()
				{
					@Override
					public Object get(PoolStateBean object)
					{
						return object.getPlugInName();
					}
		
					@Override
					public void set(PoolStateBean object, Object value)
					{
						// The cast makes a non-String value fail with ClassCastException, while a
						// null value passes through to the setter.
						object.setPlugInName((String) value);
					}
				}
			);
		mappers.put
			(
				Definition.FID_POOL_NAME,
				new MappedFields.FieldMapper<PoolStateDescriptor,PoolStateBean>()
				{
					@Override
					public Object get(PoolStateBean object)
					{
						return object.getPoolName();
					}
		
					@Override
					public void set(PoolStateBean object, Object value)
					{
						object.setPoolName((String) value);
					}
				}
			);
		mappers.put
			(
				Definition.FID_STATE,
				new MappedFields.FieldMapper<PoolStateDescriptor,PoolStateBean>()
				{
					@Override
					public Object get(PoolStateBean object)
					{
						return object.getState();
					}
		
					@Override
					public void set(PoolStateBean object, Object value)
					{
						object.setState((String) value);
					}
				}
			);
		mappers.put
			(
				Definition.FID_REASON,
				new MappedFields.FieldMapper<PoolStateDescriptor,PoolStateBean>()
				{
					@Override
					public Object get(PoolStateBean object)
					{
						return object.getReason();
					}
		
					@Override
					public void set(PoolStateBean object, Object value)
					{
						object.setReason((String) value);
					}
				}
			);
		
		// Wrapped as unmodifiable so the shared static map cannot be changed after class
		// initialization.
		FIELDS_MAPPERS = Collections.unmodifiableMap(mappers);
	}
	
	// Implements Bean
	
	@Override
	BeanDefinition getBeanDefinition()
	{
		return BEAN_DEFINITION;
	}
	
	// Implements Bean
	
	@Override
	public Map<String, MappedFields.FieldMapper<PoolStateDescriptor,PoolStateBean>> getFieldsMappers()
	{
		return FIELDS_MAPPERS;
	}
	
	// Constructors
	
	protected PoolStateBean()
	{
		// Starts from a new, empty descriptor, so every field is whatever PoolStateDescriptor
		// holds by default.
		this(new PoolStateDescriptor());
	}
	
	protected PoolStateBean
	(
		PoolStateDescriptor wrapped
	)
	{
		super(wrapped);
	}
	
	// Constructor from dictionary
	
	public PoolStateBean
	(
		Map<? extends String,? extends Object> dic
	)
	{
		// Fills a new descriptor from the dictionary entries through the superclass constructor,
		// which has access to the field mappers.
		super(new PoolStateDescriptor(),dic);
	}
	
	// Clone constructor
	
	public PoolStateBean(PoolStateBean b)
	{
		// The cast to the raw Map type selects the dictionary constructor, so the copy gets its
		// own new descriptor and does not share b's wrapped object.
		this((Map) b);
	}
	
	// Clonable

	public static class Cloner
	implements Helper.Collections.Cloner<PoolStateBean>
	{
		private static final long serialVersionUID = -7035501027518321670L;
		
		@Override
		public PoolStateBean clone(PoolStateBean b) throws CloneNotSupportedException
		{
			// Relies on the clone() inherited by the bean and passes on its checked exception.
			return (PoolStateBean) b.clone();
		}
		
	}
	
   	// Fields

	public String getPlugInName()
	{
		// Each accessor delegates straight to the wrapped descriptor, so getWrapped() must not
		// return null.
		return getWrapped().getPlugInName();
	}
	
	public String getPoolName()
	{
		return getWrapped().getPoolName();
	}
	
	public String getState()
	{
		return getWrapped().getState();
	}
	
	public String getReason()
	{
		return getWrapped().getReason();
	}
	
	public void setPlugInName(String plugInName)
	{
		getWrapped().setPlugInName(plugInName);
	}
	
	public void setPoolName(String poolName)
	{
		getWrapped().setPoolName(poolName);
	}
	
	public void setState(String state)
	{
		getWrapped().setState(state);
	}
	
	public void setReason(String reason)
	{
		getWrapped().setReason(reason);
	}
	
}
