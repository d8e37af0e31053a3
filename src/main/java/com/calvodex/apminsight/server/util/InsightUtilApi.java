package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.license.LicenseHandler;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

/**
 * The services of the account that the collector and the client use: monitors and their keys, the local account,
 * the licence, files in the data folder, AppLogs, events and encryption.
 */
public class InsightUtilApi {

    private static final Logger AUDIT_LOGGER = Logger.getLogger("apminsight.audit");
    private static final LicenseHandler LICENSE_HANDLER = new LicenseHandler();
    private static final String ENCRYPTED_PREFIX = "enc:";
    private static final String APPLOGS_ENABLED = "APM_APPLOGS_ENABLED";
    private static final String REPORT_STYLE_SHEET = "style/apminsight-styles.css";

    public static String getAPMInsightHome() {
        return InsightUtil.getHome().getAbsolutePath();
    }

    public static InsightUtil.COLLECTORNAME getCollectorName() {
        return InsightUtil.getCollectorName();
    }

    public static LicenseHandler getLicenseHandler() {
        return LICENSE_HANDLER;
    }

    /**
     * @return the account id of the local user
     */
    public static String getZaaId() {
        return String.valueOf(InsightUtil.getUserId());
    }

    /**
     * @return the account that owns the licence key, or null when the licence server knows no such key
     */
    public static String getZaaId(String licenseKey) {
        return LICENSE_HANDLER.getAccountId(licenseKey);
    }

    /**
     * @return the licence key of the account, or null when the licence server has none for it
     */
    public static String getAPIKey(String zaaId) {
        return LICENSE_HANDLER.getLicenseKey(zaaId);
    }

    public static Long getActualUserId() {
        return InsightUtil.getUserId();
    }

    public static boolean isAccountLevelAutoscaleEnabled() {
        return InsightUtil.isAutoScaleEnabled();
    }

    /**
     * @return the monitor the key (which agents identify themselves with) was given to, or -1
     */
    public static long getIdFromMappedKey(String mappedKey) {
        if (StringUtils.isEmptyString(mappedKey)) {
            return -1L;
        }
        Object[] params = {EscapeUtil.escSplCharsAsSQL(mappedKey)};
        List<Object[]> rows = APMInsightDBUtil.query("get.resource.bykey", params);
        return rows.isEmpty() ? -1L : StringUtils.getAsLong(rows.get(0)[0]);
    }

    public static long getInstanceIdFromMappedKey(String mappedKey) {
        return getIdFromMappedKey(mappedKey);
    }

    public static String getMappedKeyForInstanceId(long resourceId) {
        Object[] resource = APMInsightDBUtil.getResourceInfo(resourceId);
        return resource == null ? null : (String) resource[2];
    }

    /**
     * @return the type of the monitor (ResourceType name), or null when there is no such monitor
     */
    public static String getMonitorType(long resourceId) {
        Object[] resource = APMInsightDBUtil.getResourceInfo(resourceId);
        return resource == null ? null : (String) resource[1];
    }

    /**
     * @return whether the serverless monitor is managed, or null when there is no such monitor
     */
    public static Boolean isValidMonitor(long resourceId) {
        Object[] resource = APMInsightDBUtil.getResourceInfo(resourceId);
        return resource == null ? null : (Boolean) resource[3];
    }

    public static boolean isUnManaged(long resourceId) {
        Object[] resource = APMInsightDBUtil.getResourceInfo(resourceId);
        return resource != null && !((Boolean) resource[3]);
    }

    /**
     * @return whether the user suspended the application (rather than auto-scaling)
     */
    public static boolean isManuallySuspendedApp(long applicationId) {
        Object[] resource = APMInsightDBUtil.getResourceInfo(applicationId);
        return resource != null && !((Boolean) resource[3]) && !((Boolean) resource[4]);
    }

