package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.resmgr.pooling.ConnectionFactory;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

/**
 * This is an utility class that wraps an underlying connection factory to ensure recovery on all managed failures.
 * The recovery behavior is as follows:
 *  <p>
 *  <ul>
 *  <li>1) The initialization timeout avoids halting caused by non-controlled connection
 *  factories (that is, those input connection factories which may leave method calls running indefinitely).
 *  <li>2) The creation timeout avoids halting on connection creation.
 *  </ul>
 *  <p>
 * Notes:
 *  <ul>
 *   <li> This class is concurrent.
 *   <li> This class does PRIMARY management.
 *  </ul>
 *
 */
public class FailureManagementConnectionFactoryWrapper implements ConnectionFactory {
	
	SimpleLogger logger;
	ConnectionFactory wrapped;
	private long initTOut;
	private long creationTOut;
	private long verificationTOut;
	private long cleanDestructionTOut;
	private long forcedDestructionTOut;
	
	/**
	 * Initializes with supplied parameters.
	 * @param aLogger
	 * @param aWrapped
	 * @param anInitTOut
	 * @param aCreationTOut
	 * @param aVerificationTOut
	 * @param aCleanDestructionTOut
	 * @param aForcedDestructionTOut
	 */
	public FailureManagementConnectionFactoryWrapper(SimpleLogger aLogger,
														 ConnectionFactory aWrapped,
														 long anInitTOut,
														 long aCreationTOut,
														 long aVerificationTOut,
														 long aCleanDestructionTOut,
														 long aForcedDestructionTOut) {
		super();
		
		if (aLogger==null) throw new NullPointerException("FailureManagementConnectionFactoryWrapper.init: logger");
		logger = aLogger;
		
		if (aWrapped==null) throw new NullPointerException("FailureManagementConnectionFactoryWrapper.init: wrapped");
		wrapped = aWrapped;
		
		// Zero is accepted for every timeout; only negative values are rejected. init and create
		// read their timeouts as milliseconds.
		if (anInitTOut<0) throw new IllegalArgumentException("FailureManagementConnectionFactoryWrapper.init: initTOut");
		initTOut = anInitTOut;
		
		if (aCreationTOut<0) throw new IllegalArgumentException("FailureManagementConnectionFactoryWrapper.init: creationTOut");
		creationTOut = aCreationTOut;
		
		if (aVerificationTOut<0) throw new IllegalArgumentException("FailureManagementConnectionFactoryWrapper.init: verificationTOut");
		verificationTOut = aVerificationTOut;
		
		if (aCleanDestructionTOut<0) throw new IllegalArgumentException("FailureManagementConnectionFactoryWrapper.init: cleanDestructionTOut");
		cleanDestructionTOut = aCleanDestructionTOut;
		
		if (aForcedDestructionTOut<0) throw new IllegalArgumentException("FailureManagementConnectionFactoryWrapper.init: forcedDestructionTOut");
		forcedDestructionTOut = aForcedDestructionTOut;
		
	}

