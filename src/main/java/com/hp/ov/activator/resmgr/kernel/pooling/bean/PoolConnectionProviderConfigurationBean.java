/*
 * Wraps a PoolConnectionProviderConfigurationDescriptor as a bean: every typed getter and setter
 * reads or writes the wrapped descriptor. The nested Definition names the table, the eight field
 * ids and their Java types, the default key and the POOLCONF foreign key. One shared Definition is
 * returned by getBeanDefinition. FIELDS_MAPPERS links each field id to a get/set pair, so generic
 * code can move values by name and has them cast to the declared type. The connection factory and
 * the timeout and delay values can only be reached through their named accessors, because they
 * have no field id.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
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
public class PoolConnectionProviderConfigurationBean extends
		Bean<PoolConnectionProviderConfigurationDescriptor> implements Serializable, Cloneable
{
	private static final long serialVersionUID = -5350691255136566079L;
	
	// CheckStyle:ConstantNameCheck OFF
	
	// CheckStyle:VisibilityModifier OFF
	public static class Definition extends BeanDefinition
	{
		
		// CheckStyle:VisibilityModifier ON
		
		private static final long serialVersionUID = 1134964194111116228L;
		
		/**
		 * Name of the table that the field ids below describe.
		 */
		public static final String TABLE = "PoolConnProviderConfig";
		
		public static final String FID_PLUG_IN_NAME = "PlugInName";
		public static final String FID_POOL_NAME = "PoolName";
		public static final String FID_CONN_PROVIDER_INSTANCE = "ConnProviderInstance";
		public static final String FID_MAX_CONNECTIONS = "MaxConnections";
		public static final String FID_IDLE_CONNTIMEOUT = "IdleConnTimeout";
		public static final String FID_IN_USE_CONNTIMEOUT = "InUseConnTimeout";
		public static final String FID_PROVIDER_DESCRIPTION = "Description";
		public static final String FID_PROVIDER_PARAMETERS = "ProviderParameters";
		
		/**
		 * The raw TreeSet uses natural String order, so iteration runs ConnProviderInstance,
		 * Description, IdleConnTimeout, InUseConnTimeout, MaxConnections, PlugInName, PoolName,
		 * ProviderParameters; uppercase sorts before lowercase, so "Id" comes before "In".
		 */
		public static final Set<String> FIELD_IDS = Collections.unmodifiableSet(Helper.Collections.addAll(
				new TreeSet(), new String[]{FID_PLUG_IN_NAME, FID_POOL_NAME, FID_CONN_PROVIDER_INSTANCE,
						FID_MAX_CONNECTIONS, FID_IDLE_CONNTIMEOUT, FID_IN_USE_CONNTIMEOUT,
						FID_PROVIDER_DESCRIPTION, FID_PROVIDER_PARAMETERS}));
		
		/**
		 * The type list is paired with FIELD_IDS by position in its sorted order, not in the order
		 * the constants are declared. Tracing it gives ConnProviderInstance→String,
		 * Description→String, the two timeouts and MaxConnections→Long, and the last three→String.
		 * A new field id must have its type inserted at its sorted position, or every later type
		 * shifts by one.
		 */
		public static final Map<String, Class<?>> FIELD_SQL_TYPES = Collections.unmodifiableMap(Helper.Collections
				.merge(new TreeMap<>(), FIELD_IDS, Arrays.asList(new Class<?>[]{String.class, String.class,	// in the sorted order of FIELD_IDS
						Long.class, Long.class, Long.class, String.class, String.class, String.class})));
		
		/**
		 * The default key is plug-in name, pool name and provider instance; the set iterates them
		 * sorted, as ConnProviderInstance, PlugInName, PoolName.
		 */
		public static final Set<String> KEY_DEFAULT_FIDS = Collections.unmodifiableSet(Helper.Collections.addAll(
				new TreeSet(), new String[]{FID_PLUG_IN_NAME, FID_POOL_NAME, FID_CONN_PROVIDER_INSTANCE}));
		
		public static final String FK_POOLCONF_NAME = "POOLCONF";
		
		/**
		 * FIELD_SQL_TYPES must be declared above this line, because static initialisers run in
		 * source order and a get on a still-null map throws NullPointerException. The Vector keeps
		 * the listed order (PlugInName, PoolName, ConnProviderInstance), which differs from the
		 * sorted key set. All three are String, so positions still agree by type.
		 */
		public static final List<Class<?>> KEY_DEFAULT_SQL_TYPES = Collections.unmodifiableList(Helper.Collections
				.addAll(new Vector(), new Class[]{FIELD_SQL_TYPES.get(FID_PLUG_IN_NAME),
						FIELD_SQL_TYPES.get(FID_POOL_NAME), FIELD_SQL_TYPES.get(FID_CONN_PROVIDER_INSTANCE)}));
		
		/**
		 * The sorted order of these two ids (PlugInName, PoolName) matches the order of
		 * FK_POOLCONF_SQL_TYPES below.
		 */
		public static final Set<String> FK_POOLCONF_FIDS = Collections.unmodifiableSet(Helper.Collections.addAll(
				new TreeSet(), new String[]{FID_PLUG_IN_NAME, FID_POOL_NAME}));
		
		public static final List<Class<?>> FK_POOLCONF_SQL_TYPES = Collections.unmodifiableList(Helper.Collections
				.addAll(new Vector(), new Class[]{FIELD_SQL_TYPES.get(FID_PLUG_IN_NAME),
						FIELD_SQL_TYPES.get(FID_POOL_NAME)}));
		
		/**
		 * Arrays.asList with a single Set argument builds a one-element list of sets, so the merge
		 * maps "POOLCONF" to the whole id set rather than to its separate ids.
		 */
		public static final Map<String, Set<String>> FK_FIDS = Collections.unmodifiableMap(Helper.Collections.merge(
				new TreeMap<>(), Arrays.asList(new String[]{FK_POOLCONF_NAME}),
				Arrays.asList(FK_POOLCONF_FIDS)));
		
		/**
		 * Built the same way as FK_FIDS: "POOLCONF" maps to the two-element type list [String,
		 * String].
		 */
		public static final Map<String, List<Class<?>>> FK_SQL_TYPES = Collections.unmodifiableMap(Helper.Collections
				.merge(new TreeMap<>(), Arrays.asList(new String[]{FK_POOLCONF_NAME}),
						Arrays.asList(FK_POOLCONF_SQL_TYPES)));
		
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
		
		@Override
		public Set<String> getFKFieldIds(String fKeyName)
		{
			// Any name other than "POOLCONF" misses the map. An empty set is returned instead of
			// null, so callers can iterate without a null check; for example, "OTHER" gives an
			// empty set.
			Set<String> fKFields = FK_FIDS.get(fKeyName);
			if (fKFields == null)
			{
				fKFields = Collections.emptySet();
			}
			return fKFields;
		}
		
		@Override
		public List<Class<?>> getFKFieldSQLTypes(String fKeyName)
		{
			// An unknown foreign-key name gives an empty immutable list rather than null, matching
			// getFKFieldIds.
			List<Class<?>> fKSQLTypes = FK_SQL_TYPES.get(fKeyName);
			if (fKSQLTypes == null)
			{
				fKSQLTypes = Collections.emptyList();
			}
			return fKSQLTypes;
		}
	}
	
	// CheckStyle:VisibilityModifier OFF
	
	protected PoolConnectionProviderConfigurationBean()
	{
		// CheckStyle:VisibilityModifier ON
		
		super(new PoolConnectionProviderConfigurationDescriptor());
	}
	
	/**
	 * Wraps the given descriptor as this bean's state; the setters below then write to that
	 * descriptor.
	 */
	protected PoolConnectionProviderConfigurationBean(
			PoolConnectionProviderConfigurationDescriptor descriptor)
	{
		super(descriptor);
	}
	
	/**
	 * Starts from a fresh descriptor and hands the supplied field map to the base constructor,
	 * which fills it by field id.
	 */
	public PoolConnectionProviderConfigurationBean(Map<? extends String, ? extends Object> fields)
	{
		super(new PoolConnectionProviderConfigurationDescriptor(), fields);
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param bean
	 *            Object to copy bean fields from.
	 */
	public PoolConnectionProviderConfigurationBean(PoolConnectionProviderConfigurationBean bean)
	{
		// Passes the source bean, cast to a Map of field values, to the Map constructor, which
		// gives the new bean its own fresh descriptor. The cast throws ClassCastException if the
		// bean cannot be viewed as a Map.
		this((Map<? extends String, ? extends Object>) bean);
	}
	
	/**
	 * Adapts bean cloning to the Helper.Collections.Cloner interface, so collection helpers can
	 * clone these beans.
	 */
	public static class Cloner
			implements
				Helper.Collections.Cloner<PoolConnectionProviderConfigurationBean>
	{
		private static final long serialVersionUID = -8485158103786023505L;
		
		public Cloner()
		{
			// Do nothing
		}
		
		@Override
		public PoolConnectionProviderConfigurationBean clone(PoolConnectionProviderConfigurationBean bean)
				throws CloneNotSupportedException
		{
			// The cast assumes clone returns this class; CloneNotSupportedException from clone
			// reaches the caller unchanged.
			return (PoolConnectionProviderConfigurationBean) bean.clone();
		}
	}
	
	/**
	 * A single Definition instance shared by every bean of this type.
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
	 * Field id → accessor pair, in a TreeMap keyed by the same ids as FIELD_IDS and wrapped
	 * read-only once filled.
	 */
	public static final Map<String, FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>> FIELDS_MAPPERS;
	static
	{
		// CheckStyle:MemberName OFF
		
		Map<String, FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>> fieldsMappers;
		
		fieldsMappers = new TreeMap<String, FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>>();
		
		fieldsMappers
				.put(Definition.FID_PLUG_IN_NAME,
						new FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>()
						{
							@Override
							public Object get(PoolConnectionProviderConfigurationBean bean)
							{
								return bean.getPlugInName();
							}
							
							@Override
							public void set(PoolConnectionProviderConfigurationBean bean, Object value)
							{
								// A non-String value fails the cast with ClassCastException; null
								// passes through to the descriptor.
								bean.setPlugInName((String) value);
							}
						});
		
		fieldsMappers
				.put(Definition.FID_POOL_NAME,
						new FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>()
						{
							@Override
							public Object get(PoolConnectionProviderConfigurationBean bean)
							{
								return bean.getPoolName();
							}
							
							@Override
							public void set(PoolConnectionProviderConfigurationBean bean, Object value)
							{
								bean.setPoolName((String) value);
							}
						});
		
		fieldsMappers
				.put(Definition.FID_CONN_PROVIDER_INSTANCE,
						new FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>()
						{
							@Override
							public Object get(PoolConnectionProviderConfigurationBean bean)
							{
								return bean.getConnProviderInstance();
							}
							
							@Override
							public void set(PoolConnectionProviderConfigurationBean bean, Object value)
							{
								bean.setConnProviderInstance((String) value);
							}
						});
		
		fieldsMappers
				.put(Definition.FID_MAX_CONNECTIONS,
						new FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>()
						{
							@Override
							public Object get(PoolConnectionProviderConfigurationBean bean)
							{
								return bean.getMaxConnections();
							}
							
							@Override
							public void set(PoolConnectionProviderConfigurationBean bean, Object value)
							{
								// The cast accepts only Long or null; an Integer such as 5 throws
								// ClassCastException rather than being widened.
								bean.setMaxConnections((Long) value);
							}
						});
		
		fieldsMappers
				.put(Definition.FID_IDLE_CONNTIMEOUT,
						new FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>()
						{
							@Override
							public Object get(PoolConnectionProviderConfigurationBean bean)
							{
								return bean.getIdleConnTimeout();
							}
							
							@Override
							public void set(PoolConnectionProviderConfigurationBean bean, Object value)
							{
								// Like MaxConnections, this takes only a Long or null.
								bean.setIdleConnTimeout((Long) value);
							}
						});
		
		fieldsMappers
				.put(Definition.FID_IN_USE_CONNTIMEOUT,
						new FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>()
						{
							@Override
							public Object get(PoolConnectionProviderConfigurationBean bean)
							{
								return bean.getInUseConnTimeout();
							}
							
							@Override
							public void set(PoolConnectionProviderConfigurationBean bean, Object value)
							{
								// Like MaxConnections, this takes only a Long or null.
								bean.setInUseConnTimeout((Long) value);
							}
						});
		
		fieldsMappers
				.put(Definition.FID_PROVIDER_DESCRIPTION,
						new FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>()
						{
							@Override
							public Object get(PoolConnectionProviderConfigurationBean bean)
							{
								return bean.getDescription();
							}
							
							@Override
							public void set(PoolConnectionProviderConfigurationBean bean, Object value)
							{
								bean.setDescription((String) value);
							}
						});
		
		fieldsMappers
				.put(Definition.FID_PROVIDER_PARAMETERS,
						new FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>()
						{
							@Override
							public Object get(PoolConnectionProviderConfigurationBean bean)
							{
								return bean.getProviderParameters();
							}
							
							@Override
							public void set(PoolConnectionProviderConfigurationBean bean, Object value)
							{
								// Last mapper; every id in FIELD_IDS now has an entry. Adding a
								// field id needs a matching mapper here too.
								bean.setProviderParameters((String) value);
							}
						});
		
		// The local map is not kept anywhere else, so this read-only view is the only route to it.
		FIELDS_MAPPERS = Collections.unmodifiableMap(fieldsMappers);
		
		// CheckStyle:MemberName ON
	}
	
	@Override
	public Map<String, FieldMapper<PoolConnectionProviderConfigurationDescriptor, PoolConnectionProviderConfigurationBean>> getFieldsMappers()
	{
		return FIELDS_MAPPERS;
	}
	
	// CheckStyle:MemberName ON
	// CheckStyle:ConstantNameCheck ON
	
	public String getPlugInName()
	{
		// All accessors in this block read the descriptor returned by getWrapped, so the bean
		// keeps no field values of its own.
		return this.getWrapped().getPlugInName();
	}
	
	public String getPoolName()
	{
		return this.getWrapped().getPoolName();
	}
	
	public String getConnProviderInstance()
	{
		return this.getWrapped().getConnProviderInstance();
	}
	
	public Long getMaxConnections()
	{
		// Returns a boxed Long, so callers that unbox into a long must allow for null.
		return this.getWrapped().getMaxConnections();
	}
	
	public Long getIdleConnTimeout()
	{
		return this.getWrapped().getIdleConnTimeout();
	}
	
	public Long getInUseConnTimeout()
	{
		return this.getWrapped().getInUseConnTimeout();
	}
	
	public String getDescription()
	{
		return this.getWrapped().getDescription();
	}
	
	public String getProviderParameters()
	{
		return this.getWrapped().getProviderParameters();
	}
	
	public String getConnectionFactory()
	{
		// Connection factory has no field id or mapper, so it is reached only through this getter
		// and its setter, never by name.
		return this.getWrapped().getConnectionFactory();
	}
	
	/**
	 * @param plugInName
	 *            Plug in name.
	 */
	public void setPlugInName(String plugInName)
	{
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
	 * @param connProviderInstance
	 *            Connection provider instance name.
	 */
	public void setConnProviderInstance(String connProviderInstance)
	{
		this.getWrapped().setConnProviderInstance(connProviderInstance);
	}
	
	/**
	 * @param maxConnections
	 *            Maximum number of connections.
	 */
	public void setMaxConnections(Long maxConnections)
	{
		// Stores the Long as given; no range check is made here, so zero or negative values reach
		// the descriptor unchanged.
		this.getWrapped().setMaxConnections(maxConnections);
	}
	
	/**
	 * @param idleConnTimeout
	 *            Idle Connection Timeout.
	 */
	public void setIdleConnTimeout(Long idleConnTimeout)
	{
		this.getWrapped().setIdleConnTimeout(idleConnTimeout);
	}
	
	/**
	 * @param inUseConnTimeout
	 *            In Use Connection Timeout.
	 */
	public void setInUseConnTimeout(Long inUseConnTimeout)
	{
		this.getWrapped().setInUseConnTimeout(inUseConnTimeout);
	}
	
	/**
	 * @param description
	 *            Connection provider description.
	 */
	public void setDescription(String description)
	{
		this.getWrapped().setDescription(description);
	}
	
	/**
	 * @param providerParameters
	 *            Connection provider parameters.
	 */
	public void setProviderParameters(String providerParameters)
	{
		this.getWrapped().setProviderParameters(providerParameters);
	}
	
	/**
	 * @param connectionFactory
	 *            Connection factory.
	 */
	public void setConnectionFactory(String connectionFactory)
	{
		// Writes the descriptor directly; map-based field access by id never reaches this value.
		this.getWrapped().setConnectionFactory(connectionFactory);
	}
	
	//
	// Convenience methods to access non-database bean fields.
	//
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#getInitTOut()
	 */
	public long getInitTOut()
	{
		// The timeout and delay accessors below use primitive long, so they never return null,
		// unlike the boxed field getters above.
		return this.getWrapped().getInitTOut();
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#setInitTOut(long)
	 */
	public void setInitTOut(final long initTOut)
	{
		// No validation is done here; the value goes straight into the wrapped descriptor.
		this.getWrapped().setInitTOut(initTOut);
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#getCreationTOut()
	 */
	public long getCreationTOut()
	{
		return this.getWrapped().getCreationTOut();
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#setCreationTOut(long)
	 */
	public void setCreationTOut(final long creationTOut)
	{
		// Stored as given; no range check is made here.
		this.getWrapped().setCreationTOut(creationTOut);
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#getVerificationTOut()
	 */
	public long getVerificationTOut()
	{
		return this.getWrapped().getVerificationTOut();
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#setVerificationTOut(long)
	 */
	public void setVerificationTOut(final long verificationTOut)
	{
		// Stored as given; no range check is made here.
		this.getWrapped().setVerificationTOut(verificationTOut);
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#getCleanDestructionTOut()
	 */
	public long getCleanDestructionTOut()
	{
		return this.getWrapped().getCleanDestructionTOut();
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#setCleanDestructionTOut(long)
	 */
	public void setCleanDestructionTOut(final long cleanDestructionTOut)
	{
		// Stored as given; no range check is made here.
		this.getWrapped().setCleanDestructionTOut(cleanDestructionTOut);
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#getForcedDestructionTOut()
	 */
	public long getForcedDestructionTOut()
	{
		return this.getWrapped().getForcedDestructionTOut();
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#setForcedDestructionTOut(long)
	 */
	public void setForcedDestructionTOut(final long forcedDestructionTOut)
	{
		// Stored as given; no range check is made here.
		this.getWrapped().setForcedDestructionTOut(forcedDestructionTOut);
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#getCleanupDelay()
	 */
	public long getCleanupDelay()
	{
		return this.getWrapped().getCleanupDelay();
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#setCleanupDelay(long)
	 */
	public void setCleanupDelay(final long cleanupDelay)
	{
		// Stored as given; no range check is made here.
		this.getWrapped().setCleanupDelay(cleanupDelay);
	}
	
	/**
	 * @see PoolConnectionProviderConfigurationDescriptor#isUnlimited()
	 */
	public boolean isUnlimited()
	{
		// Read-only: there is no matching setter, so the result comes wholly from the descriptor's
		// own state.
		return this.getWrapped().isUnlimited();
	}
	
}
