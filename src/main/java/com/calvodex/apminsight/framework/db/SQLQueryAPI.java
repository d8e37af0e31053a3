package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.server.util.InsightUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Runs SQL on the APM Insight database. Named queries live in queries.properties: {0}, {1}, ... in a query stand for
 * the parameters the caller passes, put in as String.valueOf of each.
 */
public class SQLQueryAPI {

    private static final Properties QUERIES = new Properties();
    private static volatile QueryEnvironment queryEnvironment;
    private static final String MATCH_ALL = "#VALUE_AS_VARIABLENAME#";
    private static final Pattern MATCH_ALL_IN = Pattern.compile("([\\w.]+)(\\s+NOT)?\\s+IN\\s*\\(\\s*#VALUE_AS_VARIABLENAME#\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MATCH_ALL_EQUALS = Pattern.compile("([\\w.]+)\\s*=\\s*#VALUE_AS_VARIABLENAME#");

    static {
        try (InputStream in = SQLQueryAPI.class.getResourceAsStream("/queries.properties")) {
            QUERIES.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the named queries", e);
        }
    }

    public static QueryEnvironment getQueryEnvironment() {
        if (queryEnvironment == null) {
            synchronized (SQLQueryAPI.class) {
                if (queryEnvironment == null) {
                    queryEnvironment = new QueryEnvironment(InsightUtil.getDBUrl());
                }
            }
        }
        return queryEnvironment;
    }

    /**
     * @return the named query with its parameters put in. A query name that is not known but is itself a query
     * (it has a blank, unlike a name) is taken as the query. A value that is the marker #VALUE_AS_VARIABLENAME#
     * stands for "any": col IN (#VALUE_AS_VARIABLENAME#) and col = #VALUE_AS_VARIABLENAME# become col IN (col) and
     * col = col.
     */
    public static String getSQLString(String queryName, Object[] params) {
        String sql = queryName == null ? null : QUERIES.getProperty(queryName);
        if (sql == null) {
            if (queryName == null || !queryName.trim().contains(" ")) {
                throw new IllegalArgumentException("No query named " + queryName);
            }
            sql = queryName;
        }
        for (int i = params == null ? -1 : params.length - 1; i >= 0; i--) {
            sql = sql.replace("{" + i + "}", String.valueOf(params[i]));
        }
        if (sql.contains(MATCH_ALL)) {
            sql = MATCH_ALL_IN.matcher(sql).replaceAll("$1$2 IN ($1)");
            sql = MATCH_ALL_EQUALS.matcher(sql).replaceAll("$1 = $1");
        }
        return sql;
    }

    public static int executeUpdate(String query, DataSource adapter) throws SQLException {
        try (Connection connection = adapter.getConnection(); Statement statement = connection.createStatement()) {
            return statement.executeUpdate(query);
        }
    }

    public static int executeUpdate(String queryName, Object[] params, DataSource adapter) throws SQLException {
        return executeUpdate(getSQLString(queryName, params), adapter);
    }

    /**
     * @return the first column of the first row, or null when there is no row
     */
    public static Object getFirstValue(String query, DataSource adapter) throws SQLException {
        Object[] row = getFirstResultAsArray(query, adapter);
        return row == null ? null : row[0];
    }

    /**
     * @return the first row, or null when there is none
     */
    public static Object[] getFirstResultAsArray(String query, DataSource adapter) throws SQLException {
        List<Object[]> rows = executeQuery(query, 1, 0, adapter);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static ArrayList<Object[]> getAsListOfArray(String query, DataSource adapter) throws SQLException {
        return executeQuery(query, -1, 0, adapter);
    }

    /**
     * @param columnCount the columns read, from the first; -1 for all of them
     * @param fillable    whether each row gets an empty element at its end, for a value the caller fills in
     */
    public static List<Object[]> getAsListOfFillableArray(String query, int columnCount, boolean fillable, DataSource adapter) throws SQLException {
        return (List<Object[]>) executeQueryWithLimit(query, -1, new DefaultRSHandlers.ListOfFillableArrayHandler(columnCount, fillable), null, adapter);
    }

    /**
     * @param keyColumn the column (from 1) whose value is the key of a row; numbers are given as Long
     * @param fullRow   whether the value of a key is the whole row, or the row without its key column
     * @return the rows by the value of their key column, in the order of the rows
     */
    public static Map<Long, Object> getAsMapForColumnKey(String query, int keyColumn, boolean fullRow, DataSource adapter) throws SQLException {
        Map<Long, Object> rows = new LinkedHashMap<>();
        for (Object[] row : executeQuery(query, -1, 0, adapter)) {
            Object key = row[keyColumn - 1];
            if (key == null) {
                continue;
            }
            Object[] value = row;
            if (!fullRow) {
                value = new Object[row.length - 1];
                System.arraycopy(row, 0, value, 0, keyColumn - 1);
                System.arraycopy(row, keyColumn, value, keyColumn - 1, row.length - keyColumn);
            }
            rows.put(key instanceof Number ? ((Number) key).longValue() : Long.valueOf(key.toString().trim()), value);
        }
        return rows;
    }

    /**
     * @param column    the column (from 1) whose values are listed
     * @param separator what separates the values
     * @param quoted    whether each value is put in single quotes, for an SQL IN list of strings
     * @return the values of the column in all the rows, or an empty string when there is no row
     */
    public static String getAsCSV(String query, int column, char separator, boolean quoted, DataSource adapter) throws SQLException {
        StringBuilder csv = new StringBuilder();
        for (Object[] row : executeQuery(query, -1, 0, adapter)) {
            if (csv.length() > 0) {
                csv.append(separator);
            }
            String value = String.valueOf(row[column - 1]);
            csv.append(quoted ? "'" + value.replace("'", "''") + "'" : value);
        }
        return csv.toString();
    }

    /**
     * Runs the query (its ? placeholders given the params, when there are any) and hands at most limit rows to the
     * handler (all of them when limit is not positive).
     *
     * @return what the handler makes of the rows
     */
    public static Object executeQueryWithLimit(String query, int limit, DefaultRSHandlers.ResultSetHandler handler, Object[] params, DataSource adapter) throws SQLException {
        return executeQueryWithLimit(query, limit, 0, handler, params, adapter);
    }

    /**
     * As {@link #executeQueryWithLimit(String, int, DefaultRSHandlers.ResultSetHandler, Object[], DataSource)}, from
     * the row at offset on (a page of rows).
     */
    public static Object executeQueryWithLimit(String query, int limit, int offset, DefaultRSHandlers.ResultSetHandler handler, Object[] params, DataSource adapter) throws SQLException {
        try (Connection connection = adapter.getConnection(); PreparedStatement statement = connection.prepareStatement(query)) {
            if (limit > 0) {
                statement.setMaxRows(limit + offset);
            }
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs, offset, limit);
            }
        }
    }

    /**
     * Puts the columns of the first row in the map, under their labels.
     */
    public static void fillFirstResultInMap(String query, Map map, DataSource adapter) throws SQLException {
        try (Connection connection = adapter.getConnection(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            if (rs.next()) {
                ResultSetMetaData metaData = rs.getMetaData();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    map.put(metaData.getColumnLabel(i), rs.getObject(i));
                }
            }
        }
    }

    static ArrayList<Object[]> executeQuery(String query, int limit, int offset, DataSource adapter) throws SQLException {
        return (ArrayList<Object[]>) executeQueryWithLimit(query, limit, offset, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, adapter);
    }
}
