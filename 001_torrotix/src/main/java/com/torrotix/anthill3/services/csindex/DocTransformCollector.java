/*
 * Lucene collector that loads each hit's stored document, keeps those the filter accepts, and
 * converts them through the transform until max items are held. When the limit is reached, done()
 * is called once on both the filter and the transform. Scores are ignored and items are kept in
 * collection order, not rank order, which is why out-of-order delivery is accepted.
 */
package com.torrotix.anthill3.services.csindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

@SuppressWarnings("deprecation")
final class DocTransformCollector<T> extends Collector {
    private int max;
    private DocFilter filter;
    private DocTransform<T> transform;
    private ArrayList<T> items;
    private IndexReader reader;


    public DocTransformCollector(int max, DocFilter filter, DocTransform<T> transform) {
        this.max = max;
        this.filter = filter;
        this.transform = transform;
        this.items = new ArrayList<T>();
    }


    /**
     * Returns the live list itself, so it should be read only after the search has finished.
     */
    public List<T> getItems() {
        return items;
    }


    @Override
    public boolean acceptsDocsOutOfOrder() {
        return true;
    }


    @Override
    public void collect(int doc) throws IOException {
        // Hits beyond max still arrive but are skipped without loading their document. With max at
        // zero or less, nothing is kept and done() is never called.
        if (items.size() < max) {
            Document d = reader.document(doc);
            if (filter.filter(d)) {
                T item = transform.transform(d);
                items.add(item);
                if (items.size() >= max) {
                    filter.done();
                    transform.done();
                }
            }
        }
    }


    @Override
    public void setNextReader(IndexReader reader, int base)
    throws IOException {
        // Document ids passed to collect are relative to the current segment reader, so the
        // document has to be loaded from this reader. The base offset is not needed for that.
        this.reader = reader;
    }


    @Override
    public void setScorer(Scorer scorer)
    throws IOException {
    }
}
