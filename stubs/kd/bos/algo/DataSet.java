package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Kingdee Cosmic platform's DataSet: the rows of a query, read once, either with
 * hasNext()/next() or in a for-each.
 */
public class DataSet implements Iterable<Row> {

    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows;
    }
}
