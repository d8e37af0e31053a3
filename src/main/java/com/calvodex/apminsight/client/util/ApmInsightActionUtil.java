package com.calvodex.apminsight.client.util;

import com.calvodex.apminsight.server.I18NHandlerApi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Small services the actions share: the page template of exports, units of attributes, Ajax requests.
 */
public class ApmInsightActionUtil {

    /** The page an exported view is put into: $REPORT_TITLE, $REPORT_TIMESTAMP, $LOGO_PATH, $STILESHEET_PATH, $EXPORT_CONTENT. */
    private static final String EXPORT_PAGE_TEMPLATE = "/export/apminsight-export-template.html";

    /**
     * @return the HTML page an exported view is put into, with its place holders
     */
    public static String getExportPageTemplate() throws IOException {
        try (InputStream template = ApmInsightActionUtil.class.getResourceAsStream(EXPORT_PAGE_TEMPLATE)) {
            if (template == null) {
                throw new IOException("The export page template " + EXPORT_PAGE_TEMPLATE + " is missing");
            }
            return new String(template.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * @param attribute    the attribute a list is sorted by, e.g. "CollectionTime", "ResponseTime", "Throughput",
     *                     "MemoryUsed", "CpuUsage", "CollectionCount"
     * @param defaultUnits the units of attributes not named by a time, throughput, memory or usage (counts); null
     *                     for none
     * @return the units the attribute's values are shown in
     */
    public static String getUnitsForAttribute(String attribute, String defaultUnits) {
        String name = attribute == null ? "" : attribute.toLowerCase();
        if (name.contains("time") || name.endsWith("rt")) {
            return I18NHandlerApi.getString("apminsight.units.ms");
        } else if (name.contains("throughput")) {
            return I18NHandlerApi.getString("apminsight.units.rpm");
        } else if (name.contains("memory") || name.contains("size")) {
            return I18NHandlerApi.getString("apminsight.units.mb");
        } else if (name.contains("usage") || name.contains("cpu")) {
            return I18NHandlerApi.getString("apminsight.units.percent");
        }
        return defaultUnits == null ? "" : defaultUnits;
    }

    /**
     * @return whether the request was sent by a page's script (the page then wants a part of a page, not a whole one)
     */
    public static boolean isXMLHttpRequest(HttpServletRequest request) {
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }
}
