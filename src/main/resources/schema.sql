-- The APM Insight schema (H2 in MySQL mode). Applied when the first connection opens.

-- Configuration: monitors and what belongs to them.
-- Every monitor (application, instance, serverless application, function) is a managed object with a resource id.
CREATE TABLE IF NOT EXISTS apm_resource (
    resourceid BIGINT AUTO_INCREMENT PRIMARY KEY,
    resourcetype VARCHAR(50) NOT NULL,
    resourcename VARCHAR(255) NOT NULL,
    displayname VARCHAR(255),
    mappedkey VARCHAR(64) NOT NULL UNIQUE,
    managed BOOLEAN DEFAULT TRUE NOT NULL,
    autosuspended BOOLEAN DEFAULT FALSE NOT NULL,
    status INT DEFAULT 1 NOT NULL,
    lastcommunicatedtime BIGINT DEFAULT 0 NOT NULL,
    createdtime BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS apm_application (
    applicationid BIGINT PRIMARY KEY,
    applicationtype VARCHAR(50),
    config VARCHAR
);

CREATE TABLE IF NOT EXISTS apm_instance (
    instanceid BIGINT PRIMARY KEY,
    applicationid BIGINT NOT NULL,
    instancename VARCHAR(255) NOT NULL,
    instancetype VARCHAR(50),
    host VARCHAR(255),
    port INT DEFAULT -1,
    agentversion VARCHAR(20),
    machinename VARCHAR(255),
    ipaddress VARCHAR(1000),
    serviceversion VARCHAR(50),
    hosttype VARCHAR(50),
    cloudtype VARCHAR(50),
    hostid BIGINT DEFAULT -1 NOT NULL,
    serverid BIGINT DEFAULT -1 NOT NULL,
    hostlicense BOOLEAN DEFAULT FALSE NOT NULL,
    config VARCHAR
);

-- Hosts that instances run on; server monitors are hosts an instance is mapped to.
CREATE TABLE IF NOT EXISTS apm_host (
    hostid BIGINT AUTO_INCREMENT PRIMARY KEY,
    hostname VARCHAR(255) NOT NULL UNIQUE,
    uuid VARCHAR(255),
    fqdn VARCHAR(255),
    cloudid VARCHAR(255),
    docker BOOLEAN DEFAULT FALSE NOT NULL
);

-- Monitor groups (tagtype 'group') and tags (tagtype 'tag') of applications.
CREATE TABLE IF NOT EXISTS apm_resource_tag (
    resourceid BIGINT NOT NULL,
    tagtype VARCHAR(10) NOT NULL,
    tagname VARCHAR(255) NOT NULL,
    tagvalue VARCHAR(255),
    PRIMARY KEY (resourceid, tagtype, tagname)
);

-- The ids that filters name monitor groups and tags by (one row per group or tag that any monitor has).
CREATE TABLE IF NOT EXISTS apm_tag (
    tagid BIGINT AUTO_INCREMENT PRIMARY KEY,
    tagtype VARCHAR(10) NOT NULL,
    tagname VARCHAR(255) NOT NULL,
    tagvalue VARCHAR(255) DEFAULT '' NOT NULL,
    UNIQUE (tagtype, tagname, tagvalue)
);

-- Agent configuration of applications and instances (JSON).
CREATE TABLE IF NOT EXISTS apm_agent_config (
    resourceid BIGINT PRIMARY KEY,
    configinfo VARCHAR,
    agentspecificinfo VARCHAR
);

-- The environment an instance reported, and the vulnerable jars found in it.
CREATE TABLE IF NOT EXISTS apm_application_details (
    instanceid BIGINT PRIMARY KEY,
    environment VARCHAR,
    appdetails VARCHAR,
    vulnerablejars VARCHAR
);

CREATE TABLE IF NOT EXISTS apm_custom_instrumentation (
    resourceid BIGINT PRIMARY KEY,
    instrumentationtype INT,
    instrumentation VARCHAR
);

-- What applications are made of, as their agents report it (records naming the *_INFO tables).
CREATE TABLE IF NOT EXISTS transaction_info (
    applicationid BIGINT NOT NULL,
    transactionid BIGINT NOT NULL,
    transactionname VARCHAR(1000) NOT NULL,
    transactiontype VARCHAR(10) DEFAULT 'HTTP' NOT NULL,
    keytransactionid BIGINT DEFAULT -1 NOT NULL,
    config VARCHAR,
    PRIMARY KEY (applicationid, transactionid)
);

CREATE TABLE IF NOT EXISTS component_info (
    applicationid BIGINT NOT NULL,
    componentid BIGINT NOT NULL,
    componentname VARCHAR(255) NOT NULL,
    host VARCHAR(255),
    port INT DEFAULT -1,
    isextcomponent BOOLEAN DEFAULT FALSE NOT NULL,
    mappedinstanceid BIGINT DEFAULT -1 NOT NULL,
    PRIMARY KEY (applicationid, componentid)
);

CREATE TABLE IF NOT EXISTS exception_info (
    applicationid BIGINT NOT NULL,
    exceptionid BIGINT NOT NULL,
    exceptionname VARCHAR(1000) NOT NULL,
    PRIMARY KEY (applicationid, exceptionid)
);

CREATE TABLE IF NOT EXISTS dboperation_info (
    applicationid BIGINT NOT NULL,
    dboperationid BIGINT NOT NULL,
    operationname VARCHAR(100) NOT NULL,
    tablename VARCHAR(255),
    PRIMARY KEY (applicationid, dboperationid)
);

CREATE TABLE IF NOT EXISTS appparam_info (
    applicationid BIGINT NOT NULL,
    paramid BIGINT NOT NULL,
    paramname VARCHAR(255) NOT NULL,
    paramtype INT DEFAULT 1 NOT NULL,
    PRIMARY KEY (applicationid, paramid)
);

-- Views of application parameters: appparamdetails is a JSON object of the grid details of each parameter shown,
-- by parameter id ("id" or "id_type").
CREATE TABLE IF NOT EXISTS appparamview_info (
    applicationid BIGINT NOT NULL,
    viewid BIGINT NOT NULL,
    viewname VARCHAR(255) NOT NULL,
    appparamdetails VARCHAR,
    PRIMARY KEY (applicationid, viewid)
);

-- Raw metrics, a table per APMDataTableType; times are epoch milliseconds, response times milliseconds (sums).
CREATE TABLE IF NOT EXISTS ins_apdex_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    satisfied BIGINT DEFAULT 0,
    tolerating BIGINT DEFAULT 0,
    frustrated BIGINT DEFAULT 0,
    totalreqcount BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    responsetime BIGINT DEFAULT 0,
    minrt BIGINT,
    maxrt BIGINT,
    slowcount BIGINT DEFAULT 0,
    veryslowcount BIGINT DEFAULT 0,
    exceptioncount BIGINT DEFAULT 0,
    warningcount BIGINT DEFAULT 0,
    fatalcount BIGINT DEFAULT 0,
    cputime DOUBLE,
    httpbytesin DOUBLE,
    httpbytesout DOUBLE
);
CREATE INDEX IF NOT EXISTS ins_apdex_data_idx ON ins_apdex_data (instanceid, collectiontime);

