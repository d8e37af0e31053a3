package com.calvodex.apminsight.framework.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Handlers that turn the rows of a result set into what the caller reads.
 */
public class DefaultRSHandlers {

    /**
     * Reads the rows of a result set, at most maxRows of them when maxRows is positive.
     */
    public interface ResultSetHandler {
        Object handle(ResultSet rs, int skipRows, int maxRows) throws SQLException;
    }

    /**
     * Reads the rows as a list of arrays, one element per column. A fillable row has one more element at its end,
     * left empty for a value the caller fills in.
     */
    public static class ListOfFillableArrayHandler implements ResultSetHandler {

        private final int columnCount;
        private final boolean fillable;

        /**
         * @param columnCount the columns read, from the first; -1 for all of them
         * @param fillable    whether each row gets an empty element at its end
         */
        public ListOfFillableArrayHandler(int columnCount, boolean fillable) {
            this.columnCount = columnCount;
            this.fillable = fillable;
        }

        @Override
        public ArrayList<Object[]> handle(ResultSet rs, int skipRows, int maxRows) throws SQLException {
            int columns = rs.getMetaData().getColumnCount();
            columns = columnCount < 0 ? columns : Math.min(columnCount, columns);
            ArrayList<Object[]> rows = new ArrayList<>();
            for (int rowIndex = 0; rs.next() && (maxRows <= 0 || rows.size() < maxRows); rowIndex++) {
                if (rowIndex < skipRows) {
                    continue;
                }
                Object[] row = new Object[fillable ? columns + 1 : columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }
}
