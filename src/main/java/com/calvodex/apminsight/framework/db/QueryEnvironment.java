package com.calvodex.apminsight.framework.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * The database that queries run on. Configuration data (the default adapter) and raw metric data (the raw-data
 * adapter) live in the same H2 database; its schema is applied when the first connection opens.
 */
public class QueryEnvironment {

    public enum DBType {
        MYSQL, MSSQL
    }

    private final DataSource dataSource;
    private final DBType dbType;

    QueryEnvironment(String url) {
        // Any URL that does not start with jdbc:sqlserver: counts as MySQL, which includes H2
        // URLs.
        this.dbType = url.startsWith("jdbc:sqlserver:") ? DBType.MSSQL : DBType.MYSQL;
        JdbcConnectionPool pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(50);
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            // This runs before the pool is stored, so no caller gets a connection to a database
            // without its schema. A failing script aborts construction.
            statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to apply the schema to " + url, e);
        }
        this.dataSource = pool;
    }

    public DataSource getDefaultAdapter() {
        return dataSource;
    }

    public DataSource getRawDataDBAdapter() {
        return dataSource;
    }

    /**
     * @return the SQL dialect of the database: H2 runs in MySQL mode
     */
    public DBType getDBType() {
        return dbType;
    }

    /**
     * MySQL's DATE_FORMAT for the queries (the schema makes it the H2 function DATE_FORMAT): the time, in this
     * server's zone, written with a MySQL pattern of %Y, %m, %d, %H, %i and %s.
     */
    public static String dateFormat(Long epochMillis, String mysqlPattern) {
        // A NULL time stays NULL, as in SQL.
        if (epochMillis == null) {
            return null;
        }
        // Only these six tokens are mapped. For example, "%Y-%m-%d %H:%i" becomes "yyyy-MM-dd
        // HH:mm".
        String pattern = mysqlPattern.replace("%Y", "yyyy").replace("%m", "MM").replace("%d", "dd").replace("%H", "HH")
                .replace("%i", "mm").replace("%s", "ss");
        // The time is written in this server's default zone, so servers in different zones print
        // different text for the same instant.
        return DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}
