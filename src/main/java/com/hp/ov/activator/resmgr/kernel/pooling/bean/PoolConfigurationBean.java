/*
 * Wraps a PoolConfigurationDescriptor so that its plug-in name, pool name, two timeouts and
 * description can be read and written by field id through Bean. The nested Definition describes
 * the PoolConfig table: its field ids, the SQL type of each field, and the default key of plug-in
 * name plus pool name. A static map of field mappers, keyed by the same ids, sends each generic
 * get or set to the typed accessors. The typed accessors delegate straight to the wrapped
 * descriptor and keep no copy. Connection provider configurations and states are passed through
 * from the descriptor but have no field id, and getID joins plug-in name and pool name with a dot.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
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

public class PoolConfigurationBean extends Bean<PoolConfigurationDescriptor> implements Serializable, Cloneable {
    private static final long serialVersionUID = 2624337440230912901L;

    /**
     * Table metadata shared by every PoolConfigurationBean, reached through the single
     * BEAN_DEFINITION instance.
     */
    public static class Definition extends Bean.BeanDefinition {

        private static final long serialVersionUID = -2538526030546036106L;

        public static final String TABLE = "PoolConfig";

        public static final String FID_PLUG_IN_NAME = "PlugInName";
        public static final String FID_POOL_NAME = "PoolName";
        public static final String FID_POOL_TIMEOUT = "PoolTimeout";
        public static final String FID_BORROWING_TIMEOUT = "BorrowingTimeout";
        public static final String FID_DESCRIPTION = "Description";

        /**
         * A TreeSet iterates alphabetically, so the ids come out as BorrowingTimeout, Description,
         * PlugInName, PoolName, PoolTimeout, whatever order they are listed in here.
         */
        public static final Set<String> FIELD_IDS = Collections
                                                          .unmodifiableSet(Helper.Collections.addAll(new TreeSet<String>(), new String[] {
                                                                  FID_PLUG_IN_NAME, FID_POOL_NAME, FID_POOL_TIMEOUT, FID_BORROWING_TIMEOUT,
                                                                  FID_DESCRIPTION }));
        /**
         * Pairing the alphabetical ids with the list gives BorrowingTimeout→Long,
         * Description→String, PlugInName→String, PoolName→String, PoolTimeout→Long. These match
         * the accessor types below, so a new field's type must be inserted at its sorted position
         * and not appended.
         */
        public static final Map<String, Class<?>> FIELD_SQL_TYPES = Collections
                                                                            .unmodifiableMap(Helper.Collections.merge(
                                                                                    new TreeMap<String, Class<?>>(),
                                                                                    FIELD_IDS,	// sorted: the types follow that order
                                                                                    Arrays.asList(new Class<?>[] { Long.class,
                                                                                            String.class, String.class, String.class,
                                                                                            Long.class })));

        /**
         * Same two fields that getID joins, so a default key and an id identify a configuration by
         * the same values.
         */
        public static final Set<String> KEY_DEFAULT_FIDS = Collections.unmodifiableSet(Helper.Collections.addAll(
                new TreeSet<String>(),
                new String[] { FID_PLUG_IN_NAME, FID_POOL_NAME }));

        /**
         * Reads from FIELD_SQL_TYPES, so it must stay declared after that map; static fields
         * initialise in order, and an earlier position would see null and fail class loading. Both
         * entries resolve to String, in plug-in name then pool name order.
         */
        public static final List<Class<?>> KEY_DEFAULT_SQL_TYPES = Collections
                                                                           .unmodifiableList(Helper.Collections.addAll(
                                                                                   new Vector<Class<?>>(),
                                                                                   new Class<?>[] {
                                                                                           FIELD_SQL_TYPES.get(FID_PLUG_IN_NAME),
                                                                                           FIELD_SQL_TYPES.get(FID_POOL_NAME) }));

        @Override
        public String getTable() {
            return TABLE;
        }

        @Override
        public Set<String> getFieldIds() {
            return FIELD_IDS;
        }

        @Override
        public Map<String, Class<?>> getFieldSQLTypes() {
            return FIELD_SQL_TYPES;
        }

        @Override
        public Set<String> getDefaultKeyFieldIds() {
            return KEY_DEFAULT_FIDS;
        }

        @Override
        public List<Class<?>> getDefaultKeyFieldSQLTypes() {
            return KEY_DEFAULT_SQL_TYPES;
        }

        @Override
        public Set<String> getFKFieldIds(String otherTableID) {
            // TODO change code for real fk
            return Collections.emptySet();
        }

        @Override
        public List<Class<?>> getFKFieldSQLTypes(String otherTableID) {
            // TODO change code for real fk
            return Collections.emptyList();
        }

    }

    /**
     * Starts from a fresh, empty descriptor that later setter calls fill.
     */
    protected PoolConfigurationBean() {
        super(new PoolConfigurationDescriptor());
    }

    /**
     * Keeps the given descriptor itself, so every setter on this bean writes through to the
     * caller's object.
     */
    protected PoolConfigurationBean(PoolConfigurationDescriptor wrapped) {
        super(wrapped);
    }

    /**
     * Always builds a new descriptor, then passes the map to Bean's constructor together with it.
     */
    public PoolConfigurationBean(Map<? extends String, ? extends Object> map) {
        super(new PoolConfigurationDescriptor(), map);
    }

    public PoolConfigurationBean(PoolConfigurationBean bean)
        throws CloneNotSupportedException {
        // Goes through the map constructor, so the copy gets its own new descriptor instead of
        // sharing the source bean's descriptor.
        this((Map<String, Object>) bean);
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException {
        // Always throws, so copies are made through the copying constructor or from the
        // descriptor.
        throw new CloneNotSupportedException("Refactored to be a wrapper. Clone the wrapped descriptor instead.");
    }

    /**
     * One definition instance serves every bean of this class; getBeanDefinition hands it out.
     */
    public static final Bean.BeanDefinition BEAN_DEFINITION = new Definition();

    @Override
    Bean.BeanDefinition getBeanDefinition() {
        return BEAN_DEFINITION;
    }

    @Override
    public Map<String, MappedFields.FieldMapper<PoolConfigurationDescriptor, PoolConfigurationBean>> getFieldsMappers() {
        return FIELDS_MAPPERS;
    }

    /**
     * Keyed by the same five ids as Definition.FIELD_IDS. Each set casts the incoming value, so a
     * value of the wrong class, such as an Integer for a timeout, raises ClassCastException, while
     * null passes the cast and is stored.
     */
    private static final Map<String, MappedFields.FieldMapper<PoolConfigurationDescriptor, PoolConfigurationBean>> FIELDS_MAPPERS;

    static {
        Map<String, MappedFields.FieldMapper<PoolConfigurationDescriptor, PoolConfigurationBean>> mapperMap;
        mapperMap =
                new TreeMap<String, MappedFields.FieldMapper<PoolConfigurationDescriptor, PoolConfigurationBean>>();
        mapperMap
                .put(Definition.FID_PLUG_IN_NAME,
                        new MappedFields.FieldMapper<PoolConfigurationDescriptor, PoolConfigurationBean>() {
                            @Override
                            public Object get(PoolConfigurationBean t) {
                                return t.getPlugInName();
                            }

                            @Override
                            public void set(PoolConfigurationBean r, Object value) {
                                r.setPlugInName((String) value);
                            }
                        });
        mapperMap
                .put(Definition.FID_POOL_NAME,
                        new MappedFields.FieldMapper<PoolConfigurationDescriptor, PoolConfigurationBean>() {
                            @Override
                            public Object get(PoolConfigurationBean t) {
                                return t.getPoolName();
                            }

                            @Override
                            public void set(PoolConfigurationBean r, Object value) {
                                r.setPoolName((String) value);
                            }
                        });
        // The cast to Long makes PoolTimeout accept only Long or null, in line with its Long SQL
        // type.
        mapperMap
                .put(Definition.FID_POOL_TIMEOUT,
                        new MappedFields.FieldMapper<PoolConfigurationDescriptor, PoolConfigurationBean>() {
                            @Override
                            public Object get(PoolConfigurationBean t) {
                                return t.getPoolTimeout();
                            }

                            @Override
                            public void set(PoolConfigurationBean r, Object value) {
                                r.setPoolTimeout((Long) value);
                            }
                        });
        // Like PoolTimeout, BorrowingTimeout accepts only Long or null.
        mapperMap
                .put(Definition.FID_BORROWING_TIMEOUT,
                        new MappedFields.FieldMapper<PoolConfigurationDescriptor, PoolConfigurationBean>() {
                            @Override
                            public Object get(PoolConfigurationBean t) {
                                return t.getBorrowingTimeout();
                            }

                            @Override
                            public void set(PoolConfigurationBean r, Object value) {
                                r.setBorrowingTimeout((Long) value);
                            }
                        });
        mapperMap
                .put(Definition.FID_DESCRIPTION,
                        new MappedFields.FieldMapper<PoolConfigurationDescriptor, PoolConfigurationBean>() {
                            @Override
                            public Object get(PoolConfigurationBean t) {
                                return t.getDescription();
                            }

                            @Override
                            public void set(PoolConfigurationBean r, Object value) {
                                r.setDescription((String) value);
                            }
                        });

        // Published read-only once all five mappers are in place, so the map cannot change while
        // it is shared.
        FIELDS_MAPPERS = Collections.unmodifiableMap(mapperMap);
    }

    /**
     * Each getter reads the descriptor at call time, so changes made directly on the wrapped
     * descriptor show up here at once.
     */
    public String getPlugInName() {
        return getWrapped().getPlugInName();
    }

    public String getPoolName() {
        return getWrapped().getPoolName();
    }

    public Long getPoolTimeout() {
        return getWrapped().getPoolTimeout();
    }

    public Long getBorrowingTimeout() {
        return getWrapped().getBorrowingTimeout();
    }

    public String getDescription() {
        return getWrapped().getDescription();
    }

    public void setPlugInName(String plugInName) {
        getWrapped().setPlugInName(plugInName);
    }

    public void setPoolName(String poolName) {
        getWrapped().setPoolName(poolName);
    }

    public void setPoolTimeout(Long poolTimeout) {
        getWrapped().setPoolTimeout(poolTimeout);
    }

    public void setBorrowingTimeout(Long borrowingTimeout) {
        getWrapped().setBorrowingTimeout(borrowingTimeout);
    }

    public void setDescription(String description) {
        getWrapped().setDescription(description);
    }

    /**
     * Returns the descriptor's list object as it is; this list has no field id, so map-based
     * construction and field mapping never set it.
     */
    public List<PoolConnectionProviderConfigurationDescriptor> getConnectionProviderConfigurations() {
        return getWrapped().getConnectionProviderConfigurations();
    }

    /**
     * Protected, so only this class, subclasses and the package can replace the list. The public
     * getter exposes it for reading.
     */
    protected void setConnectionProviderConfigurations(List<PoolConnectionProviderConfigurationDescriptor> connectionProviderConfigurations) {
        getWrapped().setConnectionProviderConfigurations(connectionProviderConfigurations);
    }

    public List<PoolStateDescriptor> getStates() {
        return getWrapped().getStates();
    }

    protected void setStates(List<PoolStateDescriptor> states) {
        getWrapped().setStates(states);
    }

    /**
     * Plain concatenation, for example ("plugA", "pool1") gives "plugA.pool1". A null part is
     * written as the text "null" and does not raise an error.
     */
    public static String getID(String plugInName, String poolName) {
        return plugInName + "." + poolName;
    }

    /**
     * Builds the same id straight from a descriptor, without wrapping it in a bean first.
     */
    public static String getID(PoolConfigurationDescriptor wrapped) {
        return getID(wrapped.getPlugInName(), wrapped.getPoolName());
    }

    /**
     * Reads both names at call time, so the id changes if either name is set again.
     */
    public String getID() {
        return getID(getPlugInName(), getPoolName());
    }

    /**
     * The rule for being unlimited lives in the descriptor; the bean only forwards the question.
     */
    public boolean isUnlimited() {
        return getWrapped().isUnlimited();
    }

}
