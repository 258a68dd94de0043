/*
 * Copies each field of a mutable ExecutionDescriptor into a new
 * ConcreteImmutableExecutionDescriptor; later changes to the source do not reach the copy.
 */
package com.hp.ov.activator.resmgr;

public class ImmutableExecutionDescriptorFactory {
	
	public ImmutableExecutionDescriptor getImmutableExecutionDescriptor(ExecutionDescriptor exDes) {
		return 	new ConcreteImmutableExecutionDescriptor(
							exDes.majorCode,
							exDes.minorCode,
							exDes.stdout,
							exDes.stderr,
							exDes.description);
	}
}
