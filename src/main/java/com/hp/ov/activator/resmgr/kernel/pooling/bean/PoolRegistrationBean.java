/*
 * Maps a pool registration onto the PoolRegistration table as a bean that wraps a
 * PoolRegistrationDescriptor. The nested Definition describes three String columns: plug-in name,
 * pool name and resource manager node name. All three together form the default key, and the table
 * has no foreign keys. FIELDS_MAPPERS links each field id to a getter and setter pair. Generic
 * bean code can thus read and write fields by name, and every access passes through the typed
 * accessors into the wrapped descriptor. The definition and mapper table are static and
 * unmodifiable, so all instances share them.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.pooling.data.PoolRegistrationDescriptor;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.MappedFields.FieldMapper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

@SuppressWarnings("javadoc")
public class PoolRegistrationBean extends Bean<PoolRegistrationDescriptor> implements Serializable,
		Cloneable
{
	private static final long serialVersionUID = -5465155022444485360L;
	
	// CheckStyle:ConstantNameCheck OFF
	
	// CheckStyle:VisibilityModifier OFF
	public static class Definition extends BeanDefinition
	{
		
		// CheckStyle:VisibilityModifier ON
		
		private static final long serialVersionUID = 2052795878742063076L;
		
		/**
		 * The constants below are the schema metadata that the generic factory uses to build its
		 * SQL. The overriding getters return them unchanged.
		 */
		public static final String TABLE = "PoolRegistration";
		
		public static final String FID_PLUG_IN_NAME = "PlugInName";
		public static final String FID_POOL_NAME = "PoolName";
		public static final String FID_RES_MGR_NODE_NAME = "ResMgrNodeName";
		
		/**
		 * A TreeSet sorts the ids, so iteration runs PlugInName, PoolName, ResMgrNodeName, which
		 * is also their listed order.
		 */
		public static final Set<String> FIELD_IDS = Collections.unmodifiableSet(Helper.Collections.addAll(
				new TreeSet(), new String[]{FID_PLUG_IN_NAME, FID_POOL_NAME, FID_RES_MGR_NODE_NAME}));
		
		/**
		 * Pairs the field ids with the list of types. Since all three are String.class, every
		 * field id maps to String whatever the pairing order.
		 */
		public static final Map<String, Class<?>> FIELD_SQL_TYPES = Collections.unmodifiableMap(Helper.Collections
				.merge(new TreeMap<>(), FIELD_IDS,
						Arrays.asList(new Class<?>[]{String.class, String.class, String.class})));
		
		/**
		 * Each of the three columns is in the default key, so a registration is identified only by
		 * the full triple.
		 */
		public static final Set<String> KEY_DEFAULT_FIDS = Collections.unmodifiableSet(Helper.Collections.addAll(
				new TreeSet(), new String[]{FID_PLUG_IN_NAME, FID_POOL_NAME, FID_RES_MGR_NODE_NAME}));
		
		/**
		 * Listed in the same order the sorted KEY_DEFAULT_FIDS iterates. This lets the position of
		 * each type line up with its key field.
		 */
		public static final List<Class<?>> KEY_DEFAULT_SQL_TYPES = Collections.unmodifiableList(Helper.Collections
				.addAll(new Vector(), new Class[]{FIELD_SQL_TYPES.get(FID_PLUG_IN_NAME),
						FIELD_SQL_TYPES.get(FID_POOL_NAME), FIELD_SQL_TYPES.get(FID_RES_MGR_NODE_NAME)}));
		
		@Override
		public String getTable()
		{
			return TABLE;
		}
		
		@Override
		public Set<String> getFieldIds()
		{
			return FIELD_IDS;
		}
		
		@Override
		public Map<String, Class<?>> getFieldSQLTypes()
		{
			return FIELD_SQL_TYPES;
		}
		
		@Override
		public Set<String> getDefaultKeyFieldIds()
		{
			return KEY_DEFAULT_FIDS;
		}
		
		@Override
		public List<Class<?>> getDefaultKeyFieldSQLTypes()
		{
			return KEY_DEFAULT_SQL_TYPES;
		}
		
		/**
		 * The table has no foreign keys, so any name, known or not, yields an empty set. The list
		 * variant below yields an empty list.
		 */
		@Override
		public Set<String> getFKFieldIds(String fKeyName)
		{
			return Collections.emptySet();
		}
		
		@Override
		public List<Class<?>> getFKFieldSQLTypes(String fKeyName)
		{
			return Collections.emptyList();
		}
	}
	
	// CheckStyle:VisibilityModifier OFF
	
	protected PoolRegistrationBean()
	{
		// CheckStyle:VisibilityModifier ON
		
		super(new PoolRegistrationDescriptor());
	}
	
	/**
	 * Wraps the given descriptor, so changes made through the bean's setters land in that object.
	 */
	protected PoolRegistrationBean(PoolRegistrationDescriptor descriptor)
	{
		super(descriptor);
	}
	
	/**
	 * Starts from a new empty descriptor and fills it from the map of field id to value.
	 */
	public PoolRegistrationBean(Map<? extends String, ? extends Object> fields)
	{
		super(new PoolRegistrationDescriptor(), fields);
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param bean
	 *            Object to copy bean fields from.
	 */
	public PoolRegistrationBean(PoolRegistrationBean bean)
	{
		// Goes through the map constructor, so the copy gets its own new descriptor instead of
		// sharing the source's.
		this((Map<? extends String, ? extends Object>) bean);
	}
	
	/**
	 * A single Definition instance, created in the static block. All beans of this class return it
	 * from getBeanDefinition.
	 */
	public static final BeanDefinition BEAN_DEFINITION;
	static
	{
		BEAN_DEFINITION = new Definition();
	}
	
	@Override
	BeanDefinition getBeanDefinition()
	{
		return BEAN_DEFINITION;
	}
	
	/**
	 * Built into a TreeMap keyed by field id, with one mapper per field in FIELD_IDS. Wrapping it
	 * as unmodifiable keeps the shared table from being altered through any instance.
	 */
	public static final Map<String, FieldMapper<PoolRegistrationDescriptor, PoolRegistrationBean>> FIELDS_MAPPERS;
	static
	{
		// CheckStyle:MemberName OFF
		
		Map<String, FieldMapper<PoolRegistrationDescriptor, PoolRegistrationBean>> fieldsMappers;
		
		fieldsMappers = new TreeMap<String, FieldMapper<PoolRegistrationDescriptor, PoolRegistrationBean>>();
		
		fieldsMappers
				.put(Definition.FID_PLUG_IN_NAME,
						new FieldMapper<PoolRegistrationDescriptor, PoolRegistrationBean>()
						{
							@Override
							public Object get(PoolRegistrationBean bean)
							{
								return bean.getPlugInName();
							}
							
							@Override
							public void set(PoolRegistrationBean bean, Object value)
							{
								// The cast means a non-String value fails with ClassCastException.
								// The other two setters below behave the same way.
								bean.setPlugInName((String) value);
							}
						});
		
		fieldsMappers.put(Definition.FID_POOL_NAME,
				new FieldMapper<PoolRegistrationDescriptor, PoolRegistrationBean>()
				{
					@Override
					public Object get(PoolRegistrationBean bean)
					{
						return bean.getPoolName();
					}
					
					@Override
					public void set(PoolRegistrationBean bean, Object value)
					{
						bean.setPoolName((String) value);
					}
				});
		
		fieldsMappers
				.put(Definition.FID_RES_MGR_NODE_NAME,
						new FieldMapper<PoolRegistrationDescriptor, PoolRegistrationBean>()
						{
							@Override
							public Object get(PoolRegistrationBean bean)
							{
								return bean.getResMgrNodeName();
							}
							
							@Override
							public void set(PoolRegistrationBean bean, Object value)
							{
								bean.setResMgrNodeName((String) value);
							}
						});
		
		FIELDS_MAPPERS = Collections.unmodifiableMap(fieldsMappers);
		
		// CheckStyle:MemberName ON
	}
	
	// CheckStyle:MemberName OFF
	
	@Override
	public Map<String, FieldMapper<PoolRegistrationDescriptor, PoolRegistrationBean>> getFieldsMappers()
	{
		return FIELDS_MAPPERS;
	}
	
	// CheckStyle:MemberName ON
	
	// CheckStyle:ConstantNameCheck ON
	
	public String getPlugInName()
	{
		// The bean keeps no field state of its own. Every getter reads straight from the wrapped
		// descriptor.
		return this.getWrapped().getPlugInName();
	}
	
	public String getPoolName()
	{
		return this.getWrapped().getPoolName();
	}
	
	public String getResMgrNodeName()
	{
		return this.getWrapped().getResMgrNodeName();
	}
	
	/**
	 * @param plugInName
	 *            Plug in name.
	 */
	public void setPlugInName(String plugInName)
	{
		// Writes through to the wrapped descriptor, as the other two setters do.
		this.getWrapped().setPlugInName(plugInName);
	}
	
	/**
	 * @param poolName
	 *            Pool name.
	 */
	public void setPoolName(String poolName)
	{
		this.getWrapped().setPoolName(poolName);
	}
	
	/**
	 * @param resMgrNodeName
	 *            Resource manager node name.
	 */
	public void setResMgrNodeName(String resMgrNodeName)
	{
		this.getWrapped().setResMgrNodeName(resMgrNodeName);
	}
	
}
