/*
 * Builds PoolStatusBean instances, either empty or filled from a PoolStatusDescriptor, for the
 * generic BeanFactory, and reports the bean definition that PoolStatusBean holds as a static
 * constant.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.bean;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.pooling.data.PoolStatusDescriptor;

public class PoolStatusBeanFactory extends BeanFactory<PoolStatusDescriptor, PoolStatusBean> implements Cloneable {

	public static Bean.BeanDefinition getGlobalDefinition() {
		return PoolStatusBean.BEAN_DEFINITION;
	}
	
	public PoolStatusBeanFactory(SimpleLogger aLogger) {
		super(aLogger);
	}

	@Override
	public PoolStatusBean createBean() {
		return new PoolStatusBean();
	}

	@Override
	public PoolStatusBean createBean(PoolStatusDescriptor aDescriptor) {
		return new PoolStatusBean(aDescriptor);
	}
	
	/**
	 * Delegates to the static accessor so that instance and class-level callers get the same
	 * PoolStatusBean.BEAN_DEFINITION object.
	 */
	@Override
	public Bean.BeanDefinition getDefinition() {
		return getGlobalDefinition();
	}

}
