package com.calvodex.apminsight.common.service;

/**
 * Marks the classes that serve agents. The operation names and request parameters that agents use are given by
 * {@link com.calvodex.apminsight.collector.operation.Operation} and read where they are handled.
 */
public interface AgentServiceConstants {
}
