/*
 * Agent kinds, each with a display name and the newest agent version as a float. The is* checks
 * group the constants; isDotnet covers all three .NET variants.
 */
package com.calvodex.apminsight.server.dao;

/**
 * The kinds of agents, named as agents report them (application.type), with the newest agent version of each.
 */
public enum InstanceType {
    /**
     * These versions are floats, so 6.6 is held as its nearest float, the same way InstanceInfo
     * narrows a stored agent version.
     */
    JAVA("Java", 6.6f),
    DOTNET(".NET", 6.2f),
    DOTNET_CORE(".NET Core", 6.2f),
    DOTNET_AZURE_APP_SERVICE("Azure App Service", 6.2f),
    NODEJS("Node.js", 3.2f),
    PYTHON("Python", 1.8f),
    PHP("PHP", 4.2f),
    RUBY("Ruby", 2.9f);

    private final String displayName;
    private final float currentAgentVersion;

    InstanceType(String displayName, float currentAgentVersion) {
        this.displayName = displayName;
        this.currentAgentVersion = currentAgentVersion;
    }

    public String getDisplayName() {
        return displayName;
    }

    public float getCurrentAgentVersion() {
        return currentAgentVersion;
    }

    public boolean isJava() {
        return this == JAVA;
    }

    public boolean isDotnet() {
        return this == DOTNET || this == DOTNET_CORE || this == DOTNET_AZURE_APP_SERVICE;
    }

    public boolean isPython() {
        return this == PYTHON;
    }

    public boolean isPhp() {
        return this == PHP;
    }
}
