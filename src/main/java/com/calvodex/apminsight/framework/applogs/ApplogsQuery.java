package com.calvodex.apminsight.framework.applogs;

import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightOperationHandler;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A query of the AppLogs query language, run as SQL on the table of its log type for a time range on the record time
 * (_zl_timestamp, both ends included).
 * <pre>
 * query := logtype="type" [and expr] [groupby group {, group} {agg [as label]}] [sort label [ASC|DESC]]
 * expr  := term {(and | or) term}                 (and binds closer than or)
 * term  := ( expr ) | IsEmpty(field) | IsNotEmpty(field) | field in(value, ...) | field op value
 * op    := = | != | &gt; | &gt;= | &lt; | &lt;= | contains              (keywords in any case)
 * value := "text" (\" in it a quote) | number | true | false | field | bare text, up to the next and / or / groupby / sort
 * group := field [range(a-b, ...)]
 * agg   := avg(field) | sum(field) | min(field) | max(field)
 * </pre>
 * A field contains a value when its text holds it, in any case (a value k=v also matches the JSON member "k":"v").
 * = and != on a text field compare with its whole value or one of its comma-separated items; an empty field is !=
 * every value. A bare value that names a field stands for that field.
 * <p>
 * Results are JSON objects. Without groupby: the records, by field name, latest first (or as sorted). With groupby:
 * one object per distinct non-empty value of the first field, {field: value, "count": records, "avg(x)": ...}; with
 * more fields each object also holds "Value(s)", its subgroups by the next field in the same form. A field with a
 * range is grouped by the first bucket "a-b" that holds its value (a &lt;= value &lt;= b), and subgroups list every
 * bucket in order. Groups come latest first unless sorted (by a field, "count" or an aggregate label). A range
 * string "a-b" selects the a-th to b-th record or group (1-based, inclusive).
 */
public class ApplogsQuery {

    private static final Pattern FIELD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    /**
     * A bare value ends where the rest is only closing parentheses, then whitespace with
     * and/or/groupby/sort and more whitespace, or nothing else. The parentheses are left for the
     * caller to read.
     */
    private static final Pattern BARE_VALUE_END = Pattern.compile("\\)*(\\s+(?i:and|or|groupby|sort)\\s.*|\\s*)", Pattern.DOTALL);
    /**
     * Two-character operators come first so that >= is not read as > followed by =.
     */
    private static final String[] OPERATORS = {"!=", ">=", "<=", "=", ">", "<"};
    private static final String TIME = "\"_zl_timestamp\"";
    /**
     * Shared by all queries; nothing here removes an entry, so a log type's columns are read only
     * once.
     */
    private static final Map<String, Map<String, Boolean>> TEXT_COLUMNS = new ConcurrentHashMap<>();

    private final String text;
    private int pos;
    private String logType;
    private Map<String, Boolean> columns;
    /**
     * Stays TRUE when the query has no and clause.
     */
    private String condition = "TRUE";
    private final List<String> groupFields = new ArrayList<>();
    /**
     * One entry per group field, in order; null when that field has no range.
     */
    private final List<List<String[]>> buckets = new ArrayList<>();
    private final List<String> aggregates = new ArrayList<>();
    /**
     * Parallel to aggregates: the label at index i is the SQL alias a + i.
     */
    private final List<String> labels = new ArrayList<>();
    private String sortLabel;
    private String sortOrder;

    private ApplogsQuery(String text) {
        this.text = text.trim();
    }

    public static ApplogsQuery parse(String query) throws APMException {
        ApplogsQuery applogsQuery = new ApplogsQuery(query);
        applogsQuery.parseQuery();
        return applogsQuery;
    }

    /**
     * @return the query, which must be on the given log type
     */
    public static ApplogsQuery parse(String logType, String query) throws APMException {
        ApplogsQuery applogsQuery = parse(query);
        if (!applogsQuery.logType.equals(logType)) {
            throw new APMException("The AppLogs query is not on " + logType + ": " + query);
        }
        return applogsQuery;
    }

    public String getLogType() {
        return logType;
    }

    /**
     * @return the SQL condition of the query and the time range
     */
    public String getWhere(Long[] timePair) {
        // Both ends of the time pair are included.
        return TIME + " BETWEEN " + timePair[0] + " AND " + timePair[1] + " AND (" + condition + ")";
    }

    /**
     * @return the records, or the groups, of the query in the range ("a-b"; null for all)
     */
    public JSONArray execute(Long[] timePair, String order, String range) throws APMException {
        JSONArray result = new JSONArray();
        if (groupFields.isEmpty()) {
            // A sort clause in the query wins over the order the caller passes.
            result.addAll(getRecords(timePair, sortLabel, sortOrder != null ? sortOrder : order, range));
            return result;
        }
        String direction = direction(sortOrder != null ? sortOrder : order);
        Map<List<Object>, JSONObject> groupsByPath = new HashMap<>();
        // Each level is its own query, grouped by the first level fields. Its rows are attached to
        // their parents by the path of group values.
        for (int level = 1; level <= groupFields.size(); level++) {
            // Only the first level uses the sort label; subgroups always come by latest record
            // time (lt).
            String orderBy = level == 1 && sortLabel != null ? getSortAlias() : "lt";
            // The range limits only the first level. Deeper rows whose parent was cut off are
            // skipped below.
            String sql = getGroupSQL(level, timePair) + " ORDER BY " + orderBy + " " + direction + (level == 1 ? getLimit(range) : "");
            for (Object[] row : select(sql, null)) {
                List<Object> path = new ArrayList<>();
                for (int i = 0; i < level; i++) {
                    path.add(row[i]);
                }
                JSONObject group = groupsByPath.get(path);
                if (group == null) {
                    // The path list and its subList compare by elements, so the parent is found by
                    // its values.
                    JSONObject parent = groupsByPath.get(path.subList(0, level - 1));
                    if (level > 1 && parent == null) {
                        continue;
                    }
                    // Groups that bucket pre-creation did not make are appended after the existing
                    // ones, in query order.
                    group = addGroup(level == 1 ? result : (JSONArray) parent.get("Value(s)"), level, path, groupsByPath);
                }
                // Row layout: the level group values, then cnt, then the aggregates, then lt.
                group.put("count", row[level]);
                for (int i = 0; i < labels.size(); i++) {
                    group.put(labels.get(i), row[level + 1 + i]);
                }
            }
        }
        return result;
    }

    /**
     * @return the records of the query in the range, sorted by the field (null: the record time)
     */
    public List<JSONObject> getRecords(Long[] timePair, String sortField, String order, String range) throws APMException {
        // The sort field goes through column(), so only a known column name reaches the SQL.
        String orderBy = sortField == null ? TIME : column(sortField);
        List<String> names = new ArrayList<>();
        List<Object[]> rows = select("SELECT * FROM " + logType + " WHERE " + getWhere(timePair) + " ORDER BY " + orderBy + " " + direction(order) + getLimit(range), names);
        List<JSONObject> records = new ArrayList<>();
        for (Object[] row : rows) {
            JSONObject record = new JSONObject();
            for (int i = 0; i < row.length; i++) {
                record.put(names.get(i), row[i]);
            }
            records.add(record);
        }
        return records;
    }

    /**
     * @return the number of records the query matches
     */
    public long count(Long[] timePair) throws APMException {
        return ((Number) select("SELECT COUNT(*) FROM " + logType + " WHERE " + getWhere(timePair), null).get(0)[0]).longValue();
    }

    /**
     * @return the column of the field, for SQL
     */
    public String column(String field) throws APMException {
        String name = field.toLowerCase(Locale.ENGLISH);
        if (!FIELD.matcher(name).matches() || !columns.containsKey(name)) {
            throw error("No field " + field + " in " + logType);
        }
        return '"' + name + '"';
    }

    /**
     * Runs the SQL on the AppLogs tables.
     *
     * @param names where the names of the columns are put (or null)
     * @return the rows; texts are strings, whole numbers longs and others doubles
     */
    public static List<Object[]> select(String sql, List<String> names) throws APMException {
        List<Object[]> rows = new ArrayList<>();
        try (Connection connection = SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter().getConnection();
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData metaData = rs.getMetaData();
            // Names are lowercased so that record keys match the lowercased field names of the
            // query.
            for (int i = 1; names != null && i <= metaData.getColumnCount(); i++) {
                names.add(metaData.getColumnLabel(i).toLowerCase(Locale.ENGLISH));
            }
            while (rs.next()) {
                Object[] row = new Object[metaData.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                    if (row[i] instanceof BigDecimal) {
                        // Scale 0 gives a long, e.g. COUNT(*). DECFLOAT values always become
                        // doubles, whatever scale they report.
                        boolean whole = metaData.getScale(i + 1) == 0 && !"DECFLOAT".equals(metaData.getColumnTypeName(i + 1));
                        row[i] = whole ? (Object) ((BigDecimal) row[i]).longValue() : (Object) ((BigDecimal) row[i]).doubleValue();
                    }
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new APMException("Unable to run the AppLogs query " + sql, e);
        }
        return rows;
    }

    static String direction(String order) {
        // Anything but ASC in any case, null included, sorts descending.
        return "ASC".equalsIgnoreCase(order) ? "ASC" : "DESC";
    }

    /**
     * @return the LIMIT of a range "a-b" (1-based, inclusive; a start below 1 is 1)
     */
    static String getLimit(String range) {
        // Example: "11-20" gives LIMIT 10 OFFSET 10, "0-5" gives LIMIT 5 OFFSET 0, and "5-3" gives
        // LIMIT 0. Without "-" or digits it throws.
        if (range == null) {
            return "";
        }
        String[] bounds = range.split("-");
        int start = Math.max(1, Integer.parseInt(bounds[0].trim()));
        return " LIMIT " + Math.max(0, Integer.parseInt(bounds[1].trim()) - start + 1) + " OFFSET " + (start - 1);
    }

    private JSONObject addGroup(JSONArray siblings, int level, List<Object> path, Map<List<Object>, JSONObject> groupsByPath) {
        JSONObject group = new JSONObject();
        group.put(groupFields.get(level - 1), path.get(level - 1));
        // Starts at 0 so buckets with no records still show a count; aggregates stay absent until
        // a row arrives.
        group.put("count", 0L);
        siblings.add(group);
        groupsByPath.put(path, group);
        if (level < groupFields.size()) {
            JSONArray subgroups = new JSONArray();
            group.put("Value(s)", subgroups);
            // Every bucket of the next field is pre-created in its declared order, recursively, so
            // subgroups list all buckets even when they are empty.
            for (String[] bucket : buckets.get(level) == null ? new ArrayList<String[]>() : buckets.get(level)) {
                List<Object> bucketPath = new ArrayList<>(path);
                // This label must equal the text the CASE expression yields, or rows will not find
                // their pre-created bucket.
                bucketPath.add(bucket[0] + "-" + bucket[1]);
                addGroup(subgroups, level + 1, bucketPath, groupsByPath);
            }
        }
        return group;
    }

    /**
     * @return the SQL of the groups by the first fields: their values, count, aggregates and latest record time (lt)
     */
    private String getGroupSQL(int level, Long[] timePair) {
        StringBuilder select = new StringBuilder("SELECT ");
        StringBuilder where = new StringBuilder(getWhere(timePair));
        StringBuilder groupBy = new StringBuilder();
        for (int i = 0; i < level; i++) {
            String expression = getGroupExpression(i);
            select.append(expression).append(", ");
            where.append(" AND COALESCE(CAST(").append(expression).append(" AS VARCHAR), '') <> ''");
            groupBy.append(i > 0 ? ", " : "").append(expression);
        }
        select.append("COUNT(*) AS cnt");
        for (int i = 0; i < aggregates.size(); i++) {
            select.append(", ").append(aggregates.get(i)).append(" AS a").append(i);
        }
        // The latest record time of each group is the default order.
        select.append(", MAX(").append(TIME).append(") AS lt");
        return select + " FROM " + logType + " WHERE " + where + " GROUP BY " + groupBy;
    }

    private String getGroupExpression(int index) {
        String column = '"' + groupFields.get(index) + '"';
        if (buckets.get(index) == null) {
            return columns.get(groupFields.get(index)) ? "CAST(" + column + " AS VARCHAR)" : column;
        }
        StringBuilder expression = new StringBuilder("CASE");
        for (String[] bucket : buckets.get(index)) {
            // WHEN branches are tried in order, so with overlapping buckets 0-10 and 5-20 the
            // value 7 goes to "0-10". Bounds from number() are digits only and go into the SQL
            // unquoted.
            expression.append(" WHEN ").append(column).append(" BETWEEN ").append(bucket[0]).append(" AND ").append(bucket[1])
                    .append(" THEN '").append(bucket[0]).append('-').append(bucket[1]).append('\'');
        }
        return expression.append(" END").toString();
    }

    private String getSortAlias() throws APMException {
        // "count" is checked first, so it wins over an aggregate label or field of that name.
        if ("count".equals(sortLabel)) {
            return "cnt";
        } else if (labels.contains(sortLabel)) {
            return "a" + labels.indexOf(sortLabel);
        } else if (groupFields.get(0).equals(sortLabel)) {
            // Only the first group field can be sorted by; any other field throws.
            return getGroupExpression(0);
        }
        throw error("The groups have no " + sortLabel + " to sort by");
    }

    private void parseQuery() throws APMException {
        expectWord("logtype");
        expectSymbol("=");
        logType = quoted();
        // The log type is checked against the known types before it is used as a table name in
        // SQL.
        if (!APMInsightOperationHandler.APPLOG_TYPES.contains(logType)) {
            throw error("No log type " + logType);
        }
        columns = getColumns(logType);
        if (word("and")) {
            condition = expression();
        }
        if (word("groupby")) {
            parseGroupBy();
        }
        if (word("sort")) {
            sortLabel = aggregate();
            // An aggregate label such as avg(x) is tried first; an "as" alias is read as a field.
            sortLabel = sortLabel == null ? field().toLowerCase(Locale.ENGLISH) : sortLabel;
            // The order is ASC only when written; DESC is optional and sortOrder is never null
            // after a sort clause.
            sortOrder = word("ASC") ? "ASC" : "DESC";
            word("DESC");
        }
        skipSpaces();
        // Leftover text is an error, so the clauses must come in the order of the grammar.
        if (pos < text.length()) {
            throw error("Unexpected text");
        }
    }

    /**
     * and/or are copied in text order; SQL's own precedence makes AND bind closer, as the grammar
     * states.
     */
    private String expression() throws APMException {
        StringBuilder sql = new StringBuilder(term());
        while (true) {
            if (word("and")) {
                sql.append(" AND ").append(term());
            } else if (word("or")) {
                sql.append(" OR ").append(term());
            } else {
                return sql.toString();
            }
        }
    }

    private String term() throws APMException {
        if (symbol("(")) {
            String sql = expression();
            expectSymbol(")");
            return "(" + sql + ")";
        }
        String name = field();
        boolean isEmpty = name.equalsIgnoreCase("IsEmpty");
        // IsEmpty and IsNotEmpty are functions only when followed by "("; otherwise they are read
        // as field names.
        if ((isEmpty || name.equalsIgnoreCase("IsNotEmpty")) && symbol("(")) {
            String column = column(field());
            expectSymbol(")");
            return "COALESCE(CAST(" + column + " AS VARCHAR), '') " + (isEmpty ? "=" : "<>") + " ''";
        }
        String column = column(name);
        // column() above throws for an unknown name, so this lookup finds an entry.
        boolean isText = columns.get(name.toLowerCase(Locale.ENGLISH));
        if (word("contains")) {
            String[] value = value();
            String lowerLike = "LOWER(CAST(" + column + " AS VARCHAR)) LIKE ";
            // The value is lowercased and LIKE-escaped with '!', so "50%" matches a literal 50%.
            String sql = lowerLike + literal("%" + escapeLike(value[0].toLowerCase(Locale.ENGLISH)) + "%") + " ESCAPE '!'";
            int equals = value[0].indexOf('=');
            // Example: status=ok also matches "status":"ok". A value starting with '=' gets no
            // member form.
            if (equals > 0) {
                String member = "\"" + value[0].substring(0, equals) + "\":\"" + value[0].substring(equals + 1) + "\"";
                sql += " OR " + lowerLike + literal("%" + escapeLike(member.toLowerCase(Locale.ENGLISH)) + "%") + " ESCAPE '!'";
            }
            return "(" + sql + ")";
        }
        if (word("in")) {
            expectSymbol("(");
            StringBuilder values = new StringBuilder();
            do {
                skipSpaces();
                boolean quoted = pos < text.length() && text.charAt(pos) == '"';
                // A bare list value runs to the next ',' or ')', so it cannot contain either.
                String value = quoted ? quoted() : readUntil(",)").trim();
                values.append(values.length() > 0 ? ", " : "").append(literal(value, quoted, isText));
            } while (symbol(","));
            expectSymbol(")");
            return column + " IN (" + values + ")";
        }
        String operator = operator();
        String[] value = value();
        boolean quoted = value[1] != null;
        String sqlOperator = "!=".equals(operator) ? "<>" : operator;
        // An unquoted value that names a field compares two columns; quote it to compare with the
        // text.
        if (!quoted && columns.containsKey(value[0].toLowerCase(Locale.ENGLISH))) {
            return column + " " + sqlOperator + " " + column(value[0]);
        }
        if (isText && ("=".equals(operator) || "!=".equals(operator))) {
            // Example: a field "a,b,c" and the value b give ",a,b,c," LIKE "%,b,%", which matches.
            // A null or empty field gives ",," and so is != every value. This match is
            // case-sensitive, unlike contains.
            String item = "CONCAT(',', COALESCE(CAST(" + column + " AS VARCHAR), ''), ',') LIKE " + literal("%," + escapeLike(value[0]) + ",%") + " ESCAPE '!'";
            return "=".equals(operator) ? item : "NOT (" + item + ")";
        }
        return column + " " + sqlOperator + " " + literal(value[0], quoted, isText);
    }

    private void parseGroupBy() throws APMException {
        do {
            String name = field();
            // Throws here for an unknown field, before it is added.
            column(name);
            groupFields.add(name.toLowerCase(Locale.ENGLISH));
            List<String[]> fieldBuckets = null;
            if (word("range")) {
                fieldBuckets = new ArrayList<>();
                expectSymbol("(");
                do {
                    String from = number();
                    // number() reads no minus sign, so bucket bounds are never negative.
                    expectSymbol("-");
                    fieldBuckets.add(new String[]{from, number()});
                } while (symbol(","));
                expectSymbol(")");
            }
            buckets.add(fieldBuckets);
        } while (symbol(","));
        for (String label = aggregate(); label != null; label = aggregate()) {
            String function = label.substring(0, label.indexOf('('));
            // The field between the parentheses of the label is checked by column().
            String column = column(label.substring(function.length() + 1, label.length() - 1));
            aggregates.add(function.toUpperCase(Locale.ENGLISH) + "(" + column + ")");
            labels.add(word("as") ? field().toLowerCase(Locale.ENGLISH) : label);
        }
    }

    /**
     * @return the next aggregate, as its label "function(field)", or null (nothing read) when there is none
     */
    private String aggregate() throws APMException {
        // pos is restored when no aggregate follows, so a field named max or sum can still be
        // read.
        int start = pos;
        skipSpaces();
        Matcher matcher = FIELD.matcher(text).region(pos, text.length());
        if (matcher.lookingAt() && matcher.group().matches("(?i)avg|sum|min|max")) {
            pos = matcher.end();
            if (symbol("(")) {
                String field = field().toLowerCase(Locale.ENGLISH);
                expectSymbol(")");
                return matcher.group().toLowerCase(Locale.ENGLISH) + "(" + field + ")";
            }
        }
        pos = start;
        return null;
    }

    private String field() throws APMException {
        skipSpaces();
        Matcher matcher = FIELD.matcher(text).region(pos, text.length());
        if (!matcher.lookingAt()) {
            throw error("A field is expected");
        }
        pos = matcher.end();
        return matcher.group();
    }

    private String number() throws APMException {
        skipSpaces();
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)?").matcher(text).region(pos, text.length());
        if (!matcher.lookingAt()) {
            throw error("A number is expected");
        }
        pos = matcher.end();
        return matcher.group();
    }

    private String operator() throws APMException {
        skipSpaces();
        for (String operator : OPERATORS) {
            if (text.startsWith(operator, pos)) {
                pos += operator.length();
                return operator;
            }
        }
        throw error("An operator is expected");
    }

    /**
     * @return the value and, for a quoted one, a non-null second element
     */
    private String[] value() throws APMException {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == '"') {
            return new String[]{quoted(), "quoted"};
        }
        int end = pos;
        Matcher matcher = BARE_VALUE_END.matcher(text);
        // Example: in `level = warn and x=1` the value is "warn"; in `(a = b)` it is "b", leaving
        // ")" unread.
        while (end < text.length() && !matcher.region(end, text.length()).matches()) {
            end++;
        }
        String value = text.substring(pos, end).trim();
        pos = end;
        return new String[]{value, null};
    }

    private String quoted() throws APMException {
        skipSpaces();
        int end = pos < text.length() && text.charAt(pos) == '"' ? text.indexOf('"', pos + 1) : -1;
        // A quote after a backslash is skipped, so a value ending in a backslash loses its closing
        // quote. escapeQuotes rejects such values for this reason.
        while (end > 0 && text.charAt(end - 1) == '\\') {
            end = text.indexOf('"', end + 1);
        }
        if (end < 0) {
            throw error("A quoted value is expected");
        }
        // Only \" is unescaped; other backslashes stay as written.
        String value = text.substring(pos + 1, end).replace("\\\"", "\"");
        pos = end + 1;
        return value;
    }

    private String readUntil(String stops) {
        int start = pos;
        while (pos < text.length() && stops.indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private boolean word(String word) {
        skipSpaces();
        int end = pos + word.length();
        if (text.regionMatches(true, pos, word, 0, word.length())
                && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expectWord(String word) throws APMException {
        if (!word(word)) {
            throw error(word + " is expected");
        }
    }

    private boolean symbol(String symbol) {
        skipSpaces();
        if (text.startsWith(symbol, pos)) {
            pos += symbol.length();
            return true;
        }
        return false;
    }

    private void expectSymbol(String symbol) throws APMException {
        if (!symbol(symbol)) {
            throw error(symbol + " is expected");
        }
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private APMException error(String message) {
        return new APMException(message + " at " + pos + " of the AppLogs query: " + text);
    }

    private static String literal(String value, boolean quoted, boolean isText) {
        // Unquoted numbers and true/false go into the SQL bare only for non-text columns; all else
        // becomes a string literal with doubled quotes.
        if (!quoted && !isText && (NUMBER.matcher(value).matches() || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
            return value.toUpperCase(Locale.ENGLISH);
        }
        return literal(value);
    }

    private static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    private static String escapeLike(String value) {
        // '!' is escaped first so that the escapes added after it are not doubled. Example: a_b%
        // becomes a!_b!%.
        return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
    }

    /**
     * @return the columns of the log type's table, each with whether it holds text
     */
    private static Map<String, Boolean> getColumns(String logType) throws APMException {
        Map<String, Boolean> columns = TEXT_COLUMNS.get(logType);
        if (columns == null) {
            columns = new HashMap<>();
            try (Connection connection = SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter().getConnection();
                 ResultSet rs = connection.getMetaData().getColumns(null, null, logType, null)) {
                while (rs.next()) {
                    int type = rs.getInt("DATA_TYPE");
                    // Only VARCHAR, CHAR and CLOB count as text; every other type, NVARCHAR
                    // included, does not.
                    columns.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH), type == Types.VARCHAR || type == Types.CHAR || type == Types.CLOB);
                }
            } catch (SQLException e) {
                throw new APMException("Unable to read the fields of " + logType, e);
            }
            // Concurrent first queries may each read the metadata; the last put wins. A table
            // without columns caches an empty map, and then every field is unknown.
            TEXT_COLUMNS.put(logType, columns);
        }
        return columns;
    }
}
