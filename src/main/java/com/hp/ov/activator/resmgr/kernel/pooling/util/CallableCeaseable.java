/*
 * Wraps a task so a caller that waits with a timeout can abandon it while the task keeps running,
 * and any result or failure the task produces afterwards goes to manageCessation instead of being
 * lost. A subclass supplies ceaseableCall. call() runs it, records the outcome, and marks the task
 * finished under cessationMutex unless it has already been ceased. The static run methods wait on
 * the Future. On timeout or interruption, ceaseCall cancels the Future and ceases the callable. It
 * returns a value only if the task had already completed; otherwise it rethrows the original
 * reason. Ceasing and finishing exclude each other: whichever flag is set first under the mutex
 * wins.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.util;

import com.hp.ov.activator.UnexpectedFailureException;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class CallableCeaseable<V> implements Callable<V>
{

	// //////////////////////////////////////////////////////////////////////
	// Cessation Management
	// //////////////////////////////////////////////////////////////////////

	private Object cessationMutex = new Object();

	/**
	 * Volatile so isCeased can be read without the mutex, as call() does after leaving its
	 * synchronized block.
	 */
	private volatile boolean ceased = false;

	/**
	 * Set only by call(), under cessationMutex, and only when the task was not ceased first.
	 */
	private boolean isFinished = false;

	/**
	 * Outcome of ceaseableCall; after a cessation both are passed to manageCessation and then
	 * reset to null.
	 */
	private Exception fail;
	private V ret;

	// ----------------------------------------------------------------------

	public boolean isCeased()
	{
		return ceased;
	}

	private static class AlreadyRunningException extends IllegalStateException
	{

		private static final long serialVersionUID = -4650147980730930646L;

		public AlreadyRunningException(String s)
		{
			super(s);
		}
	}

	/**
	 * Maps the state to Future semantics: ceased gives CancellationException, a recorded failure
	 * gives ExecutionException, a normal finish gives the result, and a task still running gives
	 * AlreadyRunningException.
	 */
	private V localGet() throws ExecutionException, CancellationException, AlreadyRunningException
	{
		synchronized (cessationMutex)
		{
			if (ceased)
			{
				throw new CancellationException();
			}

			if (isFinished)
			{
				if (fail != null)
				{
					throw new ExecutionException(fail);
				}

				return ret;
			}
			else
			{
				throw new AlreadyRunningException("The task has not Finished or been Cancelled/Interrupted/Ceased.");
			}
		}
	}

	/**
	 * Returns true only if this call moved the task to ceased. It returns false once the task is
	 * finished or already ceased. signalCessation runs only when interruptManageTask is true.
	 */
	public boolean cease(boolean interruptManageTask)
	{
		boolean ceasedNow = false;
		synchronized (cessationMutex)
		{
			if (!isFinished && !ceased)
			{
				ceased = true;
				ceasedNow = true;

				if (interruptManageTask)
				{
					signalCessation();
				}
			}

			// Wake up threads waiting on the cessation mutex
			cessationMutex.notifyAll();
		}
		return ceasedNow;
	}

	/**
	 * Waits once. A notifyAll from cease or call ends the wait early, and a timeout and nanos of 0
	 * wait until notified.
	 */
	private V get(long timeout, int nanos) throws InterruptedException, ExecutionException, TimeoutException, CancellationException
	{
		synchronized (cessationMutex)
		{
			if (!isFinished && !ceased)
			{
				cessationMutex.wait(timeout, nanos);

				// Still neither finished nor ceased after waiting: timed out
				if (!isFinished && !ceased)
				{
					throw new TimeoutException();
				}
			}

			return localGet();
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// Subclassing methods
	// //////////////////////////////////////////////////////////////////////

	protected void signalCessation()
	{
	}

	protected void manageInterruption()
	{
	}

	protected abstract V ceaseableCall() throws Exception;

	/**
	 * Receives a non-null result produced after cessation, so the subclass can release it.
	 */
	protected abstract void manageCessation(V ret);

	protected void manageCessation(Exception fail)
	{
	}

	// ----------------------------------------------------------------------

	@Override
	public V call() throws Exception
	{
		try
		{
			ret = ceaseableCall();
		}
		catch (InterruptedException e)
		{
			// cease(false) marks the task ceased without signalCessation. The rethrown
			// InterruptedException leaves isFinished false.
			cease(false);
			try
			{
				manageInterruption();
			}
			catch (Throwable e1)
			{
				String message = MessageFormat.format("Client failed during Interruption managment \"{0}\": ", e1.getMessage());
				System.err.println(message);
				e1.printStackTrace(System.err);
			}
			throw e;
		}
		catch (Exception e)
		{
			fail = e;
		}

		// If cease won the race, nobody will collect this outcome, so it is routed to
		// manageCessation below.
		synchronized (cessationMutex)
		{
			if (!isCeased())
			{
				isFinished = true;
			}

			// Wake up threads waiting on the cessation mutex
			cessationMutex.notifyAll();
		}

		// Handler errors are printed and swallowed, and ret and fail are cleared, so a ceased call
		// returns null without throwing.
		if (isCeased())
		{
			if (ret != null || fail != null)
			{
				try
				{
					if (ret != null)
					{
						manageCessation(ret);
					}

					if (fail != null)
					{
						manageCessation(fail);
					}
				}
				catch (Throwable e)
				{
					String message = MessageFormat.format(MsgHandler.getString("499", "Client failed during Cessation managment \"{0}\": "), e.getMessage());
					System.err.println(message);
					e.printStackTrace(System.err);
				}
				ret = null;
				fail = null;
			}
		}

		if (fail != null)
		{
			throw fail;
		}

		return ret;
	}

	// //////////////////////////////////////////////////////////////////////
	// Static Stuff
	// //////////////////////////////////////////////////////////////////////

	public static <V> V run(ExecutorService executor, CallableCeaseable<V> callable, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
	{
		Future<V> future = executor.submit(callable);
		return run(future, callable, timeout, unit);
	}

	public static <V> V run(Future<V> future, CallableCeaseable<V> callable, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException,
			CancellationException
	{
		try
		{
			// A timeout of 0 means wait with no limit.
			return (timeout == 0) ? future.get() : future.get(timeout, unit);
		}
		catch (InterruptedException e)
		{
			// Interruption and timeout go to ceaseCall. ExecutionException and
			// CancellationException propagate unchanged.
			return ceaseCall(future, callable, e);
		}
		catch (TimeoutException e)
		{
			return ceaseCall(future, callable, e);
		}
	}

	/**
	 * If cancel fails, the Future already completed and get() yields its value or failure. If
	 * cancel succeeds but cease returns false, call() set isFinished before the Future completed,
	 * so localGet recovers ret; for example, a timeout firing just after ceaseableCall returns.
	 */
	private static <V> V ceaseCall(Future<V> future, CallableCeaseable<V> callable, Exception fail) throws InterruptedException, TimeoutException, ExecutionException
	{
		// Try to cancel the task; if it cannot be cancelled, return its completed value.
		// If it was cancelled, also signal cessation; if the task had already finished, return its value.
		// Otherwise rethrow the original cessation reason.
		if (!future.cancel(true))
		{
			try
			{
				return future.get();
			}
			catch (CancellationException e)
			{
				rethrow(fail);
			}
		}
		else
		{
			if (!callable.cease(true))
			{
				try
				{
					return callable.localGet();
				}
				catch (CancellationException e)
				{
					rethrow(fail);
				}
			}
			else
			{
				rethrow(fail);
			}
		}

		// rethrow always throws, so this line is not reached; it satisfies Java's return rule.
		throw new UnexpectedFailureException("An exception was expected.");
	}

	private static void rethrow(Exception fail) throws TimeoutException, InterruptedException
	{
		if (fail instanceof TimeoutException)
		{
			throw (TimeoutException) fail;
		}
		else if (fail instanceof InterruptedException)
		{
			// Catching the exception cleared the thread's interrupt flag; it is restored so
			// callers still see the interruption.
			Thread.currentThread().interrupt();
			throw (InterruptedException) fail;
		}
		else
		{
			throw new UnexpectedFailureException("Invalid task cessation reason: " + fail.getClass().getName() + ": " + fail.getMessage());
		}
	}

}
