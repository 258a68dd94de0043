/*
 * Base plugin class: init stores the AttributeTable, setContext stores the PARContext, and the
 * other hooks do nothing unless overridden. The constants name the states 0, 1 and 2.
 */
package com.hp.ov.activator.resmgr.par;

import com.hp.ov.activator.util.AttributeTable;

public abstract class PARPlugin {
    public static final int DO_AND_CHECK = 0;
    public static final int UNDO_AND_CHECK = 1;
    public static final int DONE = 2;
    protected PARContext context;
    protected AttributeTable config;

    public PARPlugin() {}

    public void init(AttributeTable config) throws PluginException {
        this.config = config;
    }

    public void setContext(PARContext pContext) {
        context = pContext;

        // When there is no parent transaction ID, transactionComplete runs at once; a null
        // pContext throws NullPointerException here.
        if (context.getXID() == null) {
            transactionComplete();
        }
    }

    public void transactionComplete() {}

    public void destroy() {}

    public String getConnectionFactory() {
        return null;
    }
}
