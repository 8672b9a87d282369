/*
 * Runs searches, adds, replaces and deletes against one Lucene index. Reads borrow the guard's
 * shared searcher and writes borrow its shared writer, and each borrow is released in a finally
 * block so the use counts stay balanced when an operation throws. After shutdown each guard call
 * returns null, and the operation logs a warning and does nothing, returning an empty list or
 * false. The same StandardAnalyzer is given to the writer and to the query parser, so query text
 * is analyzed the same way as indexed text.
 */
package com.torrotix.anthill3.services.csindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

@SuppressWarnings("deprecation")
class IndexService {
    private static final Logger log = Logger.getLogger(IndexService.class);

    private final IndexGuard guard;
    /**
     * One version constant drives both the analyzer and the query parser so their behaviour stays
     * matched.
     */
    private final Version version = Version.LUCENE_30;
    private final Analyzer analyzer = new StandardAnalyzer(version);


    /**
     * Hands each document back unchanged, so a collector search returns raw documents. done() does
     * nothing.
     */
    static DocTransform<Document> identityTransform() {
        return new DocTransform<Document>() {
            public Document transform(Document d) {
                return d;
            }
            public void done() {
            }
        };
    }


    /**
     * Keeps every document, so only maxResults limits a collector search.
     */
    static DocFilter allFilter() {
        return new DocFilter() {
            public boolean filter(Document d) {
                return true;
            }
            public void done() {
            }
        };
    }


    IndexService(Directory indexDirectory) {
        guard = new IndexGuard(indexDirectory, analyzer);
    }


    void shutdown() {
        guard.shutdown();
    }


    void awaitShutdown()
    throws InterruptedException {
        guard.awaitShutdown();
    }


    Query parse(String query, String defaultField)
    throws ParseException {
        // A new parser is built per call because QueryParser instances are not thread-safe.
        // Leading wildcards are allowed, so a query such as *.jar parses. A malformed query raises
        // ParseException.
        QueryParser parser = new QueryParser(version, defaultField, analyzer);
        parser.setAllowLeadingWildcard(true);
        return parser.parse(query);
    }
    

    List<Document> search(Query query,
                          int maxResults)
    throws IOException, InterruptedException {
        List<Document> result = new ArrayList<Document>();

        IndexSearcher searcher = guard.getSearcher();
        if (searcher != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Executing query \""+query+"\", maxResults=" + maxResults);
                }
                long queryStart = System.currentTimeMillis();
                // Returns the highest-scoring maxResults hits; totalHits in the log can be larger
                // than the number returned.
                TopDocs top = searcher.search(query, maxResults);
                long queryDuration = System.currentTimeMillis() - queryStart;
                if (log.isDebugEnabled()) {
                    log.debug("Query completed in " + queryDuration + "ms, hits=" + top.totalHits);
                }

                for (ScoreDoc doc : top.scoreDocs) {
                    // Stored fields are loaded while the searcher is still held, because it may be
                    // closed once released.
                    Document document = searcher.doc(doc.doc);
                    result.add(document);
                }
            }
            finally {
                guard.releaseSearcher();
            }
        }
        else {
            log.warn("Ignoring search: service shutdown");
        }

        return result;
    }


    <T> List<T> search(Query query,
                       DocFilter filter,
                       DocTransform<T> transform,
                       int maxResults)
    throws IOException, InterruptedException {
        // This immutable empty list is returned only after shutdown; otherwise the caller receives
        // the collector's own list.
        List<T> result = Collections.emptyList();

        IndexSearcher searcher = guard.getSearcher();
        if (searcher != null) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Executing query \""+query+"\", maxResults=" + maxResults);
                }
                // Items come back in collection order rather than by score, and the logged hit
                // count is the number of items kept.
                DocTransformCollector<T> collector = new DocTransformCollector<T>(maxResults, filter, transform);
                long queryStart = System.currentTimeMillis();
                searcher.search(query, collector);
                long queryDuration = System.currentTimeMillis() - queryStart;
                result = collector.getItems();
                if (log.isDebugEnabled()) {
                    log.debug("Query completed in " + queryDuration + "ms, hits=" + result.size());
                }
            }
            finally {
                guard.releaseSearcher();
            }
        }
        else {
            log.warn("Search ignored: service shutdown");
        }

        return result;
    }


    void add(Document document)
    throws IOException, InterruptedException {
        IndexWriter writer = guard.getWriter();
        if (writer != null) {
            try {
                // The document is buffered in the shared writer and reaches getSearcher searches
                // only after a commit or close of the writer.
                writer.addDocument(document);
                if (log.isDebugEnabled()) {
                    log.debug("Added " + document);
                }
            }
            finally {
                guard.releaseWriter();
            }
        }
        else {
            log.warn("Ignoring add: service shutdown");
        }
    }


    /**
     * Returns true when nothing matched removalQuery, so the document was a plain add. Returns
     * false when matches were deleted first, and also after shutdown. The check uses the writer
     * searcher, so changes not yet committed by this writer count. One replace runs at a time, so
     * none closes the writer searcher while another searches it.
     */
    synchronized boolean replace(Document document,
                    Query removalQuery)
    throws IOException, InterruptedException {
        boolean result = false;

        IndexWriter writer = guard.getWriter();
        if (writer != null) {
            try {
                IndexSearcher searcher = guard.getWriterSearcher();
                // Asking for one hit is enough, since only totalHits is read.
                result = searcher.search(removalQuery, 1).totalHits == 0;
                if (!result) {
                    // The delete runs before the add because a Lucene delete also removes matching
                    // documents added earlier, which would otherwise include the new document.
                    writer.deleteDocuments(removalQuery);
                }
                writer.addDocument(document);
                if (log.isDebugEnabled()) {
                    if (result) {
                        log.debug("Added " + document);
                    }
                    else {
                        log.debug("Replaced " + document);
                    }
                }
            }
            finally {
                guard.releaseWriter();
            }
        }
        else {
            log.warn("Ignoring replace: service shutdown");
        }

        return result;
    }


    void remove(Query query)
    throws IOException, InterruptedException {
        IndexWriter writer = guard.getWriter();
        if (writer != null) {
            try {
                // Deletes every document the query matches; if none match, nothing changes.
                writer.deleteDocuments(query);
                if (log.isDebugEnabled()) {
                    log.debug("Removed " + query);
                }
            }
            finally {
                guard.releaseWriter();
            }
        }
        else {
            log.warn("Ignoring remove: service shutdown");
        }
    }


    void removeAll()
    throws IOException, InterruptedException {
        IndexWriter writer = guard.getWriter();
        if (writer != null) {
            try {
                // Marks every document deleted; readers on the directory still see them until the
                // writer commits.
                writer.deleteAll();
                if (log.isDebugEnabled()) {
                    log.debug("Index cleared");
                }
            }
            finally {
                guard.releaseWriter();
            }
        }
        else {
            log.warn("Ignoring removeAll: service shutdown");
        }
    }
}