	/* (non-Javadoc)
	 * @see ConnectionFactory#init(PARContext, java.lang.String)
	 */
	@Override
	public void init(final PARContext context,final String providerParameters) throws ManagedFailureException {

		CallableCeaseable<Object> ceaseable = new CallableCeaseable<Object>() {

			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#ceaseableCall()
			 */
			@Override
			protected Object ceaseableCall() throws Exception {
				try {
					wrapped.init(context,providerParameters);
					return null;
				} catch (Throwable t) {
					String message = MessageFormat.format(
						MsgHandler.getString("500","FailureManagementConnectionFactoryWrapper.init: Managed error on Connection Factory initialization {0}:\"{1}\"."),
						wrapped.getClass().getName(),
						t.getMessage()
					);
					logger.error(
						message
					);
					// Every failure leaves as ManagedFailureException, so the cast of the
					// ExecutionException cause after the run holds.
					throw new ManagedFailureException(t);
				}
			}

			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageCessation(java.lang.Object)
			 */
			@Override
			protected void manageCessation(Object result) {
				// nothing specific to manage
			}

			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageInterruption()
			 */
			@Override
			protected void manageInterruption() {
				String message = MessageFormat.format(
					MsgHandler.getString("501","FailureManagementConnectionFactoryWrapper.init: Connection Factory initialization interrupted {0}. Can't further manage."),
					wrapped.getClass().getName()
				);
				logger.info(
					message
				);
			}
			
		};
		
		// Matcher.quoteReplacement keeps any $ or \ in toString() literal, so only the appended $0
		// acts as a group reference, to the text matched by ".*". Each init call gets its own
		// single-thread executor.
		ExecutorService executor = Helper.Executors.newSingleThreadExecutor(
			".*",
			Matcher.quoteReplacement(toString() + "_INIT_DELEGATION_" + Thread.currentThread().getName()) + "$0"
		);

		try {
			// The wrapped init runs on the delegate thread, so initTOut, in milliseconds, bounds
			// how long the caller waits.
			CallableCeaseable.run(executor, ceaseable, initTOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) { // if interrupted then...
			// Should not happen
			// Nodes are not processes able to be destroyed. Use orderly shutdown in this environment.
			throw new InternalError("FailureManagementConnectionFactoryWrapper.init: Can't interrupt. Should be orderly shutdown.");
		} catch (ExecutionException e) { // if the call failed then...
			// No recovery possible...
			throw (ManagedFailureException) e.getCause();
		} catch (TimeoutException e) { // if timed out then...
			// No recovery possible...
			throw new ManagedFailureException(e);
		} finally {
			// shutdownNow runs on every exit, including timeout. It interrupts a delegate still
			// blocked in wrapped.init and frees the per-call executor.
			executor.shutdownNow();
		}

	}

	/* (non-Javadoc)
	 * @see ConnectionFactory#create()
	 */
	@Override
	public Connection create() throws ManagedFailureException, InterruptedException {

		CallableCeaseable<FailureManagementConnectionWrapper> ceaseable = new CallableCeaseable<FailureManagementConnectionWrapper>() {

			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#ceaseableCall()
			 */
			@Override
			protected FailureManagementConnectionWrapper ceaseableCall() throws Exception {
				try {
					Connection result = wrapped.create();
					// The verification and destruction timeouts are not used by the factory
					// itself. They are handed to every connection wrapper it creates.
					return new FailureManagementConnectionWrapper(logger, result, verificationTOut, cleanDestructionTOut, forcedDestructionTOut);
				} catch (InterruptedException e) {
					// Catching InterruptedException clears the interrupt flag. It is set again
					// before rethrowing so later code on the delegate thread still sees the
					// interruption.
					Thread.currentThread().interrupt();
					throw e;
				} catch (Throwable t) {
					String message = MessageFormat.format(
						MsgHandler.getString("502","FailureManagementConnectionFactoryWrapper.create: Managing error on Connection creation {0}:\"{1}\"."),
						wrapped.getClass().getName(),
						t.getMessage()
					);
					logger.error(
						message
					);
					// Failures are wrapped for the same cast after the run that init relies on.
					throw new ManagedFailureException(t);
				}
			}

			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageCessation(java.lang.Object)
			 */
			@Override
			protected void manageCessation(FailureManagementConnectionWrapper aResult) {
				// Destroy the connection to avoid leaks and ensure releasing normally resources
				String message = MessageFormat.format(
					MsgHandler.getString("503","FailureManagementConnectionFactoryWrapper.create: Managing cessation on Connection creation {0}. Destroying gracefully."),
					wrapped.getClass().getName()
				);
				logger.info(
					message
				);
				try {
					// A connection reaching this point is not returned to any caller, so it is
					// destroyed here rather than leaked. Both failures are swallowed because no
					// caller is left to report them to.
					aResult.destroyCleanly();
				} catch (ManagedFailureException e) {
					// Then, it is already forced 
				} catch (InterruptedException e) {
					// If it fails because of interruption the wrapper-wrapped connection should be running by its own, then do not care.
					// Do not interrupt neither to exit.
				}
			}

			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageInterruption()
			 */
			@Override
			protected void manageInterruption() {
				String message = MessageFormat.format(
					MsgHandler.getString("504","FailureManagementConnectionFactoryWrapper.create: Managing cessation by interruption on connection creation {0}. Can't further manage."),
					wrapped.getClass().getName()
				);
				logger.info(
					message
				);
			}

		};
		
		// The thread name is built the same way as in init, with a create-specific tag.
		ExecutorService executor = Helper.Executors.newSingleThreadExecutor(
			".*",
			Matcher.quoteReplacement(toString() + "_CREATE_DELEGATION_" + Thread.currentThread().getName()) + "$0"
		);
		
		try {
			return CallableCeaseable.run(executor, ceaseable, creationTOut, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			// No recovery possible...
			throw (ManagedFailureException) e.getCause();
		} catch (TimeoutException e) {
			// No recovery possible...
			throw new ManagedFailureException(e);
		} finally { 
			// On timeout this interrupts a delegate still blocked in wrapped.create, and it
			// releases the per-call executor.
			executor.shutdownNow();
		}

	}

	public ConnectionFactory getWrapped() {
		return wrapped;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// A wrapper compares by its inner factory. It equals another wrapper around an equal
		// factory, and is tested against a non-wrapper object directly.
		return getWrapped().equals(obj instanceof FailureManagementConnectionFactoryWrapper ? ((FailureManagementConnectionFactoryWrapper) obj).getWrapped() : obj);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Delegating to the wrapped factory keeps hashCode consistent with equals.
		return getWrapped().hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// This text also prefixes the delegate thread names built in init and create.
		return getWrapped().toString();
	}
	
}
