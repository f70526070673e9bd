package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Kingdee Cosmic platform's QFilter: a condition on a bill's properties, with the
 * compare operators "=", "!=" and "in" (a collection or an array). Numbers compare by value.
 * and/or change this filter and return it.
 */
public class QFilter {

    private Predicate<DynamicObject> condition;

    /**
     * Only "=", "!=" and "in" are understood and any other operator throws
     * IllegalArgumentException, whereas the platform's QFilter also takes operators such as ">"
     * and "like"; here filters only test in-memory bills.
     */
    public QFilter(String property, String cp, Object value) {
        switch (cp) {
            case "=":
                condition = bill -> same(bill.get(property), value);
                break;
            case "!=":
                condition = bill -> !same(bill.get(property), value);
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                condition = bill -> values.stream().anyMatch(v -> same(bill.get(property), v));
                break;
            default:
                throw new IllegalArgumentException(cp);
        }
    }

    private QFilter(Predicate<DynamicObject> condition) {
        this.condition = condition;
    }

    public static QFilter isNull(String property) {
        return new QFilter(bill -> bill.get(property) == null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        condition = condition.and(other.condition);
        return this;
    }

    public QFilter or(QFilter other) {
        condition = condition.or(other.condition);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject bill) {
        return condition.test(bill);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }
}
