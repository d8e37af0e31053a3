package com.calvodex.apminsight.common.agentupgrade;

/**
 * The steps of an agent upgrade, as agents report them (downloadupdate) and as the collector keeps them.
 */
public enum AgentUpgradeStatusCode {
    /**
     * Ordinals follow this order, so inserting a constant shifts every one after it.
     */
    UPDATE_AVAILABLE,
    UPDATE_AGENT,
    AGENT_REQUEST,
    UPDATE_SCHEDULED,
    SCHEDULE_CANCELLED,
    ERROR_OCCURRED,
    IIS_INSTALL,
    IIS_AGENT_DOWNLOAD_SUCCESS,
    IIS_AGENT_UPDATE_FAILED
}
