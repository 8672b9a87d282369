package com.torrotix.codestation2.common.aggregate;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Reads the items of an aggregate one after another, in path order.
 */
public class AggregateReader implements Closeable {
    private final Iterator<AggregateItem> items;
    private RandomAccessFile data;

    AggregateReader(Aggregate aggregate, ItemTable table) throws IOException {
        this.items = table.iterator();
        if (aggregate.getDataFile().isFile()) {
            this.data = new RandomAccessFile(aggregate.getDataFile(), "r");
        }
    }

    /**
     * @return the next item and its content, or null after the last item
     */
    public AggregateInputStream read() throws IOException {
        if (!items.hasNext()) {
            return null;
        }
        AggregateItem item = items.next();
        if (item.getType() == AggregateItem.FILE && item.getLength() > 0 && data == null) {
            throw new IOException("The aggregate data file is missing");
        }
        return new AggregateInputStream(item, data);
    }

    public void close() throws IOException {
        if (data != null) {
            data.close();
            data = null;
        }
    }
}
