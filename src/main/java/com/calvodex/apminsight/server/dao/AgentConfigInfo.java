package com.calvodex.apminsight.server.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * The agent configuration of an application or instance: the common settings (custom_config_info) and those of
 * its kind of agent (agent_specific_info).
 */
public class AgentConfigInfo {

    public static final String SHOW_INSTANCE_PORT_NUMBER = "show.instance.port.number";

    private final Map<String, Object> configInfo;
    private final AgentSpecificInfo agentSpecificInfo;

    public AgentConfigInfo(Map<String, Object> configInfo, Map<String, Object> agentSpecificInfo) {
        this.configInfo = configInfo == null ? new HashMap<>() : configInfo;
        this.agentSpecificInfo = agentSpecificInfo == null ? null : new AgentSpecificInfo(agentSpecificInfo);
    }

    /**
     * @return a copy of the common settings, as they are sent to the agent
     */
    public Map<String, Object> getConfigAsMapForAgent() {
        return new HashMap<>(configInfo);
    }

    /**
     * @return whether instance names show their port (show.instance.port.number, true unless set to false)
     */
    public boolean isShowInstancePortNumber() {
        Object show = configInfo.get(SHOW_INSTANCE_PORT_NUMBER);
        return show == null || Boolean.parseBoolean(show.toString());
    }

    public AgentSpecificInfo getAgentSpecificInfo() {
        return agentSpecificInfo;
    }

    public Map<String, Object> getAgentSpecificConfig() {
        return agentSpecificInfo == null ? new HashMap<>() : agentSpecificInfo.configDetails;
    }

    public static class AgentSpecificInfo {

        private final Map<String, Object> configDetails;

        AgentSpecificInfo(Map<String, Object> configDetails) {
            this.configDetails = configDetails;
        }

        /**
         * @return a copy of the settings of this kind of agent
         */
        public Map<String, Object> getConfigDetails() {
            return new HashMap<>(configDetails);
        }
    }
}
