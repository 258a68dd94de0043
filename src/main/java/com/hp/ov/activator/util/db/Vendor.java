package com.hp.ov.activator.util.db;

/** The vendors of the system database. */
public enum Vendor {
    Oracle, PostgreSQL, EnterpriseDB
}
