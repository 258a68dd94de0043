/*
 * Adapts a PoolStatusDescriptor to the generic Bean framework: every getter and setter reads or
 * writes the wrapped descriptor, so the bean holds no status values of its own. The nested
 * Definition publishes the field ids, their SQL types, a default key made of the node-name field,
 * and no foreign keys. One Definition instance is shared as BEAN_DEFINITION. A static block builds
 * a map from field id to FieldMapper so the superclass can read and write fields by name. Beans
 * can be made empty, around an existing descriptor, from a map of values, or copied from another
 * bean.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.pooling.PoolState;
import com.hp.ov.activator.pooling.data.PoolStatusDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.MappedFields;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class PoolStatusBean
extends Bean<PoolStatusDescriptor>
implements
	Serializable,
	Cloneable
{
	private static final long serialVersionUID = 4376197408777125928L;
	
	public static class Definition
	extends BeanDefinition
	{
		private static final long serialVersionUID = -8311863579970899833L;
		
		/* Table, and fields */
		
		public Definition()
		{
		}
		
		public static final String TABLE = null;
		
		// Implements Bean.BeanDefinition
		
		@Override
		public String getTable()
		{
			return TABLE;
		}
		
		// Fields
		
		public static final String FID_RES_MGR_NODE_NAME = "ResMgrNodeName";
		public static final String FID_POOL_STATE = "PoolState";
		public static final String FID_ACTIVE_CONN_COUNT = "ActiveConnCount";
		public static final String FID_MAX_CONN_COUNT = "MaxConnCount";
		public static final String FID_INTERNAL_QUEUE_REQ_COUNT = "InternalQueueReqCount";
		public static final String FID_SUSPENDED_QUEUE_REQ_COUNT = "SuspendedQueueReqCount";
		public static final String FID_LAST_RELEASE_TIME = "LastReleaseTime";
		
		// Field identifiers
		
		public static final Set<String> FIELD_IDS
		=
			Collections.unmodifiableSet
			(
				Helper.Collections.addAll
				(
					new TreeSet<String>(),
					FID_RES_MGR_NODE_NAME,
					FID_POOL_STATE,
					FID_ACTIVE_CONN_COUNT,
					FID_MAX_CONN_COUNT,
					FID_INTERNAL_QUEUE_REQ_COUNT,
					FID_SUSPENDED_QUEUE_REQ_COUNT,
					FID_LAST_RELEASE_TIME
				)
			)
		;
		
		// Implements Bean.BeanDefinition
		
		@Override
		public Set<String> getFieldIds()
		{
			// The TreeSet sorts the ids alphabetically, and the unmodifiable wrapper makes any
			// caller attempt to add or remove throw UnsupportedOperationException.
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
					FIELD_IDS,	// sorted: the types follow that order
					Arrays.<Class<?>>asList
					(
						Long.class,
						Long.class,
						GregorianCalendar.class,
						Long.class,
						String.class,
						String.class,
						Long.class
					)
				)
			)
		;
		
		// Implements Bean.BeanDefinition
		
		@Override
		public Map<String,Class<?>> getFieldSQLTypes()
		{
			// Types pair with ids by FIELD_IDS' sorted order, not declaration order; for example
			// ActiveConnCount sorts first and gets Long, LastReleaseTime sorts third and gets
			// GregorianCalendar, and PoolState sorts fifth and gets String.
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
					FID_RES_MGR_NODE_NAME
				)
			)
		;
		
		// Implements Bean.BeanDefinition
		
		@Override
		public Set<String> getDefaultKeyFieldIds()
		{
			// A single-field key, so a default-key lookup takes a one-element list holding the
			// node name.
			return KEY_DEFAULT_FIDS;
		}
		
		/**
		 * Taken from FIELD_SQL_TYPES rather than written out, so it follows the sorted pairing:
		 * ResMgrNodeName sorts sixth, which gives String.
		 */
		public static final List<Class<?>> KEY_DEFAULT_SQL_TYPES
		=
			Collections.unmodifiableList
			(
				Helper.Collections.addAll
				(
					new Vector<Class<?>>(),
					FIELD_SQL_TYPES.get(FID_RES_MGR_NODE_NAME)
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
		
		// Implements Bean.BeanDefinition
		
		@Override
		public Set<String> getFKFieldIds(String fk)
		{
			// No foreign keys are defined, so any fk name, including null, yields an empty set.
			return Collections.emptySet();
		}
		
		// Implements Bean.BeanDefinition
		
		@Override
		public List<Class<?>> getFKFieldSQLTypes(String fk)
		{
			// Matches getFKFieldSQLTypes to getFKFieldIds: an empty list for every fk name.
			return Collections.emptyList();
		}
		
	}
	
	// Table, fields, and foreign keys
	
	public static final BeanDefinition BEAN_DEFINITION = new Definition();
	
	/**
	 * Lets the superclass get and set a bean field given its id string; filled once by the static
	 * block below.
	 */
	public static final Map<String, MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>> FIELDS_MAPPERS;
	
	/**
	 * Runs once at class initialization, after BEAN_DEFINITION, so the map is complete before any
	 * bean can call getFieldsMappers.
	 */
	static
	{
		Map<String, MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>> mappers
			= new TreeMap<String, MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>>();
		
		// Each mapper's get goes through the bean getter, and set casts the Object to the field's
		// Java type, so a value of another type throws ClassCastException while null passes the
		// cast.
		mappers.put
			(
				Definition.FID_POOL_STATE,
				new MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>()
				{
					@Override
					public Object get(PoolStatusBean object)
					{
						return object.getPoolState();
					}
	
					@Override
					public void set(PoolStatusBean object, Object value)
					{
						// Casts to the PoolState type even though FIELD_SQL_TYPES lists String for
						// this id, so the value handed in must already be a PoolState.
						object.setPoolState((PoolState)value);
					}
				}
			);
		mappers.put
			(
				Definition.FID_ACTIVE_CONN_COUNT,
				new MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>()
				{
					@Override
					public Object get(PoolStatusBean object)
					{
						return object.getActiveConnCount();
					}
	
					@Override
					public void set(PoolStatusBean object, Object value)
					{
						// A null value passes the Long cast and reaches the descriptor as null.
						object.setActiveConnCount((Long)value);
					}
				}
			);
		mappers.put
			(
				Definition.FID_MAX_CONN_COUNT,
				new MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>()
				{
					@Override
					public Object get(PoolStatusBean object)
					{
						return object.getMaxConnCount();
					}
	
					@Override
					public void set(PoolStatusBean object, Object value)
					{
						object.setMaxConnCount((Long)value);
					}
				}
			);
		mappers.put
			(
				Definition.FID_INTERNAL_QUEUE_REQ_COUNT,
				new MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>()
				{
					@Override
					public Object get(PoolStatusBean object)
					{
						return object.getInternalQueueReqCount();
					}

					@Override
					public void set(PoolStatusBean object, Object value)
					{
						object.setInternalQueueReqCount((Long)value);
					}
				}
			);
		mappers.put
			(
				Definition.FID_SUSPENDED_QUEUE_REQ_COUNT,
				new MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>()
				{
					@Override
					public Object get(PoolStatusBean object)
					{
						return object.getSuspendedQueueReqCount();
					}
	
					@Override
					public void set(PoolStatusBean object, Object value)
					{
						object.setSuspendedQueueReqCount((Long)value);
					}
				}
			);
		mappers.put
			(
				Definition.FID_LAST_RELEASE_TIME,
				new MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>()
				{
					@Override
					public Object get(PoolStatusBean object)
					{
						return object.getLastReleaseTime();
					}
	
					@Override
					public void set(PoolStatusBean object, Object value)
					{
						// The value must be a GregorianCalendar, the same type FIELD_SQL_TYPES
						// gives for this id.
						object.setLastReleaseTime((GregorianCalendar)value);
					}
				}
			);
		
		// Built in a mutable TreeMap and then wrapped, so the published map cannot be changed
		// after class initialization.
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
	public Map<String, MappedFields.FieldMapper<PoolStatusDescriptor,PoolStatusBean>> getFieldsMappers()
	{
		return FIELDS_MAPPERS;
	}
	
	// Constructors
	
	public PoolStatusBean()
	{
		// Wraps a new empty descriptor, so every getter returns whatever that descriptor's
		// defaults are until a setter runs.
		this(new PoolStatusDescriptor());
	}
	
	public PoolStatusBean
	(
		PoolStatusDescriptor wrapped
	)
	{
		// Keeps the given descriptor as the wrapped object; setters then write into it, so its
		// other holders see the changes.
		super(wrapped);
	}
	
	// Constructor from dictionary
	
	public PoolStatusBean
	(
		Map<? extends String,? extends Object> dic
	)
	{
		// Starts from a fresh descriptor and lets the superclass fill it from the dictionary
		// entries.
		super(new PoolStatusDescriptor(),dic);
	}
	
	// Clone constructor
	
	public PoolStatusBean(PoolStatusBean b)
	{
		// Routes the source bean through the dictionary constructor, so the copy wraps a new
		// descriptor instead of sharing the one in b.
		this((Map) b);
	}
	
	// Fields

	public PoolState getPoolState()
	{
		// Each getter reads straight from the wrapped descriptor, so values are never cached in
		// the bean.
		return getWrapped().getPoolState();
	}
	
	public Long getActiveConnCount()
	{
		return getWrapped().getActiveConnCount();
	}
	
	public Long getInternalQueueReqCount()
	{
		return getWrapped().getInternalQueueReqCount();
	}
	
	public Long getSuspendedQueueReqCount()
	{
		return getWrapped().getSuspendedQueueReqCount();
	}
	
	public Long getMaxConnCount()
	{
		return getWrapped().getMaxConnCount();
	}
	
	public GregorianCalendar getLastReleaseTime()
	{
		return getWrapped().getLastReleaseTime();
	}
	
	/**
	 * Each setter writes straight into the wrapped descriptor, which is the same path the
	 * FieldMapper set methods above take.
	 */
	public void setPoolState(PoolState poolState)
	{
		getWrapped().setPoolState(poolState);
	}
	
	public void setActiveConnCount(Long activeConnCount)
	{
		getWrapped().setActiveConnCount(activeConnCount);
	}
	
	public void setInternalQueueReqCount(Long internalQueueReqCount)
	{
		getWrapped().setInternalQueueReqCount(internalQueueReqCount);
	}
	
	public void setSuspendedQueueReqCount(Long suspendedQueueReqCount)
	{
		getWrapped().setSuspendedQueueReqCount(suspendedQueueReqCount);
	}
	
	public void setMaxConnCount(Long maxConnCount)
	{
		getWrapped().setMaxConnCount(maxConnCount);
	}
	
	public void setLastReleaseTime(GregorianCalendar lastReleaseTime)
	{
		getWrapped().setLastReleaseTime(lastReleaseTime);
	}
	
}