CREATE TABLE IF NOT EXISTS wt_apdex_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    transactionid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    satisfied BIGINT DEFAULT 0,
    tolerating BIGINT DEFAULT 0,
    frustrated BIGINT DEFAULT 0,
    totalreqcount BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    responsetime BIGINT DEFAULT 0,
    minrt BIGINT,
    maxrt BIGINT,
    slowcount BIGINT DEFAULT 0,
    veryslowcount BIGINT DEFAULT 0,
    exceptioncount BIGINT DEFAULT 0,
    warningcount BIGINT DEFAULT 0,
    fatalcount BIGINT DEFAULT 0,
    cputime DOUBLE,
    httpbytesin DOUBLE,
    httpbytesout DOUBLE,
    httpbytesincount BIGINT DEFAULT 0,
    minhttpbytesin DOUBLE,
    maxhttpbytesin DOUBLE,
    httpbytesoutcount BIGINT DEFAULT 0,
    minhttpbytesout DOUBLE,
    maxhttpbytesout DOUBLE
);
CREATE INDEX IF NOT EXISTS wt_apdex_data_idx ON wt_apdex_data (instanceid, collectiontime);

CREATE TABLE IF NOT EXISTS bgt_time_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    transactionid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    totalreqcount BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    responsetime BIGINT DEFAULT 0,
    minrt BIGINT,
    maxrt BIGINT,
    slowcount BIGINT DEFAULT 0,
    veryslowcount BIGINT DEFAULT 0,
    exceptioncount BIGINT DEFAULT 0,
    warningcount BIGINT DEFAULT 0,
    fatalcount BIGINT DEFAULT 0,
    cputime DOUBLE
);
CREATE INDEX IF NOT EXISTS bgt_time_data_idx ON bgt_time_data (instanceid, collectiontime);

CREATE TABLE IF NOT EXISTS dbo_time_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    dboperationid BIGINT NOT NULL,
    transactionid BIGINT DEFAULT 0 NOT NULL,
    collectiontime BIGINT NOT NULL,
    totalreqcount BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    responsetime BIGINT DEFAULT 0,
    minrt BIGINT,
    maxrt BIGINT,
    slowcount BIGINT DEFAULT 0,
    veryslowcount BIGINT DEFAULT 0
);
CREATE INDEX IF NOT EXISTS dbo_time_data_idx ON dbo_time_data (instanceid, collectiontime);

