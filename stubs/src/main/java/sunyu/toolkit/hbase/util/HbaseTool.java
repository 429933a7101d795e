/*
 * Keeps each table in local JSON files rather than in a cluster: the constructor ignores the
 * ZooKeeper quorum, znode parent, thread count and pool size, which an HBase client uses to
 * connect, and it opens no connection.
 */
package sunyu.toolkit.hbase.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's HBase toolkit (the real SDK and HBase cannot be had here).
 * Each table#family is a JSON file {rowKey: {column: value}} in a data folder
 * (system property hbase.data.dir, default stubs/data/hbase), read again whenever it changes,
 * so rows can be loaded before a start. Runs the toolkit's query language with HBase's scan rules:
 * select cols|*|count(*) from table#family [where ...] [order by rowKey asc|desc] [limit N].
 * startRowKey and stopRowKey are both inclusive (desc scans down from start to stop); count(*) counts every row
 * in range, whatever the limit.
 * With returnColumnTimestamp each column c also comes as "c.timestamp": when it was put (kept in {family}.timestamps).
 */
public class HbaseTool {
    private static final Pattern QL = Pattern.compile(
            "^\\s*select\\s+(.+?)\\s+from\\s+([^\\s#]+)#(\\S+?)(?:\\s+where\\s+(.*?))?(?:\\s+order\\s+by\\s+\\S+(?:\\s+(asc|desc))?)?(?:\\s+limit\\s+(\\d+))?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|!=|>=|<=|=|>|<|\\(|\\)|[^\\s=!<>()']+)");

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final File dir;
    private final Map<String, TreeMap<String, Map<String, String>>> tables = new HashMap<>();
    private final Map<String, Long> loaded = new HashMap<>();

    public HbaseTool(String zookeeperQuorum, String znodeParent, int threads, int poolSize) {
        dir = new File(System.getProperty("hbase.data.dir", "stubs/data/hbase"));
        dir.mkdirs();
    }

    public synchronized boolean existsTable(String tableName) {
        return new File(dir, tableName).isDirectory();
    }

    public synchronized void createTable(String tableName, String... families) {
        for (String family : families) {
            if (!file(tableName, family).exists()) {
                save(tableName, family, new TreeMap<>());
            }
        }
    }

