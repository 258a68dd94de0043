/*
 * Decorates a pooled Connection so that verify, clean destruction and forced destruction each run
 * on a fresh single-thread executor under a millisecond timeout, turning hangs and errors into
 * ManagedFailureException or log entries. When the wrapped verify or clean destroy throws, and in
 * their cessation and interruption hooks, the wrapper escalates to destroyForcefully, so a
 * connection that misbehaved is torn down before the failure reaches the caller. destroyForcefully
 * only logs its own problems and swallows its timeout, which lets it be called from those recovery
 * paths without throwing. The logger and the three timeouts are set once in the constructor and
 * shared by every call.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.PoolingException;
import com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.WrapperImpl;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;

/**
 * This is an utility class that wraps an underlying connection to ensure recovery on all managed failures.
 * The recovery behavior is as follows:
 *  <p>
 *  <ul>
 *  <li>1) The verification and destruction timeouts have been implemented for avoiding halted calls caused by non-controlled
 *  connections (that is, any with infinite loop).
 *  </ul>
 *  <p>
 * Notes:
 *  <ul>
 *   <li> This class is concurrent.
 *   <li> This class does PRIMARY management.
 *  </ul>
 *
 */
public class FailureManagementConnectionWrapper extends WrapperImpl<Connection> implements Connection {

	private SimpleLogger logger;
	/**
	 * All three timeouts are milliseconds, passed with TimeUnit.MILLISECONDS to
	 * CallableCeaseable.run; the constructor rejects negative values but accepts zero.
	 */
	private long verificationTOut;
	private long cleanDestructionTOut;
	private long forcedDestructionTOut;

	/**
	 * Initializes with supplied parameters.
	 * @param aLogger
	 * @param aConnection
	 * @param aVerificationTOut
	 * @param aCleanDestructionTOut
	 * @param aForcedDestructionTOut
	 */
	public FailureManagementConnectionWrapper(SimpleLogger aLogger, Connection aConnection, long aVerificationTOut,
			long aCleanDestructionTOut, long aForcedDestructionTOut) {
		// Java requires the super call first, so the wrapped connection reaches WrapperImpl before
		// the null check below can throw.
		super(aConnection);
		
		if (aLogger==null) throw new NullPointerException("FailureManagementConnectionWrapper.init: logger");
		logger = aLogger;
		
		if (aConnection==null) throw new NullPointerException("FailureManagementConnectionWrapper.init: wrapped");
		
		if (aVerificationTOut<0) throw new IllegalArgumentException("FailureManagementConnectionWrapper.init: verificationTOut");
		verificationTOut = aVerificationTOut;
		
		if (aCleanDestructionTOut<0) throw new IllegalArgumentException("FailureManagementConnectionWrapper.init: cleanDestructionTOut");
		cleanDestructionTOut = aCleanDestructionTOut;
		
		if (aForcedDestructionTOut<0) throw new IllegalArgumentException("FailureManagementConnectionWrapper.init: forcedDestructionTOut");
		forcedDestructionTOut = aForcedDestructionTOut;
		
	}

