/*
 * Stand-in for the settings of the data lake of the logs product (not part of this repository): no account of
 * APM Insight takes part in the data lake beta.
 */
package com.calvodex.logs.server.util;

public class DataLakeCommonUtil {

    public boolean isDataLakeBetaUser() {
        return false;
    }
}
