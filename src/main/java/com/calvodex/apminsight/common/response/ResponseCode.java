package com.calvodex.apminsight.common.response;

import org.json.simple.JSONAware;

/**
 * The codes the collector answers agents with, and the codes agents report their state with (health check).
 * In JSON a code is its number.
 */
public enum ResponseCode implements JSONAware {

    LICENSE_OK(200),
    LICENSE_INSTANCES_EXCEEDED(701),
    INSTANCE_ADD_FAILED(702),
    INVALID_AGENT(703),
    NEW_LICENSE_KEY(704),
    AGENT_LICENSE_UPDATED(705),
    DOWN_APPLICATION(800),
    UNMANAGE_AGENT(900),
    MANAGE_AGENT(901),
    AGENT_COFIG_UPDATED(902),
    DELETE_AGENT(903),
    GENERATE_THREAD_DUMP(904);

    private final int responseCode;

    ResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return the code with that number, or null when there is none
     */
    public static ResponseCode valueof(int responseCode) {
        for (ResponseCode code : values()) {
            if (code.responseCode == responseCode) {
                return code;
            }
        }
        return null;
    }

    @Override
    public String toJSONString() {
        return String.valueOf(responseCode);
    }
}
