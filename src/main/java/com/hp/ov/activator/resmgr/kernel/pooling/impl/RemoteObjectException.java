/*
 * Pooling exception with reason code REMOTE_OBJECT_REASON (700) that identifies a remote object by
 * its residence and ID. Both constructors store those two values unchanged and the getters return
 * them, so a handler can report which object failed and where it lives.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.pooling.PoolingException;

public class RemoteObjectException
    extends PoolingException
{

    private static final long serialVersionUID = 6521016207113308893L;

    private String residence;

    private String remoteObjectID;

    public static String TYPE_POOL = "Pool";

    /**
     * Copied from TYPE_POOL when each instance is built, so every exception reports "Pool" unless
     * TYPE_POOL has been reassigned before construction.
     */
    private final String ObjectType = TYPE_POOL;

    public static long REMOTE_OBJECT_REASON = 700;
    public static String DEF_MESSAGE = "Remote Object";

    public RemoteObjectException(String residence, String remoteObjectID)
    {
        // Uses the default message; the three-argument constructor below differs only in taking
        // the caller's message.
        super(REMOTE_OBJECT_REASON, DEF_MESSAGE);
        this.residence = residence;
        this.remoteObjectID = remoteObjectID;
    }

    public RemoteObjectException(String residence, String remoteObjectID, String message)
    {
        super(REMOTE_OBJECT_REASON, message);
        this.residence = residence;
        this.remoteObjectID = remoteObjectID;
    }

    public String getResidence()
    {
        return residence;
    }

    public String getRemoteObjectID()
    {
        return remoteObjectID;
    }

    public String getObjectType()
    {
        return ObjectType;
    }

}