CREATE TABLE IF NOT EXISTS ins_db_time_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    totalreqcount BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0,
    responsetime BIGINT DEFAULT 0
);
CREATE INDEX IF NOT EXISTS ins_db_time_data_idx ON ins_db_time_data (instanceid, collectiontime);

-- Exceptions (ishttpcode 0) and HTTP errors (ishttpcode 1, exceptionid holding the status code).
CREATE TABLE IF NOT EXISTS errors_raw (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    transactionid BIGINT DEFAULT 0 NOT NULL,
    exceptionid BIGINT NOT NULL,
    ishttpcode INT DEFAULT 0 NOT NULL,
    collectiontime BIGINT NOT NULL,
    exceptioncount BIGINT DEFAULT 0
);
CREATE INDEX IF NOT EXISTS errors_raw_idx ON errors_raw (instanceid, collectiontime);

-- Calls of components (transactionid 0: all web transactions, -1: all background transactions).
CREATE TABLE IF NOT EXISTS componentdetails_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    transactionid BIGINT DEFAULT 0 NOT NULL,
    componentid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    totalreqcount BIGINT DEFAULT 0,
    responsetime BIGINT DEFAULT 0,
    errorcount BIGINT DEFAULT 0
);
CREATE INDEX IF NOT EXISTS componentdetails_data_idx ON componentdetails_data (instanceid, collectiontime);

CREATE TABLE IF NOT EXISTS ins_param_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    paramid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    paramcount BIGINT DEFAULT 0,
    paramvalue DOUBLE DEFAULT 0,
    minvalue DOUBLE,
    maxvalue DOUBLE
);
CREATE INDEX IF NOT EXISTS ins_param_data_idx ON ins_param_data (instanceid, collectiontime);

-- Traces (tracetype 0 slow, 1 error), thread profiles (2) and thread dumps (3); the trace itself is in its file.
-- JVM stack traces (4) have the stack trace id as transactionid (see JvmStackTraceFileAPI).
-- Id lists (exceptionids ...) are written _id1_id2_.
CREATE TABLE IF NOT EXISTS trace_info (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    transactionid BIGINT DEFAULT 0 NOT NULL,
    collectiontime BIGINT NOT NULL,
    tracetype INT DEFAULT 0 NOT NULL,
    responsetime BIGINT DEFAULT 0,
    cputime DOUBLE,
    sqltime BIGINT DEFAULT 0,
    extcompcount INT DEFAULT 0,
    exccount INT DEFAULT 0,
    memalloc BIGINT DEFAULT 0,
    bytesin BIGINT DEFAULT 0,
    bytesout BIGINT DEFAULT 0,
    distributedtracecount INT DEFAULT 0,
    httpstatuscode INT DEFAULT 0,
    exceptionids VARCHAR(1000),
    dboperationids VARCHAR(1000),
    componentids VARCHAR(1000),
    failedcomponentids VARCHAR(1000),
    parameters VARCHAR
);
CREATE INDEX IF NOT EXISTS trace_info_idx ON trace_info (instanceid, collectiontime);

-- AppLogs: a table per log type; _zl_timestamp is the time of a record.
CREATE TABLE IF NOT EXISTS s247apmtraces (
    _zl_timestamp BIGINT NOT NULL,
    applicationid BIGINT,
    instanceid BIGINT,
    objectid BIGINT,
    transactionid BIGINT,
    transactionname VARCHAR(1000),
    datacollectiontime BIGINT,
    collectiontime BIGINT,
    traceid VARCHAR(64),
    iserrortrace INT DEFAULT 0,
    responsetime BIGINT,
    cputime DOUBLE,
    sqltime BIGINT,
    memoryallocated BIGINT,
    bytesin BIGINT,
    bytesout BIGINT,
    externalcomponentcount INT,
    exceptioncount INT,
    distributedtracecount INT,
    externalcomponents VARCHAR(1000),
    failedcomponents VARCHAR(1000),
    operations VARCHAR(2000),
    exceptions VARCHAR(2000),
    message VARCHAR(4000),
    parameters VARCHAR,
    httpstatuscode INT,
    childtype VARCHAR(50),
    stacktrace VARCHAR,
    tracetype INT DEFAULT 0 -- as in trace_info: 2 for a thread profile
);

CREATE TABLE IF NOT EXISTS s247apmexceptions (
    _zl_timestamp BIGINT NOT NULL,
    applicationid BIGINT,
    instanceid BIGINT,
    transactionid BIGINT,
    transactionname VARCHAR(1000),
    exceptionid BIGINT,
    exceptionname VARCHAR(1000),
    exceptioncount BIGINT,
    ishttperror INT DEFAULT 0,
    datacollectiontime BIGINT,
    message VARCHAR(4000),
    stacktrace VARCHAR
);

