/*
 * Stand-in for the licence server of APM Insight, which is not part of this repository. It always refuses: no agent
 * type is licensed, no new instance may be added and no host has a host licence. No key or setting changes that.
 */
package com.calvodex.apminsight.license;

import com.calvodex.apminsight.common.response.ResponseCode;

import java.util.Map;

public class LicenseHandler {

    private static final ResponseCode REFUSED = ResponseCode.LICENSE_INSTANCES_EXCEEDED;

    public ResponseCode isLicenseOK(String agentType) {
        return REFUSED;
    }

    public ResponseCode isLicenseOK(String agentType, Map connectInfo) {
        return REFUSED;
    }

    public ResponseCode isLicenseOKToAddNewInstance(String agentType) {
        return REFUSED;
    }

    public ResponseCode isLicenseOKToAddNewInstance(String agentType, Map connectInfo) {
        return REFUSED;
    }

    public ResponseCode isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance() {
        return REFUSED;
    }

    public ResponseCode isHostLicenseOkToAddNewInstance(String hostName) {
        return REFUSED;
    }

    public ResponseCode isHostLicenseOkToAddNewInstance(long hostId) {
        return REFUSED;
    }

    /**
     * @return the id of the licensed host of that name: none is licensed
     */
    public Long isHostAllowed(String hostName) {
        return null;
    }

    /**
     * @return the account that owns the licence key: the licence server knows no key
     */
    public String getAccountId(String licenseKey) {
        return null;
    }

    /**
     * @return the licence key of the account: the licence server gives none
     */
    public String getLicenseKey(String accountId) {
        return null;
    }
}
