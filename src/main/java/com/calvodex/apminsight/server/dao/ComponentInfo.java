package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.util.StringUtils;

/**
 * A component an application calls (component_info): its name is its kind (MYSQL, HTTP ...), host and port say
 * which one; an external component runs outside the application, and one that is an instance of an APM Insight
 * application is mapped to that instance.
 * JSON keys: application_id, component_id, component_name, host, port, ext_component, mapped_instance_id.
 */
public class ComponentInfo extends JSONConverter {

    private long applicationId;
    private long componentId;
    private String componentName;
    private String host;
    private int port;
    private boolean extComponent;
    private long mappedInstanceId;

    private ComponentInfo() {
    }

    /**
     * @param row applicationid, componentid, componentname, host, port, isextcomponent, mappedinstanceid
     */
    public ComponentInfo(Object[] row) {
        this.applicationId = StringUtils.getAsLong(row[0]);
        this.componentId = StringUtils.getAsLong(row[1]);
        this.componentName = (String) row[2];
        this.host = row[3] == null ? "" : (String) row[3];
        this.port = row[4] == null ? -1 : StringUtils.getAsInteger(row[4]);
        this.extComponent = Boolean.TRUE.equals(row[5]);
        this.mappedInstanceId = StringUtils.getAsLong(row[6]);
    }

    public long getApplicationId() {
        return applicationId;
    }

    public long getComponentId() {
        return componentId;
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * @return the host, as it was stored (encrypted or not: see InsightUtilApi.getDecryptedValue); empty for a
     * component that has none
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port, or -1 for a component that has none
     */
    public int getPort() {
        return port;
    }

    public boolean isExtComponent() {
        return extComponent;
    }

    public long getMappedInstanceId() {
        return mappedInstanceId;
    }
}