CREATE TABLE IF NOT EXISTS s247metricstracedata (
    _zl_timestamp BIGINT NOT NULL,
    trace_id VARCHAR(64),
    span_id VARCHAR(32),
    parent_id VARCHAR(32),
    name VARCHAR(1000),
    kind VARCHAR(20),
    service_name VARCHAR(255),
    service_type VARCHAR(50),
    url VARCHAR(2000),
    origin_name VARCHAR(1000),
    origin_hash VARCHAR(32),
    resource_hash VARCHAR(32),
    resource_name VARCHAR(1000),
    resource_arn VARCHAR(1000),
    host_name VARCHAR(255),
    type VARCHAR(50),
    db_system VARCHAR(50),
    start_time BIGINT,
    end_time BIGINT,
    duration DOUBLE,
    error BOOLEAN DEFAULT FALSE,
    exception_type VARCHAR(1000),
    exception_message VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS s247apmleakobjgrowth (
    _zl_timestamp BIGINT NOT NULL,
    applicationid BIGINT,
    instanceid BIGINT,
    objectid BIGINT,
    classname VARCHAR(1000),
    elementscount BIGINT,
    datacollectiontime BIGINT
);

CREATE TABLE IF NOT EXISTS s247oneindex (
    _zl_timestamp BIGINT NOT NULL,
    monitorid BIGINT,
    eventtype VARCHAR(100),
    sourcename VARCHAR(1000),
    nodename VARCHAR(255),
    message VARCHAR(4000)
);

-- MySQL's DATE_FORMAT(time in ms, pattern), which H2 lacks, for the queries that count by time.
CREATE ALIAS IF NOT EXISTS DATE_FORMAT FOR "com.calvodex.apminsight.framework.db.QueryEnvironment.dateFormat";

-- JVMs of Java instances, each record a minute of one JVM. Memory in bytes, times in milliseconds. Gauges (cpuutil
-- in %, memory, threads, classes) are the values at the record's time; cputime, usertime, jittime, gccount and
-- gctime are what the minute added.
CREATE TABLE IF NOT EXISTS jvm_metrics_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    cpuutil DOUBLE,
    cputime BIGINT,
    usertime BIGINT,
    totalmemory BIGINT,
    freememory BIGINT,
    maxmemory BIGINT,
    livethreads INT,
    daemonthreads INT,
    peakthreads INT,
    sleepingthreads INT,
    classesloaded BIGINT,
    classesunloaded BIGINT,
    jittime BIGINT
);
CREATE INDEX IF NOT EXISTS jvm_metrics_data_idx ON jvm_metrics_data (instanceid, collectiontime);

-- Memory pools (pooltype 'heap' or 'nonheap'); maxsize -1 when the pool has no maximum.
CREATE TABLE IF NOT EXISTS jvm_memorypool_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    pooltype VARCHAR(10) NOT NULL,
    poolname VARCHAR(255) NOT NULL,
    used BIGINT,
    committed BIGINT,
    maxsize BIGINT
);
CREATE INDEX IF NOT EXISTS jvm_memorypool_data_idx ON jvm_memorypool_data (instanceid, collectiontime);

-- Garbage collectors.
CREATE TABLE IF NOT EXISTS jvm_gc_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    gcname VARCHAR(255) NOT NULL,
    gccount BIGINT DEFAULT 0,
    gctime BIGINT DEFAULT 0
);
CREATE INDEX IF NOT EXISTS jvm_gc_data_idx ON jvm_gc_data (instanceid, collectiontime);

-- Deadlocked threads; stacktraceid is the transactionid of the thread's stack trace (trace_info, tracetype 4, of
-- the same instance and collection time).
CREATE TABLE IF NOT EXISTS jvm_deadlock_data (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    threadid BIGINT NOT NULL,
    threadname VARCHAR(1000),
    threadstate VARCHAR(50),
    lockname VARCHAR(1000),
    lockownerid BIGINT,
    stacktraceid BIGINT
);
CREATE INDEX IF NOT EXISTS jvm_deadlock_data_idx ON jvm_deadlock_data (instanceid, collectiontime);

-- What a JVM is: the latest record of an instance holds it. starttime and uptime in milliseconds.
CREATE TABLE IF NOT EXISTS jvm_info (
    applicationid BIGINT NOT NULL,
    instanceid BIGINT NOT NULL,
    collectiontime BIGINT NOT NULL,
    javaversion VARCHAR(50),
    javavendor VARCHAR(255),
    vmname VARCHAR(255),
    vmversion VARCHAR(100),
    starttime BIGINT,
    uptime BIGINT
);
CREATE INDEX IF NOT EXISTS jvm_info_idx ON jvm_info (instanceid, collectiontime);
