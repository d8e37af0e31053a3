package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQuery;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.license.LicenseHandler;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.me.apminsight.client.api.graphs.GraphDataHelper;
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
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

    /**
     * Audit entries go to this logger at INFO, separate from the application log.
     */
    private static final Logger AUDIT_LOGGER = Logger.getLogger("apminsight.audit");
    private static final LicenseHandler LICENSE_HANDLER = new LicenseHandler();
    /**
     * Marks values made by getEncryptedValue. Values without it are taken as plain text when
     * decrypting.
     */
    private static final String ENCRYPTED_PREFIX = "enc:";
    private static final String APPLOGS_ENABLED = "APM_APPLOGS_ENABLED";
    private static final String SERVICE_CURRENT_VERSION = "1.9.0";
    private static final String APDEX_THRESHOLD = "apdex.threshold";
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
        // An empty or null key gives -1 without querying.
        if (StringUtils.isEmptyString(mappedKey)) {
            return -1L;
        }
        List<Object[]> rows = APMInsightDBUtil.query("get.resource.bykey", new Object[]{EscapeUtil.escSplCharsAsSQL(mappedKey)});
        return rows.isEmpty() ? -1L : StringUtils.getAsLong(rows.get(0)[0]);
    }

    public static long getInstanceIdFromMappedKey(String mappedKey) {
        return getIdFromMappedKey(mappedKey);
    }

    public static String getMappedKeyForInstanceId(long resourceId) {
        Object[] resource = APMInsightDBUtil.getResourceInfo(resourceId);
        // In a resource row, [0] is the id, [1] the type, [2] the mapped key, [3] the managed flag
        // and [5] the status.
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
        // An unknown monitor does not count as unmanaged.
        return resource != null && !((Boolean) resource[3]);
    }

    /**
     * @return whether the user suspended the application (rather than auto-scaling)
     */
    public static boolean isManuallySuspendedApp(long applicationId) {
        Object[] resource = APMInsightDBUtil.getResourceInfo(applicationId);
        // The application is unmanaged and its fifth column ([4]) is false. An unknown monitor
        // gives false.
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
        // An unknown monitor reads as not available.
        return resource == null ? AvailabilityState.NOTAVAILABLE.getNumericalForm() : StringUtils.getAsInteger(resource[5]);
    }

    /**
     * Marks the monitor available from the collection time on.
     */
    public static void updateMonitorStatusInCass(long applicationId, long resourceId, ResourceType resourceType, long collectionTime) {
        // The status written is always AVAILABLE.
        APMInsightDBUtil.update("update.resource.status", new Object[]{AvailabilityState.AVAILABLE.getNumericalForm(), resourceId});
    }

    /**
     * Reads the body of an agent's request, unzipping it when it is sent gzipped.
     */
    public static String getStreamData(HttpServletRequest request, Operation operation) throws APMException {
        // The header is matched in any case. Any other encoding is read as it is. The stream is
        // closed either way.
        try (InputStream body = "gzip".equalsIgnoreCase(request.getHeader("Content-Encoding"))
                ? new GZIPInputStream(request.getInputStream()) : request.getInputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            body.transferTo(data);
            // The body is decoded as UTF-8, whatever charset the request names.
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
        // Missing parent folders are created.
        file.getParentFile().mkdirs();
        // CREATE goes with either option, so a missing file is made whether or not overwrite is
        // set.
        Files.writeString(file.toPath(), data, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                overwrite ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
    }

    /**
     * Stores a thread dump (or a thread profile) an agent sent, where the thread dump views read it.
     */
    public static void storeThreadDumpFile(HttpServletRequest request, long applicationId, long instanceId, String actionId) throws APMException {
        String dump = getStreamData(request, Operation.THREAD_DUMP);
        // The stored time is when the server received the dump.
        APMInsightOperationHandler.storeThreadDump(applicationId, instanceId, actionId, dump, System.currentTimeMillis());
    }

    /**
     * @return whether the account's trace views read AppLogs
     */
    public static boolean isApplogsEnabled() {
        // A missing key gives false.
        return Boolean.parseBoolean(APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithUserId(APPLOGS_ENABLED)));
    }

    /**
     * Turns AppLogs on for the account, once one of its instances reports again.
     */
    public static void checkAndEnableApplogs() {
        if (!isApplogsEnabled()) {
            // This is stored as the string "true", with no expiry.
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithUserId(APPLOGS_ENABLED), true);
        }
    }

    /**
     * Stores the rows in the AppLogs table of the log type.
     *
     * @return whether any row was stored
     */
    public static boolean insertDataToAppLogs(String logType, JSONArray rows) throws APMException {
        // The count must be greater than 0; an empty array gives false.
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
        // Without instance info, the instance id stands in for the names.
        row.put("nodename", iInfo == null ? String.valueOf(instanceId) : iInfo.getInstanceName());
        row.put("sourcename", iInfo == null ? String.valueOf(instanceId) : iInfo.getInstanceName() + "-" + iInfo.getApplicationName());
        row.put("message", event.getDisplayName() + " : " + (iInfo == null ? instanceId : iInfo.getInstanceName()));
        JSONArray rows = new JSONArray();
        rows.add(row);
        try {
            insertDataToAppLogs("s247oneindex", rows);
        } catch (APMException e) {
            // A failure is only logged, and the event is not recorded.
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
            // Each group is attached to the application and also added to the list of known tags,
            // with an empty value.
            APMInsightDBUtil.update("add.resource.tag", new Object[]{applicationId, "group", EscapeUtil.escSplCharsAsSQL(groupName), ""});
            APMInsightDBUtil.update("add.tag", new Object[]{"group", EscapeUtil.escSplCharsAsSQL(groupName), ""});
        }
        for (Object tag : tags.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) tag;
            APMInsightDBUtil.update("add.resource.tag", new Object[]{applicationId, "tag", EscapeUtil.escSplCharsAsSQL(String.valueOf(entry.getKey())), EscapeUtil.escSplCharsAsSQL(String.valueOf(entry.getValue()))});
            APMInsightDBUtil.update("add.tag", new Object[]{"tag", EscapeUtil.escSplCharsAsSQL(String.valueOf(entry.getKey())), EscapeUtil.escSplCharsAsSQL(String.valueOf(entry.getValue()))});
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
        // No groups give an empty string.
        return String.join(",", names);
    }

    /**
     * @return the tags of the application, as the JSON object agents send them in
     */
    public static String getAssociatedTagNames(long applicationId) {
        JSONObject tags = new JSONObject();
        for (Object[] row : APMInsightDBUtil.query("get.resource.tags", new Object[]{applicationId, "tag"})) {
            // When two rows share a tag name, the later value wins.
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
        // A null or empty fully qualified name falls back to the host name.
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
     *
     * @return the id of the server monitor, or null when there is no such instance
     */
    public static String mapServerMonitor(long applicationId, long instanceId, String cloudId, boolean isDocker, String uuid, String fqdn) {
        InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
        if (iInfo != null) {
            long serverId = getHostIdByName(iInfo.getHost());
            // The host is created when missing, then its id is read back by name.
            if (serverId == -1L) {
                APMInsightDBUtil.update("add.host", new Object[]{EscapeUtil.escSplCharsAsSQL(iInfo.getHost()), EscapeUtil.escSplCharsAsSQL(Objects.toString(uuid, "")),
                        EscapeUtil.escSplCharsAsSQL(Objects.toString(fqdn, "")), EscapeUtil.escSplCharsAsSQL(Objects.toString(cloudId, "")), isDocker});
                serverId = getHostIdByName(iInfo.getHost());
            }
            APMInsightDBUtil.update("update.instance.server", new Object[]{serverId, instanceId});
            return String.valueOf(serverId);
        }
        return null;
    }

    public static void removeServerMapping(long instanceId) {
        // A server id of -1 marks the instance as mapped to no server.
        APMInsightDBUtil.update("update.instance.server", new Object[]{-1L, instanceId});
    }

    public static void checkandUpdateEnv(long instanceId, String hostType) {
        // A null host type is stored as an empty string.
        APMInsightDBUtil.update("update.instance.hosttype", new Object[]{EscapeUtil.escSplCharsAsSQL(hostType == null ? "" : hostType), instanceId});
    }

    /**
     * @return whether instances of the application can be taken over by new ones: those that run in containers or
     * clouds, which report the type of their host
     */
    public static boolean isAutoScaleSupported(long applicationId, String hostType) {
        // Only the host type decides: null or empty means no.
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
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;", not "<": one level is decoded.
        return content.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /**
     * Encrypts a value that is stored for a monitor, with the key of the data folder.
     */
    public static String getEncryptedValue(long resourceId, String value) {
        try {
            // A fresh random 12-byte IV is made on every call, so the same value encrypts to
            // different text each time.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is IV then ciphertext with its 16-byte tag. A 5-byte value gives 12 + 5 +
            // 16 = 33 bytes, which is 44 Base64 characters after "enc:".
            byte[] ivAndData = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, ivAndData, 0, iv.length);
            System.arraycopy(encrypted, 0, ivAndData, iv.length, encrypted.length);
            return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(ivAndData);
        } catch (GeneralSecurityException | IOException e) {
            // The resource id appears only in the message; it plays no part in the encryption.
            throw new IllegalStateException("Unable to encrypt a value of " + resourceId, e);
        }
    }

    /**
     * @return the value decrypted; a value that was stored as it is (such as a host agents reported) is given back
     */
    public static String getDecryptedValue(Long resourceId, String value) {
        // Null, or a value without the prefix, is returned unchanged.
        if (value == null || !value.startsWith(ENCRYPTED_PREFIX)) {
            return value;
        }
        try {
            byte[] ivAndData = Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV. A changed value or a different key fails the GCM tag
            // check and ends in the IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, ivAndData, 0, 12));
            return new String(cipher.doFinal(ivAndData, 12, ivAndData.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Unable to decrypt a value of " + resourceId, e);
        }
    }

    /**
     * The lock keeps two first callers from each writing a different key.
     */
    private static synchronized SecretKeySpec getSecretKey() throws IOException {
        File keyFile = new File(InsightUtil.getHome(), "secret.key");
        if (!keyFile.exists()) {
            // A 16-byte key is AES-128. It is made on first use; if the file is lost, values
            // encrypted earlier cannot be decrypted.
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            keyFile.getParentFile().mkdirs();
            Files.write(keyFile.toPath(), key);
        }
        return new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
    }

    /**
     * Runs a query of the AppLogs query language on the log type (see ApplogsQuery).
     *
     * @param order ASC or DESC: the order of the record time, when the query does not sort
     * @return the records, or the groups, the query gives
     */
    public static JSONArray queryDataFromAppLogs(String logType, Long[] timePair, String order, String query) throws APMException {
        return ApplogsQuery.parse(logType, query).execute(timePair, order, null);
    }

    /**
     * @param range "a-b": the a-th to b-th record or group (1-based, inclusive)
     */
    public static JSONArray queryDataFromAppLogs(String logType, Long[] timePair, String order, String range, String query) throws APMException {
        return ApplogsQuery.parse(logType, query).execute(timePair, order, range);
    }

    /**
     * @return {"matched_count": records the query matches, "values": the records or groups in the range}
     */
    public static JSONObject queryDataFromAppLogsWithMatchedCount(String logType, Long[] timePair, String order, String range, String query) throws APMException {
        ApplogsQuery applogsQuery = ApplogsQuery.parse(logType, query);
        JSONObject result = new JSONObject();
        // The count covers the whole time pair, not only the requested range. It is a separate
        // query from the values.
        result.put("matched_count", applogsQuery.count(timePair));
        result.put("values", applogsQuery.execute(timePair, order, range));
        return result;
    }

    // The client side: applications and instances as the UI and the API show them.

    /**
     * @return the ids of the monitors of the types (ResourceType names), in the order they were created
     */
    public static List<Long> getResourceIdsAsListForTypes(String[] resourceTypes) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : APMInsightDBUtil.query("get.resources.bytypes", StringUtils.getAsCSV(resourceTypes, true))) {
            ids.add(StringUtils.getAsLong(row[0]));
        }
        return ids;
    }

    public static List<Long> getServerlessApplicationIds() {
        return getResourceIdsAsListForTypes(new String[]{ResourceType.SERVERLESS.getName()});
    }

    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds) {
        return APMInsightDBUtil.getAllApplicationInfo(applicationIds);
    }

    /**
     * @return the settings of the application (rumInjectionAllowed, rumScript ...), or null when it has none
     */
    public static ApplicationConfig getAppConfig(long applicationId) {
        JSONObject config = APMInsightDBUtil.getConfig("get.application.config", applicationId);
        return config == null ? null : new ApplicationConfig(config);
    }

    /**
     * @return the settings of each application that has any
     */
    public static Map<Long, ApplicationConfig> getAppConfigs(List<Long> applicationIds) {
        Map<Long, ApplicationConfig> configs = new HashMap<>();
        // An empty id list skips the query.
        if (!applicationIds.isEmpty()) {
            for (Object[] row : APMInsightDBUtil.query("get.application.configs", StringUtils.getAsCSV(applicationIds, false))) {
                configs.put(StringUtils.getAsLong(row[0]), new ApplicationConfig(APMInsightDBUtil.parseJSON(row[1])));
            }
        }
        return configs;
    }

    /**
     * @param withScript         whether the RUM script is given (rum_script)
     * @param withInjectionState whether it is given whether agents may inject it (rum_injection_allowed)
     * @return the RUM application mapped to the application (its script), or null when none is mapped
     */
    public static JSONObject getMappedRUMApplication(long applicationId, boolean withScript, boolean withInjectionState) {
        ApplicationConfig config = getAppConfig(applicationId);
        Object rumScript = config == null ? null : config.getAsJSON().get("rumScript");
        if (rumScript == null) {
            return null;
        }
        JSONObject rumInfo = new JSONObject();
        if (withScript) {
            rumInfo.put("rum_script", rumScript);
        }
        if (withInjectionState) {
            // An injection setting that is not set counts as allowed.
            rumInfo.put("rum_injection_allowed", config.isRumInjectionEnabled() == null || config.isRumInjectionEnabled());
        }
        return rumInfo;
    }

    /**
     * @return whether any instance of the application runs in a cloud
     */
    public static boolean isCloudApp(long applicationId) {
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        return appInfo != null && appInfo.isCloudApp();
    }

    public static Map<Long, Boolean> isCloudApps(Map<Long, ApplicationInfo> applications) {
        Map<Long, Boolean> cloudApps = new HashMap<>();
        for (ApplicationInfo appInfo : applications.values()) {
            cloudApps.put(appInfo.getApplicationId(), appInfo.isCloudApp());
        }
        return cloudApps;
    }

    /**
     * @return the number of managed and of suspended instances of each application: [managed, unmanaged]
     */
    public static Map<Long, Integer[]> getInstanceCountByState(List<ApplicationInfo> applications) {
        List<Long> applicationIds = new ArrayList<>();
        for (ApplicationInfo appInfo : applications) {
            applicationIds.add(appInfo.getApplicationId());
        }
        return getInstanceCountByStateFromAppIds(applicationIds);
    }

    public static Map<Long, Integer[]> getInstanceCountByStateFromAppIds(List<Long> applicationIds) {
        Map<Long, Integer[]> counts = new HashMap<>();
        for (Long applicationId : applicationIds) {
            // Every id starts at [0, 0], so applications with no instances still appear.
            counts.put(applicationId, new Integer[]{0, 0});
        }
        if (!applicationIds.isEmpty()) {
            for (Object[] row : APMInsightDBUtil.query("get.instance.count.bystate", StringUtils.getAsCSV(applicationIds, false))) {
                // Row[1] TRUE fills the managed slot 0; anything else fills the unmanaged slot 1.
                counts.get(StringUtils.getAsLong(row[0]))[Boolean.TRUE.equals(row[1]) ? 0 : 1] = StringUtils.getAsInteger(row[2]);
            }
        }
        return counts;
    }

    /**
     * @return the status of each monitor: 5 (AvailabilityState.SUSPENDED) when it is suspended, else its status
     * (1 available, 0 not, 7 under maintenance)
     */
    public static HashMap<Long, Long> getMonitorStatus(List<Long> resourceIds) {
        HashMap<Long, Long> statuses = new HashMap<>();
        for (Object[] resource : APMInsightDBUtil.getResourcesInfo(resourceIds).values()) {
            // Managed monitors keep their stored status; unmanaged ones show SUSPENDED.
            statuses.put(StringUtils.getAsLong(resource[0]), Boolean.TRUE.equals(resource[3]) ? StringUtils.getAsLong(resource[5])
                    : AvailabilityState.SUSPENDED.getNumericalForm());
        }
        return statuses;
    }

    /**
     * Fills in the monitors of the types that the user sees (all of them: one local account), with the status
     * (getMonitorStatus), tags and whether instance names show their port of each.
     */
    public static void getUserSpecificApplicationsProperties(String[] resourceTypes, List<Long> resourceIds, Map<Long, Integer> statusById,
                                                             Map<Long, List<String>> tagsById, Map<Long, Boolean> showInstancePortNumberById) {
        // The ids are appended to the caller's list. Ids already in it are looked up too.
        resourceIds.addAll(getResourceIdsAsListForTypes(resourceTypes));
        getMonitorStatus(resourceIds).forEach((id, status) -> statusById.put(id, status.intValue()));
        tagsById.putAll(APMInsightDBUtil.getResourceTags(resourceIds.toArray(new Long[0]), "tag"));
        showInstancePortNumberById.putAll(APMInsightDBUtil.getShowInstancePortNumberForResIds(resourceIds));
    }

    /**
     * @return whether views read data older than a day as archived (hourly, or daily when older than a week) data
     * (the setting apminsight.data.archiving)
     */
    public static boolean isDataArchivingEnabled() {
        return InsightUtil.isDataArchivingEnabled();
    }

    public static boolean isAPMInsightDataArchived() {
        return isDataArchivingEnabled();
    }

    /**
     * @return the instances that run in containers (cloud type DOCKER, or mapped to a container host)
     */
    public static List<Long> getAllDockerInstances() {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : APMInsightDBUtil.query("get.docker.instances", new Object[0])) {
            ids.add(StringUtils.getAsLong(row[0]));
        }
        return ids;
    }

    /**
     * @return the host (server monitor) each of the instances that run in containers is mapped to, by instance id
     */
    public static Map<Long, String> getHostNameForDockerInstances(List<Long> instanceIds) {
        Map<Long, String> hostNames = new HashMap<>();
        if (!instanceIds.isEmpty()) {
            for (Object[] row : APMInsightDBUtil.query("get.docker.hostnames", StringUtils.getAsCSV(instanceIds, false))) {
                hostNames.put(StringUtils.getAsLong(row[0]), getServerNameForDocker((String) row[1]));
            }
        }
        return hostNames;
    }

    /**
     * @return the server monitors (hosts) the instances of the application are mapped to
     */
    public static List<Long> getServerIdsForIns(long applicationId) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : APMInsightDBUtil.query("get.serverids.forapp", applicationId)) {
            ids.add(StringUtils.getAsLong(row[0]));
        }
        return ids;
    }

    /**
     * @return the server monitors (hosts) of the application's instances that run in the cloud or virtual machine
     * type (cloud or host type the agents reported, e.g. Azure, VMWAREVM)
     */
    public static List<Long> getAzureIdsForIns(long applicationId, String cloudType) {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : APMInsightDBUtil.query("get.serverids.forapp.bycloud", applicationId, EscapeUtil.escSplCharsAsSQL(cloudType))) {
            ids.add(StringUtils.getAsLong(row[0]));
        }
        return ids;
    }

    /**
     * @return the details of the server monitor (hostname, uuid, fqdn, cloudid, docker), or null when there is none
     */
    public static Properties getServerDetailsForServerId(Long serverId) {
        // An unknown server gives null.
        return getServerDetailsForServerIds(Collections.singletonList(serverId), null, null, null).get(serverId);
    }

    /**
     * @param timeWindow the time window (a TimeWindow) of the view that asks; hosts keep no data over time here, so
     *                   their details are the same for any window
     * @return the details of each server monitor (as getServerDetailsForServerId), by id
     */
    public static Map<Long, Properties> getServerDetailsForServerIds(List<Long> serverIds, Object timeWindow, String startDate, String endDate) {
        Map<Long, Properties> details = new HashMap<>();
        if (!serverIds.isEmpty()) {
            for (Object[] row : APMInsightDBUtil.query("get.servers.details", StringUtils.getAsCSV(serverIds, false))) {
                Properties server = new Properties();
                // A null column is stored as the string "null".
                server.setProperty("hostname", String.valueOf(row[1]));
                server.setProperty("uuid", String.valueOf(row[2]));
                server.setProperty("fqdn", String.valueOf(row[3]));
                server.setProperty("cloudid", String.valueOf(row[4]));
                server.setProperty("docker", String.valueOf(row[5]));
                details.put(StringUtils.getAsLong(row[0]), server);
            }
        }
        return details;
    }

    /**
     * @return the details of each server monitor (as getServerDetailsForServerId, with its type), by id
     */
    public static Map<Long, Properties> getAzureDetailsForAzureIds(List<Long> serverIds, String type) {
        Map<Long, Properties> details = getServerDetailsForServerIds(serverIds, null, null, null);
        // The detail objects are changed in place, each given the same type.
        details.values().forEach(server -> server.setProperty("type", type));
        return details;
    }

    /**
     * @return the monitors that OpenTelemetry services are known as, by service name: the applications of the user
     * (one local account), a service being the application of its name
     */
    public static Map<String, String> getExistingSerivceWithMonitor(Long userId) {
        Map<String, String> monitors = new HashMap<>();
        for (Object[] row : APMInsightDBUtil.query("get.resources.bytypes", StringUtils.getAsCSV(new String[]{ResourceType.APPLICATION.getName()}, true))) {
            // Service name maps to application id. When names repeat, the later row wins.
            monitors.put((String) row[1], String.valueOf(row[0]));
        }
        return monitors;
    }

    /**
     * @return the apdex threshold (ms) of the monitor's agent configuration (apdex.threshold, in seconds), or -1
     * when it sets none
     */
    public static Long getThresholdForOtel(Long monitorId) {
        AgentConfigInfo config = monitorId == null ? null : APMInsightDBUtil.getAgentConfig(monitorId);
        Object threshold = config == null ? null : config.getConfigAsMapForAgent().get(APDEX_THRESHOLD);
        // Seconds become milliseconds: 0.5 gives 500, and 0.0004 rounds to 0.
        return threshold == null ? -1L : Math.round(StringUtils.getAsDouble(threshold) * 1000);
    }

    /**
     * @return the newest version of the data exporter service that PHP and Python agents send their data through
     */
    public static String getServiceCurrentVersion() {
        return SERVICE_CURRENT_VERSION;
    }

    /**
     * @return the monitor group with the most applications, or -1 when there is no group
     */
    public static Long getMonitorGrpIdForFlowMapBasedOnMaxCount() {
        Object groupId = APMInsightDBUtil.queryValue("get.group.withmostapps", new Object[0]);
        return groupId == null ? -1L : StringUtils.getAsLong(groupId);
    }

    /**
     * @return the applications in the monitor group, with the tag, whose names start with the prefix and that are
     * the monitor; a filter that is null is not applied
     */
    public static List<Long> getFilteredAppIdForFlowMap(Long groupId, Long tagId, String monitorPrefix, Long monitorId) {
        List<Long> ids = getResourceIdsAsListForTypes(new String[]{ResourceType.APPLICATION.getName()});
        if (groupId != null) {
            // Each filter only narrows the list; the creation order is kept.
            ids.retainAll(APMInsightDBUtil.getResourceIdsForTags("group", Collections.singletonList(groupId)));
        }
        if (tagId != null) {
            ids.retainAll(APMInsightDBUtil.getResourceIdsForTags("tag", Collections.singletonList(tagId)));
        }
        if (monitorPrefix != null) {
            List<Long> matched = new ArrayList<>();
            // "_" and "%" are escaped so the prefix matches literally in the LIKE pattern, not as
            // wildcards.
            for (Object[] row : APMInsightDBUtil.query("get.applications.bynameprefix", EscapeUtil.escSplCharsAsSQL(monitorPrefix.replace("_", "\\_").replace("%", "\\%")))) {
                matched.add(StringUtils.getAsLong(row[0]));
            }
            ids.retainAll(matched);
        }
        if (monitorId != null) {
            ids.retainAll(Collections.singletonList(monitorId));
        }
        return ids;
    }

    /**
     * Puts a file that the program ships (the style sheet of the pages, the report logo) at the same relative path
     * in the data folder, where reports read it from.
     *
     * @return the file in the data folder
     */
    public static File putShippedFileInHome(String path) throws IOException {
        File target = new File(InsightUtil.getHome(), path);
        try (InputStream shipped = InsightUtilApi.class.getResourceAsStream("/" + path)) {
            // A file that does not ship leaves the target untouched, and the File is still
            // returned.
            if (shipped != null) {
                target.getParentFile().mkdirs();
                // The shipped copy replaces the one in the data folder on every call.
                Files.copy(shipped, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target;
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
        // The style sheet is copied before rendering so the page's relative link to it resolves in
        // the data folder.
        putShippedFileInHome(REPORT_STYLE_SHEET);
        File pdf = new File(new File(home, "reports"), fileName != null ? fileName : "report-" + UUID.randomUUID() + ".pdf");
        pdf.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(pdf)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            // The base URI is the data folder. For an existing folder, File.toURI ends with "/",
            // so relative paths resolve inside it.
            builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), home.toURI().toString());
            builder.toStream(out);
            builder.run();
        }
        return pdf.getAbsolutePath();
    }

    /**
     * The value expressions of the application-level attributes, over the instance data of the application.
     */
    private static final Map<String, String> APPLICATION_ATTRIBUTES = Map.of(
            "APDEX", "ROUND((SUM(satisfied) + SUM(tolerating) / 2.0) / NULLIF(SUM(satisfied) + SUM(tolerating) + SUM(frustrated), 0), 3)",
            "RESPONSETIME", "ROUND(SUM(responsetime) * 1.0 / NULLIF(SUM(totalreqcount), 0), 2)",
            "THROUGHPUT", "ROUND(SUM(totalreqcount) * 1.0 / {0}, 2)",
            "ERRORCOUNT", "SUM(errorcount)",
            "ERRORPERCENT", "ROUND(SUM(errorcount) * 100.0 / NULLIF(SUM(totalreqcount), 0), 2)",
            "WARNINGCOUNT", "SUM(warningcount)",
            "FATALCOUNT", "SUM(fatalcount)",
            "BYTESIN", "SUM(httpbytesin)",
            "BYTESOUT", "SUM(httpbytesout)");

    /**
     * @return the time series of the application-level attribute (APDEX, RESPONSETIME, THROUGHPUT, ERRORCOUNT,
     * ERRORPERCENT, ...), summed over all the instances of the application, as the graphs of large applications read it
     */
    public static Map<String, Double> getDataMapFromCasResult(RequestInfo requestInfo, String attribute) throws SQLException {
        // The list holds one series, for the one attribute asked for.
        return getDataMapListFromCasResult(requestInfo, new String[]{attribute}).get(0);
    }

    /**
     * @return the time series of each of the application-level attributes, in their order
     */
    public static List<Map<String, Double>> getDataMapListFromCasResult(RequestInfo requestInfo, String[] attributes) throws SQLException {
        List<String> values = new ArrayList<>();
        for (String attribute : attributes) {
            // Names match in any case. APDEX for 80 satisfied, 10 tolerating and 10 frustrated is
            // (80 + 10 / 2.0) / 100 = 0.85. NULLIF turns a bucket with no requests into NULL, not
            // a division by zero.
            values.add(APPLICATION_ATTRIBUTES.get(attribute.toUpperCase(Locale.ENGLISH)));
        }
        Long[] time = requestInfo.getTimePair();
        String query = SQLQueryAPI.getSQLString("get.application.attributes.graphdata", new Object[]{requestInfo.getRenderInterval(),
                String.join(", ", values), requestInfo.getApplicationId(), time[0], time[1]});
        List<Object[]> rows = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        List<Map<String, Double>> series = new ArrayList<>();
        for (int i = 0; i < attributes.length; i++) {
            // Column 0 is the time, and column i + 1 holds the i-th attribute.
            series.add(GraphDataHelper.constrMap(rows, true, 0, i + 1));
        }
        return series;
    }

    /**
     * Writes an entry of the audit log about the resource of the request.
     */
    public static void auditData(RequestInfo requestInfo, String message, String messageKey) {
        // The application id goes into the details of the entry.
        auditData(String.valueOf(requestInfo.getResourceId()), message, requestInfo.getResourceType().name(), messageKey,
                "application_id=" + requestInfo.getApplicationId());
    }
}
