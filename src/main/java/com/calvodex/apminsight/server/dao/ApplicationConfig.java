package com.calvodex.apminsight.server.dao;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The settings of an application that the product keeps (apm_application.config, JSON), such as whether the
 * agents inject the RUM script into its pages (rumInjectionAllowed) and that script (rumScript).
 */
public class ApplicationConfig {

    private final JSONObject config;

    public ApplicationConfig(Map config) {
        this.config = new JSONObject();
        this.config.putAll(config);
    }

    /**
     * @return a copy of the settings
     */
    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        json.putAll(config);
        return json;
    }

    /**
     * @return whether RUM injection is allowed, or null when it was never set
     */
    public Boolean isRumInjectionEnabled() {
        Object allowed = config.get("rumInjectionAllowed");
        return allowed == null ? null : Boolean.valueOf(allowed.toString());
    }
}
