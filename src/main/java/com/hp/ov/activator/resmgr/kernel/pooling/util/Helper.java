/*
 * Static helpers grouped by topic: copying and merging arrays, collections and maps, joining
 * strings, rendering and comparing maps, matching patterns, building a single-thread executor,
 * JDBC support, per-thread key/value storage and rethrowing throwables. The SQL group builds
 * SELECT, INSERT, UPDATE and condition text with one "?" per column, and parameterizeStatement
 * binds values in that same column order. It also converts between Calendar, String and byte[]
 * values and JDBC Date, Time, Timestamp, Clob and Blob values, in both directions.
 * InterruptibleStatement uses the Executors helper to give each wrapper its own worker thread and
 * runs every Statement call as a task on it. ThreadData keeps static maps that are seen by every
 * thread in the JVM.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper
{
	/**
	 * The outer class is only a namespace; a private constructor keeps it from being created.
	 */
	private Helper() {}

	/**
	 * Array helpers; the private constructor leaves only the static overwrite reachable from
	 * outside.
	 */
	public static class Arrays
	{
		private Arrays() {}

		/**
		 * Builds an array with the same runtime component type and length, then copies each
		 * element. An element that implements Cloneable is replaced by the result of its public
		 * clone method, called through reflection; other elements, including nulls, are shared
		 * with the original. A null array returns null. Reflection failures propagate as the
		 * declared exceptions, for example NoSuchMethodException when a Cloneable element's class
		 * has no public clone method.
		 */
		@SuppressWarnings("unused")
		public <T> T[] deepClone(final T[] original) throws SecurityException, NoSuchMethodException, IllegalAccessException, java.lang.reflect.InvocationTargetException {
			java.util.Arrays.copyOf(new boolean[] {true}, 1);
			if (original == null) return null;
			// Array.newInstance keeps the runtime type, so a String[] of length 3 becomes a new
			// String[] of length 3 and the cast back to T[] succeeds.
			final Object[] clone = (Object[])Array.newInstance(original.getClass().getComponentType(), original.length);
			for (int i = 0; i < clone.length; clone[i] = original[i] instanceof Cloneable ? original[i].getClass().getMethod("clone", (Class[])null).invoke(original[i]) : original[i], i++);
			return (T [])clone;
		}

		/**
		 * Copies source[sourceStart, sourceEnd) into dest starting at destStart and returns dest
		 * itself. Each index is shifted by destStart - sourceStart: with sourceStart 2, sourceEnd
		 * 5 and destStart 0 the offset is -2, so dest[0..2] receives source[2..4]. Nothing is
		 * copied when sourceEnd <= sourceStart. Indexes out of range throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public static char[] overwrite(final char[] source, final int sourceStart, final char[] dest, final int destStart, final int sourceEnd) {
			final int offset = destStart - sourceStart;
			for (int i = sourceStart; i < sourceEnd; dest[i + offset] = source[i], i++);
			return dest;
		}
	}


	public static class Collections
	{
		private Collections() {}

		/**
		 * Adds every vararg element through java.util.Collections.addAll and returns dest itself,
		 * so a new collection can be created, filled and used in one expression.
		 */
		public static <T, C extends java.util.Collection<? super T>> C addAll(final C dest, final T... source) {
			java.util.Collections.addAll(dest, source);
			return dest;
		}

		/**
		 * Collection form of addAll; it also returns dest, so addAll(new HashSet<>(), list) yields
		 * the filled set.
		 */
		public static <T, C extends java.util.Collection<? super T>> C addAll(final C dest, final java.util.Collection<? extends T> source) {
			dest.addAll(source);
			return dest;
		}

		/**
		 * Pairs keys and values by iteration position and puts the nth key with the nth value into
		 * map, then returns map. Unequal sizes throw IllegalArgumentException before anything is
		 * put. A duplicate key keeps the later value, so keys [a, a] with values [1, 2] leave a=2.
		 * The pairing is only predictable when both collections have a defined order.
		 */
		public static <M extends Map<K, V>, K, V> M merge(final M map, final java.util.Collection<K> keys, final java.util.Collection<V> values) {
			if (keys.size() != values.size()) throw new IllegalArgumentException("Helper.merge: length");
			final Iterator<V> v = values.iterator();
			for (final Iterator<K> k = keys.iterator(); k.hasNext(); map.put(k.next(), v.next()));
			return map;
		}
	
		/**
		 * Copy strategy passed to deepCopy, one for keys and one for values; a
		 * CloneNotSupportedException it throws passes straight through deepCopy.
		 */
		public static interface Cloner<T> extends Serializable { T clone(T obj) throws CloneNotSupportedException; }
		/**
		 * Puts cloner_key's copy of each source key with cloner_value's copy of its value into
		 * dest, then returns dest. Entries already in dest stay unless a copied key equals them.
		 * If a cloner throws, dest keeps the entries put before the failure.
		 */
		public static <MS extends Map<K, V>, MD extends Map<K, V>, K, V> MD deepCopy(final MS source, final MD dest, final Cloner<K> cloner_key, final Cloner<V> cloner_value) throws CloneNotSupportedException {
			for (final Iterator<? extends java.util.Map.Entry<K, V>> e = source.entrySet().iterator(); e.hasNext();)
			{
				final java.util.Map.Entry<K, V> entry = e.next();
				dest.put(cloner_key.clone(entry.getKey()), cloner_value.clone(entry.getValue()));
			}
			return dest;
		}
	}


	public static class Strings
	{
		private Strings() {}

		/**
		 * True only for null or zero length; a string of spaces is not empty.
		 */
		public static boolean isEmptyString(final String obj) {
			return obj == null || obj.length() == 0;
		}

		/**
		 * Appends the objects in order, with separator between them but not before the first or
		 * after the last. A null separator joins them with nothing between. For example (", ",
		 * "a", 1, null) gives "a, 1, null", because StringBuffer writes null as "null". No objects
		 * give an empty buffer. The buffer is returned so that callers such as the SQL builders
		 * can keep appending.
		 */
		public static StringBuffer getSeparatedList(final String separator, final Object... objs) {
			final StringBuffer sb = new StringBuffer();
			if (objs.length > 0) sb.append(objs[0]);
			for (int i = 1; i < objs.length; i++)
			{
				if (separator != null) sb.append(separator);
				sb.append(objs[i]);
			}
			return sb;
		}

		/**
		 * Builds one string per index as left_prefix + left[i] + middle_separator + right[i] +
		 * right_suffix, with null affixes treated as empty. For example left {"id", "name"}, right
		 * {"?", "?"} and separator " = " give {"id = ?", "name = ?"}, the form the SQL UPDATE and
		 * condition builders rely on. A null array throws NullPointerException, and unequal
		 * lengths throw IllegalArgumentException.
		 */
		public static String[] merge(final Object[] left, final Object[] right, final String left_prefix, final String middle_separator, final String right_suffix) {
			if (left == null) throw new NullPointerException("Helper.merge: left");
			if (right == null) throw new NullPointerException("Helper.merge: right");
			if (left.length != right.length) throw new IllegalArgumentException("Helper.merge: length");
			final String[] merged = new String[left.length];
			for (int i = 0; i < merged.length; i++)
			merged [i] = (left_prefix != null ? left_prefix : "") + left [i] + (middle_separator!= null ? middle_separator : "") + right [i] + (right_suffix != null ? right_suffix : "");
			return merged;
		}
	}


	public static class Maps
	{
		private Maps() {}

		/**
		 * Renders the map as {k1=v1, k2=v2} in its iteration order. A key or value that is the map
		 * itself is written as "(this Map)", so a map that contains itself does not recurse. An
		 * empty map returns "{}" at once. The endless loop exits only through the return after the
		 * last entry.
		 */
		public static <K, V> String toString(final Map<K, V> map) {
			final Iterator<java.util.Map.Entry<K, V>> i = map.entrySet().iterator();
			if (!i.hasNext()) return "{}";

			final StringBuilder sb = new StringBuilder();
			sb.append('{');
			for (;;)
			{
				final java.util.Map.Entry<K, V> e = i.next();
				final K key = e.getKey();
				final V value = e.getValue();
				sb.append(key == map ? "(this Map)" : key);
				sb.append('=');
				sb.append(value == map ? "(this Map)" : value);
				if (!i.hasNext()) return sb.append('}').toString();
				sb.append(',').append(' ');
			}
		}

		/**
		 * Records, for each key in keys, how left's value differs from right's. The value is null
		 * when left's value is null but right's is not. It is the compareTo result when left's
		 * value is Comparable and right's is non-null. It is false when equals fails, which
		 * includes a non-null left against a null right. Keys whose values are the same reference
		 * (both null included) or compare as equal are left out, so an empty map means no
		 * differences. For example Integer 3 against 5 gives -1. Comparable values of unrelated
		 * classes throw ClassCastException.
		 */
		public static <K, V> Map<K, Object> compare(final Map<K, V> left, final Map<K, V> right, final java.util.Collection<K> keys) {
			final Map<K, Object> compared = new HashMap<K, Object>();
			for (final Iterator<? extends K> k = keys.iterator(); k.hasNext();)
			{
				final K key = k.next();
				final Object left_value = left.get(key);
				final Object right_value = right.get(key);
				// A reference check first skips keys that are missing from both maps, so later
				// branches never see two nulls.
				if (left_value == right_value) continue;
				if (left_value == null) compared.put(key, null);
				else if (left_value instanceof Comparable && right_value != null) {
					final int cmp = ((Comparable<Object>)left_value).compareTo(right_value);
					if (cmp != 0) compared.put(key, cmp);
				}
				else if (!left_value.equals(right_value)) compared.put(key, false);
			}
			return compared;
		}

		/**
		 * Pairs the maps of left and right by position and compares each pair over the same keys,
		 * collecting the results in order in a Vector. The loop follows left, so right must hold
		 * at least as many maps or its iterator throws NoSuchElementException. Extra maps in right
		 * are ignored.
		 */
		public static <K, V extends Comparable<V>> java.util.Collection<Map<K, Object>> compare(final java.util.Collection<Map<K, V>> left, final java.util.Collection<Map<K, V>> right, final java.util.Collection<K> keys) {
			final java.util.Collection<Map<K, Object>> compared = new Vector<Map<K, Object>>();
			for (final Iterator<Map<K, V>> l = left.iterator(), r = right.iterator(); l.hasNext();)
				compared.add(Maps.compare(l.next(), r.next(), keys));
			return compared;
		}
	}


	public static class Patterns
	{
		private Patterns() {}

		/**
		 * Tries each pattern against the whole of cmd and returns the matcher of the first one
		 * that matches it fully. It returns null when no pattern matches or the iterator is empty.
		 * The loop stops as soon as matches() succeeds, leaving that matcher in the variable.
		 */
		public static Matcher matchFirst(final Iterator<Pattern> patterns, final String cmd) {
			Matcher matcher = null;
			for (Pattern pattern; patterns.hasNext() && !(matcher = ((pattern = patterns.next()).matcher(cmd))).matches(););
			// The last matcher tried may have failed, so matches() is checked again. Calling it
			// again re-runs the match, leaving the groups of the returned matcher ready to read.
			return matcher != null && matcher.matches() ? matcher : null;
		}
	}


	public static class Executors
	{
		private Executors() {}

		// Threads of the returned executor get their default name rewritten with the given regex and replacement.
		public static ExecutorService newSingleThreadExecutor(final String thread_name_pattern, final String thread_name_replacement) {
			// One core thread, at most one thread and an unbounded LinkedBlockingQueue, so tasks
			// submitted while one runs wait and then run in submission order on the same worker.
			return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
			{
				// Wraps the default factory so threads keep its settings and only their name
				// changes. The pattern is applied with replaceFirst to the default name, which has
				// the form "pool-N-thread-M".
				private ThreadFactory wrapped = java.util.concurrent.Executors.defaultThreadFactory();
				public Thread newThread(final Runnable r)
				{
					Thread t = wrapped.newThread(r);
					t.setName(t.getName().replaceFirst(thread_name_pattern, thread_name_replacement));
					return t;
				}
			})
			{
				// finalize calls shutdown, so queued tasks still finish but no new ones are
				// accepted.
				@Override
				protected void finalize()
				{
					super.shutdown();
				}
			};
		}
	}


	/**
	 * JDBC helpers: a delegating Statement wrapper, SQL text builders, parameter binding and value
	 * conversion.
	 */
	public static class SQL
	{
		private SQL() {}

		/**
		 * Wraps a Statement and turns each JDBC call into a task on the wrapper's own
		 * single-thread executor. All calls on one wrapper therefore run one after another on the
		 * same worker thread while the caller waits for the result. This is why every method also
		 * declares InterruptedException.
		 */
		public static class InterruptibleStatement extends WrapperImpl<Statement>
		{
			/**
			 * Set by the instance initializer for each wrapper. The worker's name becomes the
			 * wrapper's toString, then "_SQLSTATEMENT_DELEGATION_", then the creating thread's
			 * name, then the default name: ".*" matches the whole default name and "$0" appends it
			 * again. quoteReplacement escapes any $ or \ in the prefix, so only $0 acts as a group
			 * reference.
			 */
			private ExecutorService executor;
			{ executor = Helper.Executors.newSingleThreadExecutor(".*", Matcher.quoteReplacement(toString() + "_SQLSTATEMENT_DELEGATION_" + Thread.currentThread().getName()) + "$0"); }

			/**
			 * Base class for the per-method tasks. Its interruption and cessation hooks do
			 * nothing, so the wrapper adds no cleanup of its own around a call.
			 */
			private abstract static class StatementCallable extends CallableCeaseable<Object>
			{
				/**
				 * Runs the callable on service through CallableCeaseable.run and unwraps failures.
				 * The cause of an ExecutionException is rethrown as-is when it is a
				 * RuntimeException; otherwise it is cast and rethrown as SQLException. A
				 * TimeoutException is rethrown as InternalError carrying its message.
				 */
				public static Object run(final ExecutorService service, final StatementCallable callable) throws InterruptedException, SQLException
				{
					try
					{
						return CallableCeaseable.run(service, callable, 0, null);
					}
					catch (final ExecutionException e)
					{
						final Exception cause = (Exception)e.getCause();
						if (cause instanceof RuntimeException) throw (RuntimeException)cause;
						else throw (SQLException)cause;
					}
					catch (final TimeoutException e) { throw new InternalError(e.getMessage()); }
				}
			
				@Override
				protected void manageInterruption() {}
			
				@Override
				protected void manageCessation(final Object returnedFromCall) {}
			}
		
			/**
			 * Hands the statement to WrapperImpl; each wrapper owns a worker thread that is
			 * released by close.
			 */
			public InterruptibleStatement(final Statement toD) { super(toD); }
		
			/**
			 * Binds this wrapper's executor, so each delegating method below only has to supply
			 * the Statement call to make.
			 */
			private Object run(final StatementCallable callable) throws InterruptedException, SQLException
			{
				return StatementCallable.run(executor, callable);
			}
		
			/**
			 * Each delegating method wraps one Statement call in an anonymous StatementCallable.
			 * Void calls return null from the task; calls with a result cast the returned Object
			 * back, unboxing Boolean and Integer values.
			 */
			public void addBatch(final String sql) throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().addBatch(sql); return null; }}); }
			public void cancel() throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().cancel(); return null; }}); }
			public void clearBatch() throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().clearBatch(); return null; }}); }
			public void clearWarnings() throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().clearWarnings(); return null; }}); }
			/**
			 * The finally block calls shutdownNow even when closing the wrapped statement fails or
			 * the wait is interrupted, so the worker thread is stopped in every case.
			 */
			public void close() throws SQLException, InterruptedException { try { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().close(); return null; }}); } finally { executor.shutdownNow(); } }
			public boolean execute(final String sql) throws SQLException, InterruptedException
			{ return (Boolean)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().execute(sql); }});}
			public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException, InterruptedException
			{ return (Boolean)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().execute(sql, autoGeneratedKeys); }});}
			public boolean execute(final String sql, final int[] columnIndexes) throws SQLException, InterruptedException
			{ return (Boolean)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().execute(sql, columnIndexes); }});}
			public boolean execute(final String sql, final String[] columnNames) throws SQLException, InterruptedException
			{ return (Boolean)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().execute(sql, columnNames); }});}
			public int[] executeBatch() throws SQLException, InterruptedException
			{ return (int[])run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().executeBatch(); }});}
			/**
			 * The ResultSet is returned as produced on the worker thread and is not wrapped, so
			 * its own calls run on the caller's thread.
			 */
			public ResultSet executeQuery(final String sql) throws SQLException, InterruptedException
			{ return (ResultSet)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().executeQuery(sql); }});}
			public int executeUpdate(final String sql) throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().executeUpdate(sql); }});}
			public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().executeUpdate(sql, autoGeneratedKeys); }});}
			public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().executeUpdate(sql, columnIndexes); }});}
			public int executeUpdate(final String sql, final String[] columnNames) throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().executeUpdate(sql, columnNames); }});}
			/**
			 * Returns the wrapped statement's own Connection, not a wrapper.
			 */
			public Connection getConnection() throws SQLException, InterruptedException
			{ return (Connection)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getConnection(); }});}
			public int getFetchDirection() throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getFetchDirection(); }});}
			public int getFetchSize() throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getFetchSize(); }});}
			public ResultSet getGeneratedKeys() throws SQLException, InterruptedException
			{ return (ResultSet)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getGeneratedKeys(); }});}
			public int getMaxFieldSize() throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getMaxFieldSize(); }});}
			public int getMaxRows() throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getMaxRows(); }});}
			public boolean getMoreResults() throws SQLException, InterruptedException
			{ return (Boolean)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getMoreResults(); }});}
			public boolean getMoreResults(final int current) throws SQLException, InterruptedException
			{ return (Boolean)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getMoreResults(current); }});}
			public int getQueryTimeout() throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getQueryTimeout(); }});}
			public ResultSet getResultSet() throws SQLException, InterruptedException
			{ return (ResultSet)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getResultSet(); }});}
			public int getResultSetConcurrency() throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getResultSetConcurrency(); }});}
			public int getResultSetHoldability() throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getResultSetHoldability(); }});}
			public int getResultSetType() throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getResultSetType(); }});}
			public int getUpdateCount() throws SQLException, InterruptedException
			{ return (int)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getUpdateCount(); }});}
			public SQLWarning getWarnings() throws SQLException, InterruptedException
			{ return (SQLWarning)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().getWarnings(); }});}
			public boolean isClosed() throws SQLException, InterruptedException
			{ return (Boolean)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().isClosed(); }});}
			public boolean isPoolable() throws SQLException, InterruptedException
			{ return (Boolean)run(new StatementCallable(){ @Override protected Object ceaseableCall() throws Exception { return getWrapped().isPoolable(); }});}
			public void setCursorName(final String name) throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().setCursorName(name); return null; }}); }
			public void setEscapeProcessing(final boolean enable) throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().setEscapeProcessing(enable); return null; }}); }
			public void setFetchDirection(final int direction) throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().setFetchDirection(direction); return null; }}); }
			public void setFetchSize(final int rows) throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().setFetchSize(rows); return null; }}); }
			public void setMaxFieldSize(final int max) throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().setMaxFieldSize(max); return null; }}); }
			public void setMaxRows(final int max) throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().setMaxRows(max); return null; }}); }
			public void setPoolable(final boolean poolable) throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().setPoolable(poolable); return null; }}); }
			public void setQueryTimeout(final int seconds) throws SQLException, InterruptedException { run(new StatementCallable()
			{ @Override protected Object ceaseableCall() throws Exception { getWrapped().setQueryTimeout(seconds); return null; }}); }
			/**
			 * Asks the wrapped statement on the worker thread whether it wraps iface.
			 */
			public boolean isWrapperFor(final Class<?> iface) throws SQLException, InterruptedException {
				return (Boolean)run(new StatementCallable()
				{ @Override protected Object ceaseableCall() throws Exception { return getWrapped().isWrapperFor(iface); }}); }
			/**
			 * Runs on the caller's thread through WrapperImpl.unwrap instead of the executor, and
			 * turns any exception into an SQLException with that exception as its cause.
			 */
			@Override
			public <T> T unwrap(final Class<T> iface) throws SQLException, InterruptedException {
					try { return super.unwrap(iface); }
					catch (final Exception e) { throw new SQLException(e); }
			}
		}
		/**
		 * Produces "SELECT c1, c2 FROM t1, t2". Names are inserted as given, columns follow the
		 * Set's iteration order, and an empty set gives "SELECT  FROM t1".
		 */
		public static StringBuffer generateSQLSelect(final String[] tables, final Set<String> columns) {
			final StringBuffer sb = Strings.getSeparatedList(", ", columns.toArray());
			sb.insert(0, "SELECT ");
			sb.append(" FROM ");
			sb.append(Strings.getSeparatedList(", ", (Object[])tables));
			return sb;
		}
		/**
		 * Produces "SELECT COUNT (1) FROM t1, t2"; inserting at 0 into the empty buffer is the
		 * same as appending.
		 */
		public static StringBuffer generateSQLSelectCount(final String[] tables) {
			final StringBuffer sb = new StringBuffer();
			sb.insert(0, "SELECT COUNT (1)");
			sb.append(" FROM ");
			sb.append(Strings.getSeparatedList(", ", (Object[])tables));
			return sb;
		}
		/**
		 * For table T with columns {a, b}, produces "INSERT INTO T ( a, b ) VALUES ( ?, ? )".
		 * There is one placeholder per column in the set's order, so bound values must follow that
		 * same order.
		 */
		public static StringBuffer generateSQLInsert(final String table, final Set<String> columns) {
			final String[] values = new String [columns.size()];
			java.util.Arrays.fill(values, "?");
			final StringBuffer sb = new StringBuffer(table);
			sb.insert(0, "INSERT INTO ");
			sb.append(" ( ");
			sb.append(Strings.getSeparatedList(", ", columns.toArray()));
			sb.append(" ) VALUES ( ");
			sb.append(Strings.getSeparatedList(", ", (Object[])values));
			sb.append(" )");
			return sb;
		}
		/**
		 * Produces "UPDATE T SET a = ?, b = ?" with no WHERE clause. generateSQLKeyCondition
		 * builds matching condition text whose placeholders come after the SET ones.
		 */
		public static StringBuffer generateSQLUpdate(final String table, final Set<String> columns) {
			final String[] values = new String [columns.size()];
			java.util.Arrays.fill(values, "?");
			final StringBuffer sb = new StringBuffer(table);
			sb.insert(0, "UPDATE ");
			sb.append(" SET ");
			sb.append(Strings.getSeparatedList(", ", (Object[])Strings.merge(columns.toArray(), values, null, " = ", null)));
			return sb;
		}
		/**
		 * Produces "a = ? AND b = ?" in the set's order; an empty set gives an empty buffer.
		 */
		public static StringBuffer generateSQLFieldsEqualsAnd(final Set<String> columns) {
			final String[] values = new String [columns.size()];
			java.util.Arrays.fill(values, "?");
			final StringBuffer sb = new StringBuffer();
			sb.append(Strings.getSeparatedList(" AND ", (Object[])Strings.merge(columns.toArray(), values, null, " = ", null)));
			return sb;
		}
		/**
		 * A key condition uses the same "column = ?" AND form as any other column set.
		 */
		public static StringBuffer generateSQLKeyCondition(final Set<String> primary_key_columns) {
			final StringBuffer sb = generateSQLFieldsEqualsAnd(primary_key_columns);
			return sb;
		}

		/**
		 * Binds the arguments in iteration order through setObject, starting at first_index and
		 * adding one each time. For example first_index 3 with three arguments binds indexes 3, 4
		 * and 5. Passing the index just after the SET placeholders fills a following condition.
		 * Null elements are passed to setObject unchanged.
		 */
		public static void parameterizeStatement(final PreparedStatement statement, int first_index, final java.util.Collection<?> arguments) throws SQLException {
			for (final Iterator<?> i = arguments.iterator(); i.hasNext(); statement.setObject(first_index++, i.next()));
		}
		/**
		 * JDBC parameter indexes start at 1.
		 */
		public static void parameterizeStatement(final PreparedStatement statement, final java.util.Collection<?> arguments) throws SQLException {
			parameterizeStatement(statement, 1, arguments);
		}

		/**
		 * Converts value i with type i and returns the results in order in a new Vector. Unequal
		 * sizes throw IllegalArgumentException before any conversion.
		 */
		public static java.util.Collection<Object> convertToSQL(final Connection connection, final java.util.Collection<Class<?>> sqlType, final java.util.Collection<?> value) throws SQLException {
			if (sqlType.size() != value.size()) throw new IllegalArgumentException("Helper.convertToSQL: length");
			final Iterator<Class<?>> t = sqlType.iterator();
			final Iterator<?> v = value.iterator();
			final java.util.Collection<Object> converted = new Vector<Object>();
			while (t.hasNext()) converted.add(Helper.SQL.convertToSQL(connection, t.next(), v.next()));
			return converted;
		}
		/**
		 * Converts only when value is non-null and sqlType belongs to the java.sql package. A
		 * Calendar becomes a Date, Time or Timestamp at the calendar's instant in milliseconds; a
		 * String becomes a new Clob and a byte[] a new Blob, both created on connection. Other
		 * java.sql types, and types outside that package, return value unchanged. A value of the
		 * wrong class for a handled type throws UnsupportedOperationException, and a null sqlType
		 * throws NullPointerException.
		 */
		public static Object convertToSQL(final Connection connection, final Class<?> sqlType, final Object value) throws SQLException {
			Object converted = value;
			if (sqlType == null) throw new NullPointerException("Helper.convertToSQL: sqlType");
			// Comparing packages with SQLData's package is how the method recognises java.sql
			// types such as Date, Clob or Blob.
			if (value != null && sqlType.getPackage() == SQLData.class.getPackage())
			{
					// Date, Time and Timestamp are separate subclasses of java.util.Date, so the
					// order of these checks does not change which branch applies.
					if (java.sql.Date.class.isAssignableFrom(sqlType))
					{
						if (!(value instanceof Calendar)) throw new UnsupportedOperationException("Helper.convertToSQL: " + value.getClass() + "->" + sqlType.getClass());
						converted = new java.sql.Date(((Calendar)value).getTime().getTime());
					}
					else if (Clob.class.isAssignableFrom(sqlType))
					{
						if (!(value instanceof String)) throw new UnsupportedOperationException("Helper.convertToSQL: " + value.getClass() + "->" + sqlType.getClass());
						final Clob clob = connection.createClob();
						// Clob and Blob positions start at 1, so writing at 1 fills them from the
						// first character or byte.
						clob.setString(1, (String)value);
						converted = clob;
					}
					else if (Blob.class.isAssignableFrom(sqlType))
					{
						if (!(value instanceof byte[])) throw new UnsupportedOperationException("Helper.convertToSQL: " + value.getClass() + "->" + sqlType.getClass());
						final Blob blob = connection.createBlob();
						blob.setBytes(1, (byte[])value);
						converted = blob;
					}
					else if (Time.class.isAssignableFrom(sqlType))
					{
						if (!(value instanceof Calendar)) throw new UnsupportedOperationException("Helper.convertToSQL: " + value.getClass() + "->" + sqlType.getClass());
						converted = new Time(((Calendar)value).getTime().getTime());
					}
					else if (Timestamp.class.isAssignableFrom(sqlType))
					{
						if (!(value instanceof Calendar)) throw new UnsupportedOperationException("Helper.convertToSQL: " + value.getClass() + "->" + sqlType.getClass());
						converted = new Timestamp(((Calendar)value).getTime().getTime());
					}
			}
			return converted;
		}

		/**
		 * Reverses the conversions. A BigDecimal becomes a Long by longValue, which drops the
		 * fraction (12.9 becomes 12). java.sql Date, Time and Timestamp become a GregorianCalendar
		 * in the default time zone at the same millisecond instant. A Clob becomes its full text
		 * and a Blob its full bytes, with lengths cast to int. Null and other types are returned
		 * unchanged.
		 */
		public static Object convertToJava(final Object value) throws SQLException {
				Object converted = value;
				if (value != null)
				{
					// A String needs no conversion; matching it here stops the later checks.
					if (String.class.isInstance(value)) converted = (String)value;
					else if (BigDecimal.class.isInstance(value)) converted = new Long(((BigDecimal)value).longValue());
					else if (java.sql.Date.class.isInstance(value))
					{
							final GregorianCalendar cal = new GregorianCalendar();
							cal.setTime(new java.util.Date(((java.sql.Date)value).getTime()));
							converted = cal;
					}
					else if (java.sql.Date.class.isInstance(value))
					{
							final GregorianCalendar cal = new GregorianCalendar();
							cal.setTime(new java.util.Date(((java.sql.Date)value).getTime()));
							converted = cal;
					}
					else if (Clob.class.isInstance(value)) converted = ((Clob)value).getSubString(1, (int)((Clob)value).length());
					else if (Blob.class.isInstance(value)) converted = ((Blob)value).getBytes(1, (int)((Blob)value).length());
					else if (Time.class.isInstance(value))
					{
							final GregorianCalendar cal = new GregorianCalendar();
							cal.setTime(new java.util.Date(((Time)value).getTime()));
							converted = cal;
					}
					else if (Timestamp.class.isInstance(value))
					{
							final GregorianCalendar cal = new GregorianCalendar();
							cal.setTime(new java.util.Date(((Timestamp)value).getTime()));
							converted = cal;
					}
				}
				return converted;
		}
	}


	/**
	 * Thread helpers: static key/value storage per thread and a stack trace that is captured
	 * lazily.
	 */
	public static class Threads
	{
		private Threads() {}

		/**
		 * Static key/value store. The public methods act on the current thread's map, or on the
		 * single shared map through the Shared variants. A thread's map is created on its first
		 * put and discarded when its last key is removed or when cleanUp is called.
		 */
		public static class ThreadData
		{
			// per-thread maps are keyed by the thread's hash code; a null thread selects the shared map
			private static ConcurrentHashMap<Integer, Map<Object, Object>> threadsData = new ConcurrentHashMap<Integer, Map<Object, Object>>(500);
			/**
			 * The shared map is a ConcurrentHashMap because every thread reads and writes it;
			 * per-thread maps are plain HashMaps with an initial capacity of 1.
			 */
			private static Map<Object, Object> sharedThreadsData = new ConcurrentHashMap<Object, Object>();
			/**
			 * A thread that has never stored anything has no map, which reads the same as a
			 * missing key: null.
			 */
			private static Object get(final Thread t, final Object key) {
				final Map<Object, Object> th = t == null ? sharedThreadsData : threadsData.get(t.hashCode());
				return th == null ? null : th.get(key);
			}
			private static Object put(final Thread t, final Object key, final Object value) {
				// putIfAbsent creates a thread's map only the first time and keeps an existing
				// one, so earlier entries survive later puts.
				if (t != null) threadsData.putIfAbsent(t.hashCode(), new HashMap<Object, Object>(1));
				return (t == null ? sharedThreadsData : threadsData.get(t.hashCode())).put(key, value);
			}
			private static Object remove(final Thread t, final Object key) {
				final Map<Object, Object> th = t == null ? sharedThreadsData : threadsData.get(t.hashCode());
				Object returnedFromRemove = null;
				if (th != null)
				{
					returnedFromRemove = th.remove(key);
					// Removing a thread's last key discards its whole map. For the shared map,
					// cleanUp(null) only returns it, so nothing is discarded.
					if (th.isEmpty()) cleanUp(t);
				}
				return returnedFromRemove;
			}
			/**
			 * Removes and returns the thread's map, or null if it has none. For a null thread it
			 * returns the shared map without clearing it.
			 */
			private static Map<Object, Object> cleanUp(final Thread t) {
				return t == null ? sharedThreadsData : threadsData.remove(t.hashCode());
			}
			public static Object get(final Object key) {
				return get(Thread.currentThread(), key);
			}
			public static Object put(final Object key, final Object value) {
				return put(Thread.currentThread(), key, value);
			}
			public static Object remove(final Object key) {
				return remove(Thread.currentThread(), key);
			}
			public static Map<Object, Object> cleanUp() {
				return cleanUp(Thread.currentThread());
			}
			public static Object getShared(final Object key) {
				return get(null, key);
			}
			public static Object putShared(final Object key, final Object value) {
				return put(null, key, value);
			}
			public static Object removeShared(final Object key) {
				return remove(null, key);
			}
			public static Map<Object, Object> cleanUpShared() {
				return cleanUp(null);
			}
		}

		/**
		 * Returns an object whose toString takes t's stack trace only when it is called, so a
		 * lazily formatting logger pays that cost only if the message is rendered. A null thread
		 * makes toString return null.
		 */
		public static Object toDeferredStackTraceString(final Thread t) {
			return new Object() { public @Override String toString() { return t == null ? null : java.util.Arrays.toString(t.getStackTrace()); }};
		}
	}


	public static class Throwables
	{
		private Throwables() {}

		/**
		 * Rethrows t as an Error if it is one, and otherwise casts it to Exception, so a caught
		 * Throwable can be rethrown by callers that declare only Error and Exception. A Throwable
		 * of any other kind fails the cast with ClassCastException.
		 */
		public static void rethrow(final Throwable t) throws Error, Exception {
			if (t instanceof Error) throw (Error)t;
			throw (Exception)t;
		}
	}
}
