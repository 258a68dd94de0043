/*
 * Base class for timer-driven management jobs: subclasses supply manage, and run calls it, sending
 * any failure except OutOfMemoryError to the overridable handle. Each task holds the Timer it was
 * given, set once, so that cancelTimer can stop it.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import java.util.Timer;
import java.util.TimerTask;

abstract class SelfManagedGOPManagementTask
	extends TimerTask
{
	protected static int timerId = 0;

	/**
	 * Synchronized so concurrent callers never get the same id; returns the value before
	 * incrementing, so ids start at 0.
	 */
	protected static synchronized int timerId()
	{
		return timerId++;
	}

	private Timer taskTimer;

	public void setTimer(Timer taskTimer)
	{
		// A timer can be attached only once; a second call fails even with the same timer.
		if (this.taskTimer != null)
			throw new IllegalStateException(getClass().getName() + ".setTimer: taskTimer");

		if (taskTimer == null)
			throw new NullPointerException(getClass().getName() + ".setTimer: taskTimer");

		this.taskTimer = taskTimer;
	}

	public void cancelTimer()
	{
		// Cancels the whole Timer, not only this task; calling this before setTimer throws
		// NullPointerException.
		this.taskTimer.cancel();
	}

	@Override
	public void run()
	{
		try
		{
			manage();
		}
		catch (OutOfMemoryError e)
		{
			/* Not passed to handle; only printed. */
			e.printStackTrace(System.err);
		}
		catch (Throwable e)
		{
			try
			{
				// If handle itself throws, both the original failure and the handler's failure are
				// printed, so neither is lost.
				handle(e);
			}
			catch (Throwable e1)
			{
				System.err.println(getClass().getName() + ": failed management of error: ");
				e.printStackTrace(System.err);
				System.err.println(getClass().getName() + ": error management failure: ");
				e1.printStackTrace(System.err);
			}
		}
	}

	public abstract void manage()
		throws Throwable;

	public void handle(Throwable e)
	{
		System.err.println(getClass().getName() + ": failed management task. Exiting. Follows error: ");
		e.printStackTrace(System.err);
	}
}
