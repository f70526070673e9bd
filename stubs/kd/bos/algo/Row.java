package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the Kingdee Cosmic platform's Row: one row of a query; column labels match in any case.
 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    private Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
