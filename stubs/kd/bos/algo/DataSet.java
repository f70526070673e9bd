package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Kingdee Cosmic platform's DataSet: the rows of a query, read once, either with
 * hasNext()/next() or in a for-each, and closed by its reader. The DataSets not yet closed are counted,
 * so that one left open shows.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final AtomicInteger OPEN = new AtomicInteger();

    private final Iterator<Row> rows;
    private boolean closed;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
        OPEN.incrementAndGet();
    }

    /** The number of DataSets handed out and not yet closed. */
    public static int openCount() {
        return OPEN.get();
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

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            OPEN.decrementAndGet();
        }
    }
}
