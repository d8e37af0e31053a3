package com.calvodex.apminsight.collector.operation;

/**
 * What agents ask of the collector: each is posted to /arh/&lt;name in lower case&gt;.
 */
public enum Operation {
    CONNECT,
    DATA,
    TRACE,
    THREAD_DUMP,
    THREAD_PROFILER,
    THREAD_PROFILER_V2,
    MEMORY_LEAK_DATA,
    HEALTH_CHECK,
    AGENT_CONFIG_UPDATE,
    DOWNLOADUPDATE,
    agent_server_port,
    OPENTELEMETRY,
    OTEL,
    SERVERLESSCONNECT,
    SERVERLESSDATA,
    SERVERLESSTRACE;

    /**
     * @return the operation of that name, whatever its case, or null when there is none
     */
    public static Operation getOperationByName(String name) {
        for (Operation operation : values()) {
            if (operation.name().equalsIgnoreCase(name)) {
                return operation;
            }
        }
        return null;
    }
}
