package com.calvodex.apminsight.server.dao;

/**
 * The kinds of monitored resources: monitors (applications, instances, serverless applications and their
 * functions) and the parts of an application that data is reported for.
 */
public enum ResourceType {
    APPLICATION,
    INSTANCE,
    SERVERLESS,
    FUNCTION,
    TRANSACTION,
    BG_TRANSACTION,
    KEY_TRANSACTION,
    ERROR_TRANSACTION,
    COMPONENT,
    DBOPERATION,
    EXCEPTION,
    HTTP,
    ERROR,
    TRACE,
    DISTRIBUTED_TRACE,
    APPLOGIC,
    APPPARAM,
    APPPARAMVIEW;

    /**
     * @return the name monitors of this kind are stored with
     */
    public String getName() {
        return name();
    }
}
