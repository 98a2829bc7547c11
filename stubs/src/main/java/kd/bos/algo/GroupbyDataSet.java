/* Stand-in of the host platform: a data set's rows grouped by some fields, with the aggregates asked for. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {
    private final List<Row> rows;
    private final String[] groupFields;
    /** Each aggregate: {kind, field, name}. */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[]{"sum", field, alias});
        return this;
    }

    public GroupbyDataSet avg(String field) {
        aggregates.add(new String[]{"avg", field, field});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.add(new String[]{"min", field, field});
        return this;
    }

    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        aggregates.add(new String[]{"countDistinct", String.join(",", fields), alias});
        return this;
    }

    private Map<List<Object>, List<Row>> groups() {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /** One row for each distinct value of the group fields, in the order first met, with the aggregates. */
    public DataSet finish() {
        List<String> names = new ArrayList<>();
        for (String f : groupFields) {
            names.add(f);
        }
        for (String[] a : aggregates) {
            names.add(a[2]);
        }
        List<Object[]> values = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Row>> group : groups().entrySet()) {
            List<Object> v = new ArrayList<>(group.getKey());
            for (String[] a : aggregates) {
                v.add(aggregate(a, group.getValue()));
            }
            values.add(v.toArray());
        }
        return DataSet.of(values, names.toArray(new String[0]));
    }

    private static Object aggregate(String[] a, List<Row> rows) {
        if ("countDistinct".equals(a[0])) {
            Set<List<Object>> distinct = new HashSet<>();
            for (Row row : rows) {
                List<Object> key = new ArrayList<>();
                for (String f : a[1].split(",")) {
                    key.add(row.get(f));
                }
                distinct.add(key);
            }
            return distinct.size();
        }
        if ("min".equals(a[0])) {
            Object least = null;
            for (Row row : rows) {
                Object v = row.get(a[1]);
                if (v != null && (least == null || QFilter.order(v, least) < 0)) {
                    least = v;
                }
            }
            return least;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Row row : rows) {
            sum = sum.add(row.getBigDecimal(a[1]));
        }
        return "avg".equals(a[0]) ? sum.divide(BigDecimal.valueOf(rows.size()), MathContext.DECIMAL64) : sum;
    }

    /** Each group's rows handed to the function, which collects the result rows. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        List<Object[]> values = new ArrayList<>();
        for (List<Row> group : groups().values()) {
            function.reduce(group.iterator(), values::add);
        }
        return DataSet.of(values, function.getResultRowMeta().getFieldNames());
    }
}