	/* (non-Javadoc)
	 * @see Connection#verify()
	 */
	@Override
	public void verify() throws ManagedFailureException, InterruptedException {

		// The task run on the delegation thread: success returns null, InterruptedException is
		// passed up unchanged, and any other Throwable, like both hooks, ends in
		// destroyForcefully.
		CallableCeaseable<Object> ceaseable = new CallableCeaseable<Object>() {
			
			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#ceaseableCall()
			 */
			@Override
			protected Object ceaseableCall() throws Exception {
				try {
					getWrapped().verify();
				} catch (InterruptedException e) {
					// Re-sets the interrupt flag before rethrowing so that code further up on this
					// thread still sees the interruption; this path skips forced destruction.
					Thread.currentThread().interrupt();
					throw e;
				} catch (Throwable t) {
					String message = MessageFormat.format(
						MsgHandler.getString("505","FailureManagementConnectionWrapper.verify: Managing error on Connection verification {0}:\"{1}\"."),
						getWrapped().getClass().getName(),
						t.getMessage()
					);
					logger.error(
						message
					);
					// Tears the connection down before reporting the failure; this nests a second
					// executor run bounded by forcedDestructionTOut, and that run does not throw
					// on a timeout.
					destroyForcefully();
					throw new ManagedFailureException(t);
				}
				return null;
			}
	
			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageCessation(java.lang.Object)
			 */
			@Override
			protected void manageCessation(Object result) {
				// The result passed in is ignored; this hook only logs and then destroys the
				// connection forcefully.
				String message = MessageFormat.format(
					MsgHandler.getString("506","FailureManagementConnectionWrapper.verify: Managing cessation on Connection verification {0}. Destroying forcefully."),
					getWrapped().getClass().getName()
				);
				logger.info(
					message
				);
				destroyForcefully();
			}
	
			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageInterruption()
			 */
			@Override
			protected void manageInterruption() {
				// Same escalation as the cessation hook, logged as an interruption.
				String message = MessageFormat.format(
					MsgHandler.getString("507","FailureManagementConnectionWrapper.verify: Managing cessation by interruption on connection verification {0}. Destroying forcefully."),
					getWrapped().getClass().getName()
				);
				logger.info(
					message
				);
				destroyForcefully();
			}
			
		};
		
		// The two arguments read as a regex and replacement pair: quoteReplacement makes any '$'
		// or '\' in this wrapper's toString or in the caller's thread name literal, while the
		// unquoted "$0" still refers to the whole match of ".*".
		ExecutorService executor = Helper.Executors.newSingleThreadExecutor(
			".*",
			Matcher.quoteReplacement(toString() + "_VERIFY_DELEGATION_" + Thread.currentThread().getName()) + "$0"
		);
		
		try {
			// ceaseableCall wraps every non-interrupt failure in ManagedFailureException, so an
			// ExecutionException here carries that exception as its cause and it is rethrown
			// unchanged; a timeout is wrapped anew, and InterruptedException leaves through the
			// throws clause.
			CallableCeaseable.run(executor, ceaseable, verificationTOut, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			// No recovery possible...
			throw (ManagedFailureException) e.getCause();
		} catch (TimeoutException e) {
			// No recovery possible...
			throw new ManagedFailureException(e);
		} finally { 
			// shutdownNow interrupts the delegation thread if it is still running, such as a
			// verify left stuck after the timeout, and it releases the executor on every exit
			// path.
			executor.shutdownNow();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see Connection#destroyCleanly()
	 */
	@Override
	public void destroyCleanly() throws ManagedFailureException, InterruptedException {

		// Same structure as verify, but it delegates destroyCleanly and is bounded by
		// cleanDestructionTOut; failures again escalate to destroyForcefully.
		CallableCeaseable<Object> ceaseable = new CallableCeaseable<Object>() {
			
			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#ceaseableCall()
			 */
			@Override
			protected Object ceaseableCall() throws Exception {
				try {
					getWrapped().destroyCleanly();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw e;
				} catch (Throwable t) {
					String message = MessageFormat.format(
						MsgHandler.getString("508","FailureManagementConnectionWrapper.destroyCleanly: Managing error on Connection clean destruction {0}:\"{1}\"."),
						getWrapped().getClass().getName(),
						t.getMessage()
					);
					logger.error(
						message
					);
					// Falls back to forced destruction so that a connection whose clean shutdown
					// failed is still torn down.
					destroyForcefully();
					throw new ManagedFailureException(t);
				}
				return null;
			}
	
			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageCessation(java.lang.Object)
			 */
			@Override
			protected void manageCessation(Object result) {
				String message = MessageFormat.format(
					MsgHandler.getString("509","FailureManagementConnectionWrapper.destroyCleanly: Managing cessation on Connection clean destruction {0}. Destroying forcefully."),
					getWrapped().getClass().getName()
				);
				logger.info(
					message
				);
				destroyForcefully();
			}
	
			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageInterruption()
			 */
			@Override
			protected void manageInterruption() {
				String message = MessageFormat.format(
					MsgHandler.getString("510","FailureManagementConnectionWrapper.destroyCleanly: Managing cessation by interruption on connection clean destruction {0}. Destroying forcefully."),
					getWrapped().getClass().getName()
				);
				logger.info(
					message
				);
				destroyForcefully();
			}
			
		};
		
		ExecutorService executor = Helper.Executors.newSingleThreadExecutor(
			".*",
			Matcher.quoteReplacement(toString() + "_DESTROYCLEANLY_DELEGATION_" + Thread.currentThread().getName()) + "$0"
		);
		
		try {
			// Exception mapping matches verify: the cause of an ExecutionException is rethrown,
			// and a timeout becomes a new ManagedFailureException.
			CallableCeaseable.run(executor, ceaseable, cleanDestructionTOut, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			// No recovery possible...
			throw (ManagedFailureException) e.getCause();
		} catch (TimeoutException e) {
			// No recovery possible...
			throw new ManagedFailureException(e);
		} finally { 
			executor.shutdownNow();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see Connection#destroyForcefully()
	 */
	@Override
	public void destroyForcefully() {

		// There is no further fallback here, so ceaseableCall catches any Throwable from the
		// wrapped call, logs it and returns null instead of throwing.
		CallableCeaseable<Object> ceaseable = new CallableCeaseable<Object>() {
			
			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#ceaseableCall()
			 */
			@Override
			protected Object ceaseableCall() throws Exception {
				try {
					getWrapped().destroyForcefully();
				} catch (Throwable t) {
					String message = MessageFormat.format(
						MsgHandler.getString("511","FailureManagementConnectionWrapper.destroyForcefully: Managing error on Connection forced destruction {0}:\"{1}\". Can't further manage."),
						getWrapped().getClass().getName(),
						t.getMessage()
					);
					logger.error(
						message
					);
				}
				return null;
			}
	
			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageCessation(java.lang.Object)
			 */
			@Override
			protected void manageCessation(Object result) {
				// This hook and the interruption hook only log; they do not call destroyForcefully
				// again, which would recurse.
				String message = MessageFormat.format(
					MsgHandler.getString("512","FailureManagementConnectionWrapper.destroyForcefully: Managing cessation on Connection forced destruction {0}. Can't further manage."),
					getWrapped().getClass().getName()
				);
				logger.info(
					message
				);
			}
	
			/* (non-Javadoc)
			 * @see com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable#manageInterruption()
			 */
			@Override
			protected void manageInterruption() {
				String message = MessageFormat.format(
					MsgHandler.getString("513","FailureManagementConnectionWrapper.destroyForcefully: Managing cessation by interruption on connection forced destruction {0}. Can't further manage."),
					getWrapped().getClass().getName()
				);
				logger.info(
					message
				);
			}
			
		};
		
		ExecutorService executor = Helper.Executors.newSingleThreadExecutor(
			".*",
			Matcher.quoteReplacement(toString() + "_DESTROYFORCEFULLY_DELEGATION_" + Thread.currentThread().getName()) + "$0"
		);
		
		try {
			// Because this method declares no checked exceptions, interruption and
			// ExecutionException become InternalError, and a timeout is dropped, so the method
			// returns normally without reporting it.
			CallableCeaseable.run(executor, ceaseable, forcedDestructionTOut, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) { // if interrupted then...
			// Should not happen
			// Nodes are not processes able to be destroyed. Use orderly shutdown in this environment.
			throw new InternalError("FailureManagementConnectionWrapper.destroyForcefully: Can't interrupt. Should be orderly shutdown.");
		} catch (ExecutionException e) { // if the call failed then...
			// No recovery possible...
			// Should not happen
			throw new InternalError("FailureManagementConnectionWrapper.destroyForcefully: Should not throw.");
		} catch (TimeoutException e) { // if timed out then...
			// No recovery possible...
			// Cannot throw...
			// That's it...
			// Silently catch and ignore...
		} finally {
			// Interrupts a forced destruction that is still running after the timeout and frees
			// the executor.
			executor.shutdownNow();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see WrapperImpl#unwrap(java.lang.Class)
	 */
	@Override
	public <NT> NT unwrap(final Class<NT> wrappedClass) throws PoolingException {
		// Any Exception from the generic unwrap is rethrown as a PoolingException with
		// UNKNOWN_REASON, keeping the original as its cause.
		try {
			return super.unwrap(wrappedClass);
		} catch (Exception e) {
			throw new PoolingException(PoolingException.UNKNOWN_REASON,"FailureManagementConnectionWrapper.unwrap: wrappedClass",e);
		}
	}

}
