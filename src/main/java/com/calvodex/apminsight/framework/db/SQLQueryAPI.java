package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.server.util.InsightUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Runs SQL on the APM Insight database. Named queries live in queries.properties: {0}, {1}, ... in a query stand for
 * the parameters the caller passes, put in as String.valueOf of each.
 */
public class SQLQueryAPI {

    private static final Properties QUERIES = new Properties();
    private static volatile QueryEnvironment queryEnvironment;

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
     * @return the named query with its parameters put in
     */
    public static String getSQLString(String queryName, Object[] params) {
        String sql = QUERIES.getProperty(queryName);
        if (sql == null) {
            throw new IllegalArgumentException("No query named " + queryName);
        }
        for (int i = params == null ? -1 : params.length - 1; i >= 0; i--) {
            sql = sql.replace("{" + i + "}", String.valueOf(params[i]));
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

    public static List<Object[]> getAsListOfArray(String query, DataSource adapter) throws SQLException {
        return executeQuery(query, -1, 0, adapter);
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

    static List<Object[]> executeQuery(String query, int limit, int offset, DataSource adapter) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (Connection connection = adapter.getConnection(); Statement statement = connection.createStatement()) {
            if (limit > 0) {
                statement.setMaxRows(limit + offset);
            }
            try (ResultSet rs = statement.executeQuery(query)) {
                int columns = rs.getMetaData().getColumnCount();
                for (int rowIndex = 0; rs.next(); rowIndex++) {
                    if (rowIndex < offset) {
                        continue;
                    }
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
