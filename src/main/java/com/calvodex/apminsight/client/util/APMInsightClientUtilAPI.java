package com.calvodex.apminsight.client.util;

import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * What the user of a page or API call sees of the monitors. There is one local account, whose user sees every
 * monitor. Tags and monitor groups are named by their ids (apm_tag) in filters.
 */
public class APMInsightClientUtilAPI {

    private static final Pattern SENSITIVE_NAME = Pattern.compile("(?i).*(authorization|cookie|passw|secret|token|api[-_]?key|credential).*");

    /**
     * @return the monitors of the type (ResourceType name) the user sees: all of them; those of the type APPLICATION
     * are the applications and the serverless applications
     */
    public static List<Long> getUserSpecficResouces(RequestInfo requestInfo, String resourceType) {
        return InsightUtilApi.getResourceIdsAsListForTypes(ResourceType.APPLICATION.getName().equals(resourceType)
                ? new String[]{resourceType, ResourceType.SERVERLESS.getName()} : new String[]{resourceType});
    }

    /**
     * @return the application as the user sees it: all its instances
     */
    public static ApplicationInfo getUserSpecificAppInfo(HttpServletRequest request, ApplicationInfo appInfo) {
        return appInfo;
    }

    /**
     * @return the tags of each monitor that has any (name:value, or name when it has no value)
     */
    public static Map<Long, List<String>> getTagsEntries(Long... resourceIds) {
        return APMInsightDBUtil.getResourceTags(resourceIds, "tag");
    }

    /**
     * @param tagIds ids of tags (apm_tag)
     * @return those of the monitors that have any of the tags
     */
    public static List<Long> filterResourcesByAssociatedTags(List<Long> resourceIds, JSONArray tagIds) {
        return filterResources(resourceIds, "tag", tagIds);
    }

    /**
     * @param groupIds ids of monitor groups (apm_tag)
     * @return those of the monitors that are in any of the groups
     */
    public static List<Long> filterResourcesByAssociatedGroups(List<Long> resourceIds, JSONArray groupIds) {
        return filterResources(resourceIds, "group", groupIds);
    }

    private static List<Long> filterResources(List<Long> resourceIds, String tagType, JSONArray tagIds) {
        List<Long> filtered = new ArrayList<>(resourceIds);
        filtered.retainAll(APMInsightDBUtil.getResourceIdsForTags(tagType, tagIds == null ? new JSONArray() : tagIds));
        return filtered;
    }

    /**
     * @return the actions the user may take on the monitor the page is about (its scope), each as {"action": name,
     * "key": the message key of its label}: suspend or activate, the agent configuration, and for a Java instance
     * the thread dump, thread profile and memory leak detection
     */
    public static JSONArray getUserSpecficActionsMenu(RequestInfo requestInfo) {
        JSONArray actions = new JSONArray();
        ResourceType scope = requestInfo.getScope();
        if (scope != ResourceType.APPLICATION && scope != ResourceType.INSTANCE) {
            return actions;
        }
        Object[] resource = APMInsightDBUtil.getResourceInfo(requestInfo.getScopeId());
        if (resource == null) {
            return actions;
        }
        List<String> names = new ArrayList<>();
        names.add(Boolean.TRUE.equals(resource[3]) ? "suspend" : "activate");
        names.add("agent_configuration");
        if (scope == ResourceType.INSTANCE) {
            InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(requestInfo.getScopeId());
            if (instanceInfo != null && instanceInfo.getiType().isJava()) {
                names.add("thread_dump");
                names.add("thread_profile");
                names.add("memory_leak_detection");
            }
        }
        for (String name : names) {
            JSONObject action = new JSONObject();
            action.put("action", name);
            action.put("key", "apminsight.actions." + name);
            actions.add(action);
        }
        return actions;
    }

    /**
     * Leaves out of the custom parameters and HTTP headers of a trace those whose names show that they hold secrets
     * (authorization, cookies, passwords, tokens, keys).
     *
     * @return the HTTP arguments
     */
    public static HashMap removeMatchedElements(HashMap httpArgs) {
        for (String key : new String[]{"Custom Parameters", "http_headers"}) {
            Object values = httpArgs.get(key);
            if (values instanceof Map) {
                ((Map<?, ?>) values).keySet().removeIf(name -> SENSITIVE_NAME.matcher(String.valueOf(name)).matches());
            }
        }
        return httpArgs;
    }

    /**
     * @return the path of the logo that reports show (images/apminsight-logo.png in the data folder, put there
     * from the program's files; a blank placeholder)
     */
    public static String getLogoForReport() throws IOException {
        return InsightUtilApi.putShippedFileInHome("images/apminsight-logo.png").getAbsolutePath();
    }
}
