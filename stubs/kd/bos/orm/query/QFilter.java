// Stand-in for the platform API: a query condition, tested in memory against loaded objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    /** Conditions joined by and: property path, operator, value. */
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** A path through an entry matches when any of its rows matches. */
    public boolean test(DynamicObject object) {
        for (Object[] condition : conditions) {
            String path = (String) condition[0];
            boolean year = path.startsWith("YEAR(");
            boolean matched = false;
            for (Object value : values(object, year ? path.substring(5, path.length() - 1) : path)) {
                if (value instanceof Date && year) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime((Date) value);
                    value = calendar.get(Calendar.YEAR);
                }
                matched |= compare(value, (String) condition[1], condition[2]);
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    private static List<Object> values(DynamicObject object, String path) {
        int dot = path.indexOf('.');
        Object value = object.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            return Collections.singletonList(value);
        }
        List<Object> values = new ArrayList<>();
        Collection<?> items = value instanceof DynamicObjectCollection ? (Collection<?>) value : value == null ? Collections.emptyList() : Collections.singletonList(value);
        for (Object item : items) {
            values.addAll(values((DynamicObject) item, path.substring(dot + 1)));
        }
        return values;
    }

    private static boolean compare(Object actual, String cp, Object expected) {
        Object a = normalize(actual);
        Object b = normalize(expected);
        // Only "=", "<=" and "in" are handled here, and any other operator throws
        // IllegalArgumentException, whereas the platform's QFilter also accepts operators such as
        // ">" or "like".
        switch (cp) {
            case "=":
                return a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : Objects.equals(a, b);
            case "<=":
                return a instanceof BigDecimal && b instanceof BigDecimal && ((BigDecimal) a).compareTo((BigDecimal) b) <= 0;
            case "in":
                Collection<?> options = expected instanceof Collection ? (Collection<?>) expected : Arrays.asList((Object[]) expected);
                return options.stream().anyMatch(option -> compare(actual, "=", option));
            default:
                throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    /** A reference stands for its pk, a Boolean for "1"/"0", numbers and dates for their value. */
    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }
}