    public synchronized void put(String tableName, String family, String rowKey, Map<String, String> data) {
        TreeMap<String, Map<String, String>> rows = load(tableName, family);
        rows.computeIfAbsent(rowKey, k -> new TreeMap<>()).putAll(data);
        save(tableName, family, rows);
        Map<String, Map<String, Long>> stamps = timestamps(tableName, family);
        long now = System.currentTimeMillis();
        data.keySet().forEach(column -> stamps.computeIfAbsent(rowKey, k -> new TreeMap<>()).put(column, now));
        try {
            objectMapper.writeValue(timestampsFile(tableName, family), stamps);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * when each cell was put: {rowKey: {column: millis}}; a cell loaded by hand has the time of its table file
     */
    private Map<String, Map<String, Long>> timestamps(String tableName, String family) {
        File file = timestampsFile(tableName, family);
        try {
            return file.exists() ? objectMapper.readValue(file, new TypeReference<Map<String, Map<String, Long>>>() {
            }) : new TreeMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<Map<String, String>> select(String ql) {
        List<Map<String, String>> rows = new ArrayList<>();
        select(ql, null, rows::add);
        return rows;
    }

    public void select(String ql, Object scanOptions, Consumer<Map<String, String>> consumer) {
        select(ql, scanOptions, consumer, false);
    }

    public void select(String ql, Object scanOptions, Consumer<Map<String, String>> consumer, Boolean returnColumnTimestamp) {
        Matcher m = parse(ql);
        String columns = m.group(1).trim();
        List<String> wanted = new ArrayList<>();
        for (String c : columns.split(",")) {
            wanted.add(c.trim());
        }
        boolean all = columns.equals("*") || wanted.stream().allMatch("rowKey"::equals);
        Map<String, Map<String, Long>> stamps;
        synchronized (this) {
            stamps = Boolean.TRUE.equals(returnColumnTimestamp) ? timestamps(m.group(2), m.group(3)) : null;
        }
        long loadedAt = file(m.group(2), m.group(3)).lastModified();
        for (Map<String, String> row : scan(m, all ? null : wanted, m.group(6) == null ? Long.MAX_VALUE : Long.parseLong(m.group(6)))) {
            Map<String, String> out = new LinkedHashMap<>();
            out.put("rowKey", row.get("rowKey"));
            if (columns.equals("*")) {
                out.putAll(row);
            } else {
                for (String c : wanted) {
                    if (row.containsKey(c)) {
                        out.put(c, row.get(c));
                    }
                }
            }
            if (stamps != null) {
                Map<String, Long> cells = stamps.getOrDefault(row.get("rowKey"), new TreeMap<>());
                new ArrayList<>(out.keySet()).stream().filter(c -> !c.equals("rowKey"))
                        .forEach(c -> out.put(c + ".timestamp", String.valueOf(cells.getOrDefault(c, loadedAt))));
            }
            consumer.accept(out);
        }
    }

    public long count(String ql) {
        return scan(parse(ql), null, Long.MAX_VALUE).size();
    }

    public static String lastCharAsciiAddOne(String s) {
        return s.substring(0, s.length() - 1) + (char) (s.charAt(s.length() - 1) + 1);
    }

    public static String lastCharAsciiSubOne(String s) {
        return s.substring(0, s.length() - 1) + (char) (s.charAt(s.length() - 1) - 1);
    }

    private Matcher parse(String ql) {
        Matcher m = QL.matcher(ql);
        if (!m.matches()) {
            throw new IllegalArgumentException("ql 语法错误: " + ql);
        }
        return m;
    }

    /**
     * @param columns the selected columns: as in HBase, a row that holds none of them is not returned; null for all rows
     * @param limit    how many rows at the most
     */
    private List<Map<String, String>> scan(Matcher m, List<String> columns, long limit) {
        TreeMap<String, Map<String, String>> rows;
        synchronized (this) {
            rows = load(m.group(2), m.group(3));
        }
        boolean desc = "desc".equalsIgnoreCase(m.group(5));
        Map<String, String> bounds = new HashMap<>();
        Predicate<Map<String, String>> filter = r -> true;
        if (m.group(4) != null && !m.group(4).trim().isEmpty()) {
            filter = new Where(tokens(m.group(4)), bounds).parse();
        }
        String start = bounds.get("startrowkey");
        String stop = bounds.get("stoprowkey");
        NavigableMap<String, Map<String, String>> range;
        if (desc) {
            NavigableMap<String, Map<String, String>> down = rows.descendingMap();
            if (start != null && stop != null) {
                range = start.compareTo(stop) < 0 ? new TreeMap<>() : down.subMap(start, true, stop, true);
            } else if (start != null) {
                range = down.tailMap(start, true);
            } else {
                range = stop != null ? down.headMap(stop, true) : down;
            }
        } else {
            if (start != null && stop != null) {
                range = start.compareTo(stop) > 0 ? new TreeMap<>() : rows.subMap(start, true, stop, true);
            } else if (start != null) {
                range = rows.tailMap(start, true);
            } else {
                range = stop != null ? rows.headMap(stop, true) : rows;
            }
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : range.entrySet()) {
            if (out.size() >= limit) {
                break;
            }
            Map<String, String> row = new TreeMap<>(e.getValue());
            row.put("rowKey", e.getKey());
            if ((columns == null || columns.stream().anyMatch(row::containsKey)) && filter.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    private static List<String> tokens(String where) {
        List<String> tokens = new ArrayList<>();
        Matcher t = TOKEN.matcher(where);
        int at = 0;
        while (at < where.length() && t.find(at) && t.start() == at) {
            tokens.add(t.group(1));
            at = t.end();
        }
        if (!where.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("where 语法错误: " + where);
        }
        return tokens;
    }

    /**
     * where := or; or := and ("or" and)*; and := term ("and" term)*; term := "(" or ")" | column op value.
     * startRowKey / stopRowKey at the top level set the scan range instead of filtering.
     */
    private static class Where {
        final List<String> tokens;
        final Map<String, String> bounds;
        int i;
        int depth;

        Where(List<String> tokens, Map<String, String> bounds) {
            this.tokens = tokens;
            this.bounds = bounds;
        }

        Predicate<Map<String, String>> parse() {
            Predicate<Map<String, String>> p = or();
            if (i < tokens.size()) {
                throw new IllegalArgumentException("where 语法错误: " + tokens.get(i));
            }
            return p;
        }

        Predicate<Map<String, String>> or() {
            Predicate<Map<String, String>> p = and();
            while (i < tokens.size() && tokens.get(i).equalsIgnoreCase("or")) {
                i++;
                p = p.or(and());
            }
            return p;
        }

        Predicate<Map<String, String>> and() {
            Predicate<Map<String, String>> p = term();
            while (i < tokens.size() && tokens.get(i).equalsIgnoreCase("and")) {
                i++;
                p = p.and(term());
            }
            return p;
        }

        Predicate<Map<String, String>> term() {
            if (tokens.get(i).equals("(")) {
                i++;
                depth++;
                Predicate<Map<String, String>> p = or();
                expect(")");
                depth--;
                return p;
            }
            String column = tokens.get(i++);
            String op = tokens.get(i++);
            String value = unquote(tokens.get(i++));
            String key = column.toLowerCase();
            if (depth == 0 && (key.equals("startrowkey") || key.equals("stoprowkey"))) {
                bounds.put(key, value);
                return r -> true;
            }
            return r -> r.containsKey(column) && compare(r.get(column), op, value);
        }

        void expect(String token) {
            if (i >= tokens.size() || !tokens.get(i++).equals(token)) {
                throw new IllegalArgumentException("where 语法错误: 缺少 " + token);
            }
        }

        static String unquote(String s) {
            return s.startsWith("'") ? s.substring(1, s.length() - 1) : s;
        }

        static boolean compare(String actual, String op, String expected) {
            int c;
            try {
                c = new BigDecimal(actual.trim()).compareTo(new BigDecimal(expected.trim()));
            } catch (NumberFormatException e) {
                c = actual.compareTo(expected);
            }
            switch (op) {
                case "=":
                    return c == 0;
                case "!=":
                    return c != 0;
                case ">":
                    return c > 0;
                case "<":
                    return c < 0;
                case ">=":
                    return c >= 0;
                case "<=":
                    return c <= 0;
                default:
                    throw new IllegalArgumentException("不支持的运算符: " + op);
            }
        }
    }

    private File file(String tableName, String family) {
        return new File(new File(dir, tableName), family + ".json");
    }

    private File timestampsFile(String tableName, String family) {
        return new File(new File(dir, tableName), family + ".timestamps");
    }

    private TreeMap<String, Map<String, String>> load(String tableName, String family) {
        String name = tableName + "#" + family;
        File file = file(tableName, family);
        long stamp = file.exists() ? file.lastModified() * 31 + file.length() : -1;
        if (!Long.valueOf(stamp).equals(loaded.get(name))) {
            TreeMap<String, Map<String, String>> rows = new TreeMap<>();
            if (file.exists()) {
                try {
                    Map<String, Map<String, Object>> raw = objectMapper.readValue(file, new TypeReference<Map<String, Map<String, Object>>>() {
                    });
                    raw.forEach((rowKey, cells) -> {
                        Map<String, String> row = new TreeMap<>();
                        cells.forEach((k, v) -> row.put(k, String.valueOf(v)));
                        rows.put(rowKey, row);
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            tables.put(name, rows);
            loaded.put(name, stamp);
        }
        return tables.get(name);
    }

    private void save(String tableName, String family, TreeMap<String, Map<String, String>> rows) {
        File file = file(tableName, family);
        file.getParentFile().mkdirs();
        try {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, rows);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        tables.put(tableName + "#" + family, rows);
        loaded.put(tableName + "#" + family, file.lastModified() * 31 + file.length());
    }
}
