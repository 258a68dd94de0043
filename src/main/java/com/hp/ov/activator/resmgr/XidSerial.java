/*
 * Implements Xid as a serializable value. The constructor copies the format id and the two byte
 * arrays, turning null into an empty array, and the getters return fresh copies, so no caller can
 * change an id. Equality and hashing compare toString results.
 */
package com.hp.ov.activator.resmgr;

import java.io.Serializable;

import javax.transaction.xa.Xid;

/**
 * A serialisable transaction id, as the workflow manager passes it over RMI.
 */
public class XidSerial implements Xid, Serializable {
    private static final long serialVersionUID = 1L;

    private final int formatId;
    private final byte[] globalTransactionId;
    private final byte[] branchQualifier;

    public XidSerial(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
        this.formatId = formatId;
        this.globalTransactionId = globalTransactionId == null ? new byte[0] : globalTransactionId.clone();
        this.branchQualifier = branchQualifier == null ? new byte[0] : branchQualifier.clone();
    }

    public XidSerial(Xid xid) {
        this(xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    public int getFormatId() { return formatId; }
    public byte[] getGlobalTransactionId() { return globalTransactionId.clone(); }
    public byte[] getBranchQualifier() { return branchQualifier.clone(); }

    public boolean equals(Object o) {
        // Only another XidSerial can be equal, not some other Xid with the same values.
        return o instanceof XidSerial && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /** @return the format id and both byte arrays in hex: two different ids give two different strings */
    public String toString() {
        // Example: format id 1, global id {0x0a, 0xff} and an empty branch qualifier give
        // "1-0aff-". A negative byte such as -1 prints as ff.
        return formatId + "-" + hex(globalTransactionId) + "-" + hex(branchQualifier);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
