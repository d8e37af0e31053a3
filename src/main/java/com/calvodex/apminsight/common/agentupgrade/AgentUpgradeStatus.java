package com.calvodex.apminsight.common.agentupgrade;

/**
 * The upgrade state of one agent: where the upgrade stands, and the agent version or message that goes with it.
 */
public class AgentUpgradeStatus {

    private final AgentUpgradeStatusCode agentUpgradeStatusCode;
    private final String agentVersion;

    public AgentUpgradeStatus(AgentUpgradeStatusCode agentUpgradeStatusCode, String agentVersion) {
        this.agentUpgradeStatusCode = agentUpgradeStatusCode;
        this.agentVersion = agentVersion;
    }

    public AgentUpgradeStatusCode getAgentUpgradeStatusCode() {
        return agentUpgradeStatusCode;
    }

    public String getAgentVersion() {
        return agentVersion;
    }
}
