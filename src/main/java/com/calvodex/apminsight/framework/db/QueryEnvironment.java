package com.calvodex.apminsight.framework.db;

import com.calvodex.apminsight.server.util.InsightUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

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
        this.dbType = url.startsWith("jdbc:sqlserver:") ? DBType.MSSQL : DBType.MYSQL;
        JdbcConnectionPool pool = JdbcConnectionPool.create(url, "sa", "");
        pool.setMaxConnections(50);
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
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
}