    public static List<Long> getAutoSuspendedInstanceListFromDB() {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : APMInsightDBUtil.query("get.autosuspended.instances", new Object[0])) {
            ids.add(StringUtils.getAsLong(row[0]));
        }
        return ids;
    }

    public static int getMonitorCurrentStatusFromRedis(Long resourceId) {
        Object[] resource = APMInsightDBUtil.getResourceInfo(resourceId);
        return resource == null ? AvailabilityState.NOTAVAILABLE.getNumericalForm() : StringUtils.getAsInteger(resource[5]);
    }

    /**
     * Marks the monitor available from the collection time on.
     */
    public static void updateMonitorStatusInCass(long applicationId, long resourceId, ResourceType resourceType, long collectionTime) {
        APMInsightDBUtil.update("update.resource.status", new Object[]{AvailabilityState.AVAILABLE.getNumericalForm(), resourceId});
    }

    /**
     * Reads the body of an agent's request, unzipping it when it is sent gzipped.
     */
    public static String getStreamData(HttpServletRequest request, Operation operation) throws APMException {
        try (InputStream body = "gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))
                ? new GZIPInputStream(request.getInputStream()) : request.getInputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            body.transferTo(data);
            return data.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new APMException("Unable to read the " + operation + " data of the agent", e);
        }
    }

    /**
     * Writes the data into the file, a path under the data folder; appends to it unless overwrite is set.
     */
    public static void writeDataIntoFile(String filePath, String data, boolean overwrite) throws IOException {
        File file = new File(InsightUtil.getHome(), filePath);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), data, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                overwrite ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
    }

    /**
     * Stores a thread dump (or a thread profile) an agent sent, where the thread dump views read it.
     */
    public static void storeThreadDumpFile(HttpServletRequest request, long applicationId, long instanceId, String actionId) throws APMException {
        String dump = getStreamData(request, Operation.THREAD_DUMP);
        APMInsightOperationHandler.storeThreadDump(applicationId, instanceId, actionId, dump, System.currentTimeMillis());
    }

    /**
     * @return whether the account's trace views read AppLogs
     */
    public static boolean isApplogsEnabled() {
        return Boolean.parseBoolean(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithUserId(APPLOGS_ENABLED)));
    }

    /**
     * Turns AppLogs on for the account, once one of its instances reports again.
     */
    public static void checkAndEnableApplogs() {
        if (!isApplogsEnabled()) {
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithUserId(APPLOGS_ENABLED), true);
        }
    }

    /**
     * Stores the rows in the AppLogs table of the log type.
     *
     * @return whether any row was stored
     */
    public static boolean insertDataToAppLogs(String logType, JSONArray rows) throws APMException {
        return APMInsightOperationHandler.insertRows(logType, rows, null, System.currentTimeMillis()) > 0;
    }

    /**
     * Records an event of a monitor in the events log (s247oneindex).
     */
    public static void markEvent(long instanceId, long applicationId, APMInsightUtil.APMEvent event) {
        InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        JSONObject row = new JSONObject();
        row.put("monitorid", applicationId);
        row.put("eventtype", event.getDisplayName());
        row.put("nodename", iInfo == null ? String.valueOf(instanceId) : iInfo.getInstanceName());
        row.put("sourcename", iInfo == null ? String.valueOf(instanceId) : iInfo.getInstanceName() + "-" + iInfo.getApplicationName());
        row.put("message", event.getDisplayName() + " : " + (iInfo == null ? instanceId : iInfo.getInstanceName()));
        JSONArray rows = new JSONArray();
        rows.add(row);
        try {
            insertDataToAppLogs("s247oneindex", rows);
        } catch (APMException e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to record the event " + event, e);
        }
    }

    /**
     * Writes an entry of the audit log.
     */
    public static void auditData(String resourceId, String resourceName, String type, String messageKey, String details) {
        AUDIT_LOGGER.log(Level.INFO, "{0} | {1} ({2}) | {3} | {4}", new Object[]{type, resourceName, resourceId, messageKey, details});
    }

    public static void addAutoMonitorGroupsTags(List<String> groupNames, JSONObject tags, long applicationId) {
        for (String groupName : groupNames) {
            APMInsightDBUtil.update("add.resource.tag", new Object[]{applicationId, "group", EscapeUtil.escSplCharsAsSQL(groupName), ""});
        }
        for (Object tag : tags.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) tag;
            APMInsightDBUtil.update("add.resource.tag", new Object[]{applicationId, "tag", EscapeUtil.escSplCharsAsSQL(String.valueOf(entry.getKey())), EscapeUtil.escSplCharsAsSQL(String.valueOf(entry.getValue()))});
        }
    }

    /**
     * @return the monitor groups of the application, as a CSV list
     */
    public static String getMonitorGroupNamesForAppId(long applicationId) {
        List<String> names = new ArrayList<>();
        for (Object[] row : APMInsightDBUtil.query("get.resource.tags", new Object[]{applicationId, "group"})) {
            names.add((String) row[0]);
        }
        return String.join(",", names);
    }

    /**
     * @return the tags of the application, as the JSON object agents send them in
     */
    public static String getAssociatedTagNames(long applicationId) {
        JSONObject tags = new JSONObject();
        for (Object[] row : APMInsightDBUtil.query("get.resource.tags", new Object[]{applicationId, "tag"})) {
            tags.put(row[0], row[1]);
        }
        return tags.toJSONString();
    }

    public static long getHostIdByName(String hostName) {
        List<Object[]> rows = APMInsightDBUtil.query("get.host.byname", new Object[]{EscapeUtil.escSplCharsAsSQL(hostName)});
        return rows.isEmpty() ? -1L : StringUtils.getAsLong(rows.get(0)[0]);
    }

    /**
     * @return the name of the server a container runs on (the fully qualified name its host reported when it was
     * mapped), or the container's host name when its server is not known
     */
    public static String getServerNameForDocker(String hostName) {
        Object fqdn = APMInsightDBUtil.queryValue("get.host.fqdn", EscapeUtil.escSplCharsAsSQL(hostName));
        return StringUtils.isEmptyString((String) fqdn) ? hostName : (String) fqdn;
    }

    public static List<Long> getActiveInstancesByHostId(long hostId) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : APMInsightDBUtil.query("get.active.instances.byhost", new Object[]{hostId})) {
            ids.add(StringUtils.getAsLong(row[0]));
        }
        return ids;
    }

    /**
     * Maps the instance to the server monitor of its host.
     */
    public static void mapServerMonitor(long applicationId, long instanceId, String cloudId, boolean isDocker, String uuid, String fqdn) {
        InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        if (iInfo != null) {
            long serverId = getHostIdByName(iInfo.getHost());
            if (serverId == -1L) {
                APMInsightDBUtil.update("add.host", new Object[]{EscapeUtil.escSplCharsAsSQL(iInfo.getHost()), EscapeUtil.escSplCharsAsSQL(uuid),
                        EscapeUtil.escSplCharsAsSQL(fqdn), EscapeUtil.escSplCharsAsSQL(cloudId), isDocker});
                serverId = getHostIdByName(iInfo.getHost());
            }
            APMInsightDBUtil.update("update.instance.server", new Object[]{serverId, instanceId});
        }
    }

    public static void removeServerMapping(long instanceId) {
        APMInsightDBUtil.update("update.instance.server", new Object[]{-1L, instanceId});
    }

    public static void checkandUpdateEnv(long instanceId, String hostType) {
        APMInsightDBUtil.update("update.instance.hosttype", new Object[]{EscapeUtil.escSplCharsAsSQL(hostType == null ? "" : hostType), instanceId});
    }

    /**
     * @return whether instances of the application can be taken over by new ones: those that run in containers or
     * clouds, which report the type of their host
     */
    public static boolean isAutoScaleSupported(long applicationId, String hostType) {
        return !StringUtils.isEmptyString(hostType);
    }

    public static JSONObject getInstanceConfig(long instanceId) {
        return APMInsightDBUtil.getConfig("get.instance.config", instanceId);
    }

    public static void updateInstanceConfig(long instanceId, JSONObject config) {
        APMInsightDBUtil.updateConfig("get.instance.config", "update.instance.config", instanceId, config);
    }

    public static void updateAppConfig(long applicationId, JSONObject config) {
        APMInsightDBUtil.updateConfig("get.application.config", "update.application.config", applicationId, config);
    }

    /**
     * @return the RUM snippet mapped to the application, which agents inject into its pages, or null
     */
    public static String getMappedRumScript(long applicationId) {
        JSONObject config = APMInsightDBUtil.getConfig("get.application.config", applicationId);
        return config == null ? null : (String) config.get("rumScript");
    }

    public static String getNewAgentDownloadUrl(long instanceId, String agentType) {
        return InsightUtil.getAgentDownloadUrl() + agentType.toLowerCase() + "/apminsight-agent.zip";
    }

    public static String getAgentCheckSumUrl(String agentType) {
        return InsightUtil.getAgentDownloadUrl() + agentType.toLowerCase() + "/apminsight-agent.zip.sha256";
    }

    public static String unescapeHTMLContent(String content) {
        return content.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Encrypts a value that is stored for a monitor, with the key of the data folder.
     */
    public static String getEncryptedValue(long resourceId, String value) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] ivAndData = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, ivAndData, 0, iv.length);
            System.arraycopy(encrypted, 0, ivAndData, iv.length, encrypted.length);
            return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(ivAndData);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Unable to encrypt a value of " + resourceId, e);
        }
    }

    /**
     * @return the value decrypted; a value that was stored as it is (such as a host agents reported) is given back
     */
    public static String getDecryptedValue(Long resourceId, String value) {
        if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
            return value;
        }
        try {
            byte[] ivAndData = Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, ivAndData, 0, 12));
            return new String(cipher.doFinal(ivAndData, 12, ivAndData.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Unable to decrypt a value of " + resourceId, e);
        }
    }

    private static synchronized SecretKeySpec getSecretKey() throws IOException {
        File keyFile = new File(InsightUtil.getHome(), "secret.key");
        if (!keyFile.exists()) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            keyFile.getParentFile().mkdirs();
            Files.write(keyFile.toPath(), key);
        }
        return new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
    }

    /**
     * Renders an HTML page as a PDF file in the "reports" folder of the data folder. Files the page names by
     * relative paths are read from the data folder; the style sheet of the pages (style/apminsight-styles.css) is
     * put there first.
     *
     * @param fileName the name of the PDF file; null for a new, unique one
     * @return the path of the PDF file
     */
    public static String convertHtmlToPDF(String html, String fileName) throws IOException {
        File home = InsightUtil.getHome();
        try (InputStream styleSheet = InsightUtilApi.class.getResourceAsStream("/" + REPORT_STYLE_SHEET)) {
            if (styleSheet != null) {
                File target = new File(home, REPORT_STYLE_SHEET);
                target.getParentFile().mkdirs();
                Files.copy(styleSheet, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        File pdf = new File(new File(home, "reports"), fileName != null ? fileName : "report-" + UUID.randomUUID() + ".pdf");
        pdf.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(pdf)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), home.toURI().toString());
            builder.toStream(out);
            builder.run();
        }
        return pdf.getAbsolutePath();
    }
}
