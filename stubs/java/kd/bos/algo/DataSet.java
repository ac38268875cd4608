package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's data set: query rows read once, front to back.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final Iterator<Map<String, Object>> rows;

    private final boolean empty;

    /**
     * @param rows the query rows
     */
    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
        this.empty = rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    /**
     * @return whether the query gave no row
     */
    public boolean isEmpty() {
        return empty;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        // Nothing is held open in memory.
    }
}
