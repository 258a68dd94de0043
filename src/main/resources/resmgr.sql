-- Schema of the Resource Manager's system database (PostgreSQL). Loading it again does no harm.

CREATE SEQUENCE IF NOT EXISTS TRANSACTION_SEQ;
CREATE TABLE IF NOT EXISTS TRANSACTIONS (
    TRANSACTION_SEQ       BIGINT PRIMARY KEY,  -- first column: the key that an insert returns
    TRANSACTION_ID        BIGINT NOT NULL,
    HOSTNAME              VARCHAR(255) NOT NULL,
    TRANSACTION_DATA      BYTEA,
    TRANSACTION_STATE     INTEGER,
    COMPLETION_STATUS     INTEGER,
    JOB_ID                BIGINT,
    WORKFLOW_NAME         VARCHAR(255),
    TRANSACTION_TIME      TIMESTAMP,
    ACTIVATION_START_TIME TIMESTAMP,
    ATOMICTASK_NAME       VARCHAR(4000),
    SERVICE_ID            VARCHAR(255),
    WORKFLOW_ORDER_ID     VARCHAR(255),
    WORKFLOW_TYPE         VARCHAR(255),
    WORKFLOW_STATE        VARCHAR(255),
    IGNORE_LOCK_ARG       CHAR(1)
);

CREATE SEQUENCE IF NOT EXISTS RESOURCE_LOCKS_SEQ;
CREATE TABLE IF NOT EXISTS RESOURCE_LOCKS (
    LOCK_ID            BIGINT PRIMARY KEY,
    JOB_ID             BIGINT,
    LOCK_PARAMS        VARCHAR(4000),
    PRIORITY           INTEGER,
    LOCK_STATUS        INTEGER,
    HOST_NAME          VARCHAR(255),
    IP_ADDRESS         VARCHAR(64),
    THREAD_ID          VARCHAR(255),
    XIDSTR             VARCHAR(4000),
    NOTIFICATION_OWNER VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS GENERIC_LOCK (
    LOCK_NAME VARCHAR(64) PRIMARY KEY
);
INSERT INTO GENERIC_LOCK (LOCK_NAME) VALUES ('RM_ACTIVATION_LOCK'), ('POOL_REGISTRATION_LOCK') ON CONFLICT DO NOTHING;

-- Kept by the workflow manager: the nodes of the cluster (1 online / 1 suspended)
CREATE TABLE IF NOT EXISTS CLUSTERNODELIST (
    HOSTNAME     VARCHAR(255) PRIMARY KEY,
    ONLINESTATE  INTEGER NOT NULL,
    SUSPENDSTATE INTEGER NOT NULL
);

-- Data saved by plug-ins
CREATE TABLE IF NOT EXISTS ADATA (
    ID          VARCHAR(64) PRIMARY KEY,
    TYPE        VARCHAR(255),
    NAME        VARCHAR(255),
    PARNAME     VARCHAR(255),
    TAG         VARCHAR(255),
    LENGTH      BIGINT,
    COMPRESSION INTEGER,
    DATA        BYTEA
);

-- Connection pools
CREATE TABLE IF NOT EXISTS PoolConfig (
    PlugInName       VARCHAR(255),
    PoolName         VARCHAR(255),
    PoolTimeout      BIGINT,
    BorrowingTimeout BIGINT,
    Description      VARCHAR(4000),
    PRIMARY KEY (PlugInName, PoolName)
);
CREATE TABLE IF NOT EXISTS PoolConnProviderConfig (
    PlugInName           VARCHAR(255),
    PoolName             VARCHAR(255),
    ConnProviderInstance VARCHAR(255),
    MaxConnections       BIGINT,
    IdleConnTimeout      BIGINT,
    InUseConnTimeout     BIGINT,
    Description          VARCHAR(4000),
    ProviderParameters   VARCHAR(4000),
    PRIMARY KEY (PlugInName, PoolName, ConnProviderInstance)
);
CREATE TABLE IF NOT EXISTS PoolRegistration (
    PlugInName     VARCHAR(255),
    PoolName       VARCHAR(255),
    ResMgrNodeName VARCHAR(255),
    PRIMARY KEY (PlugInName, PoolName, ResMgrNodeName)
);
CREATE TABLE IF NOT EXISTS PoolState (
    PlugInName VARCHAR(255),
    PoolName   VARCHAR(255),
    State      VARCHAR(64),
    Reason     VARCHAR(4000),
    PRIMARY KEY (PlugInName, PoolName, State)
);
