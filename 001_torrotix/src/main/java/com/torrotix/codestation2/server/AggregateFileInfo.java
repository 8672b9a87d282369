/*
 * Exposes the items of a Codestation aggregate as FileInfo objects addressed by synthetic paths of
 * the form /CODESTATION/AH-or-CS/lifeId/setId/itemPath. Each instance wraps one item's metadata
 * and its aggregate, and getAbsolutePath builds that path. The static getAggregate and
 * getInputStream parse such a path back with absPathPattern to find the set directory and stream
 * the item. Name, paths and children are computed lazily into fields inherited from FileInfo, and
 * serialization substitutes a plain FileInfo copy.
 */
package com.torrotix.codestation2.server;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.paths.CodestationPathHelper;
import com.torrotix.codestation2.common.aggregate.Aggregate;
import com.torrotix.codestation2.common.aggregate.AggregateInputStream;
import com.torrotix.codestation2.common.aggregate.AggregateItem;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;
import com.torrotix.codestation2.common.aggregate.AggregateReader;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.WriteAbortedException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

public class AggregateFileInfo extends FileInfo {

    static final String CS_PREFIX = "/CODESTATION/";
    /**
     * Only a prefix check: any absolute path starting with /CODESTATION/ counts, even one
     * absPathPattern would reject, and the info need not be an AggregateFileInfo.
     */
    public static boolean isAggregateFileInfo(FileInfo info) {
        return info.getAbsolutePath().startsWith(CS_PREFIX);
    }

    /**
     * Get the Aggregate associated with the provided info, if available.
     * @param info the FileInfo
     * @return the aggregate (or null if none is available)
     * @throws IOException if any error occurs
     */
    public static Aggregate getAggregate(FileInfo info) throws IOException {
        Aggregate aggr = null;

        if (info instanceof AggregateFileInfo) {
            aggr = ((AggregateFileInfo) info).getAggregate();
        }

        if (aggr == null) {
            Matcher m = absPathPattern.matcher(info.getAbsolutePath());
            if (m.matches()) {
                // Groups 2 and 3 accept an optional minus sign, and Long.parseLong throws
                // NumberFormatException if the digits overflow a long;
                // /CODESTATION/CS/12/34/lib/a.jar gives ahLife false, lifeId 12, setId 34.
                boolean ahLife = m.group(1).equals("AH");
                long lifeId = Long.parseLong(m.group(2));
                long setId = Long.parseLong(m.group(3));

                String path = CodestationPathHelper.getInstance().getSetPath(ahLife, lifeId, setId);
                path = VarService.getInstance().resolve(path);
                File dir = new File(path).getAbsoluteFile();

                aggr = new Aggregate(dir, null);
            }
        }

        return aggr;
    }

    /**
     * Opens the stored content of the file at the info's path. Closing the stream closes the
     * aggregate's data file. Where no unit of work is current, the build life is looked up in one
     * of the system user.
     * @param info the FileInfo
     * @return the content of the file
     * @throws FileNotFoundException if the aggregate holds no file at that path
     * @throws IOException if any error occurs
     */
    public static InputStream getInputStream(FileInfo info) throws IOException {
        Matcher m = absPathPattern.matcher(info.getAbsolutePath());
        Aggregate aggr;
        UnitOfWork uow = null;
        try {
            // A temporary unit of work for the system user is opened only when the caller has none
            // and is closed in the finally block, so a caller's own unit of work is left open.
            if (!UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
            }
            aggr = getAggregate(info);
        }
        catch (PersistenceException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
        if (aggr != null && m.matches()) {
            final AggregateReader reader = aggr.openReader(null);
            AggregateInputStream in;
            try {
                // The first FILE item whose path equals group 4 exactly, leading slash included,
                // is returned; a DIRECTORY item with that path is skipped.
                while ((in = reader.read()) != null) {
                    if (in.getItem().getType() == AggregateItem.FILE && in.getItem().getPath().equals(m.group(4))) {
                        // The wrapper's close closes the whole reader rather than only the item
                        // stream, so the caller must close it to release the aggregate's data
                        // file.
                        return new FilterInputStream(in) {
                            @Override
                            public void close() throws IOException {
                                reader.close();
                            }
                        };
                    }
                }
            }
            catch (IOException e) {
                // On a read failure the reader is closed before rethrowing; after a full scan
                // without a match it is closed below and FileNotFoundException follows.
                reader.close();
                throw e;
            }
            reader.close();
        }
        throw new FileNotFoundException(info.getAbsolutePath());
    }

    /**
     * The slash after setId is required, so "/CODESTATION/CS/1/2/" matches but
     * "/CODESTATION/CS/1/2" does not. The last group is the item's path in the aggregate, such as
     * "/lib/a.jar".
     */
    static final Pattern absPathPattern =
            Pattern.compile("^/CODESTATION/(AH|CS)/(-?\\d+)/(-?\\d+)(/.*)$");

    /**
     * All seven fields come straight from the constructor; ahLife, lifeId and setId only feed
     * getAbsolutePath and are passed unchanged to children in listFiles.
     */
    Aggregate aggr;
    AggregateItemMeta meta;
    long length;
    boolean ahLife;
    long lifeId;
    long setId;
    boolean deep;

    public AggregateFileInfo(Aggregate aggr, AggregateItemMeta meta, long length,
                             boolean ahLife, long lifeId, long setId, boolean deep) {
        super();
        this.aggr = aggr;
        this.meta = meta;
        this.length = length;
        this.ahLife = ahLife;
        this.lifeId = lifeId;
        this.setId = setId;
        this.deep = deep;
    }

    public Aggregate getAggregate() {
        return aggr;
    }

    /*
     * @see com.torrotix.devilfish.services.file.FileInfo#getName()
     */
    @Override
    public String getName() {
        // Caches the segment after the last slash: /lib/a.jar gives a.jar, and a path with no
        // slash is returned whole because lastIndexOf yields -1.
        if (name == null) {
            String p = meta.getPath();
            int i = p.lastIndexOf('/');
            name = p.substring(i + 1);
        }
        return name;
    }

    /* (non-Javadoc)
     * @see com.torrotix.devilfish.services.file.FileInfo#getUnresolvedPath()
     */
    @Override
    public String getUnresolvedPath() {
        return getPath();
    }

    /*
     * @see com.torrotix.devilfish.services.file.FileInfo#getPath()
     */
    @Override
    public String getPath() {
        if (path == null) {
            String p = meta.getPath();
            // Only one leading slash is removed, so /lib/a.jar becomes lib/a.jar.
            if (p.startsWith("/")) {
                p = p.substring(1);
            }
            path = p;
        }
        return path;
    }

    /*
     * @see com.torrotix.devilfish.services.file.FileInfo#getAbsolutePath()
     */
    @Override
    public String getAbsolutePath() {
        // Example: ahLife true, lifeId 5, setId 7 and meta path lib/a.jar give
        // /CODESTATION/AH/5/7/lib/a.jar; a meta path already starting with a slash is appended as
        // is, so no double slash appears.
        if (absolutePath == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(CS_PREFIX);

            if (ahLife) {
                sb.append("AH/");
            }
            else {
                sb.append("CS/");
            }

            sb.append(lifeId);
            sb.append('/');
            sb.append(setId);
            String path = meta.getPath();
            if (!path.startsWith("/")) {
                sb.append("/");
            }
            sb.append(path);

            absolutePath = sb.toString();
        }
        return absolutePath;
    }

    /*
     * @see com.torrotix.devilfish.services.file.FileInfo#getCanonicalPath()
     */
    @Override
    public String getCanonicalPath() throws IOException {
        return getAbsolutePath();
    }

    /*
     * @see com.torrotix.devilfish.services.file.FileInfo#isDirectory()
     */
    @Override
    public boolean isDirectory() {
        return meta.getType() == AggregateItem.DIRECTORY;
    }

    /*
     * @see com.torrotix.devilfish.services.file.FileInfo#isFile()
     */
    @Override
    public boolean isFile() {
        return meta.getType() == AggregateItem.FILE;
    }

    /*
     * @see com.torrotix.devilfish.services.file.FileInfo#exists()
     */
    @Override
    public boolean exists() {
        return true;
    }

    /*
     * @see com.torrotix.devilfish.services.file.FileInfo#lastModified()
     */
    @Override
    public long lastModified() {
        return meta.getLastModified();
    }

    /*
     * @see com.torrotix.devilfish.services.file.FileInfo#length()
     */
    @Override
    public long length() {
        return length;
    }

    /* (non-Javadoc)
     * @see com.torrotix.devilfish.services.file.FileInfo#listFiles()
     */
    @Override
    public FileInfo[] listFiles() throws IOException {
        // childArray is the inherited cache; once set, even to an empty array, the aggregate table
        // is not scanned again.
        FileInfo[] array = childArray;

        if (array == null) {
            if (isDirectory() && (aggr != null)) {
                // Direct children start with the directory path plus a slash and have no further
                // slash: with prefix /lib/, /lib/a.jar is kept and /lib/x/b.jar is dropped.
                String prefix = meta.getPath();
                if (!prefix.endsWith("/")) {
                    prefix = prefix + "/";
                }
                List<AggregateItem> children = new ArrayList<AggregateItem>();
                for (AggregateItem i : aggr.getTable(null)) {
                    String path = i.getPath();
                    int type = i.getType();
                    if (((type == AggregateItem.DIRECTORY) || (type == AggregateItem.FILE))
                            && path.startsWith(prefix)) {
                        String suffix = path.substring(prefix.length());
                        if (suffix.indexOf('/') == -1) {
                            children.add(i);
                        }
                    }
                }
                array = new FileInfo[children.size()];
                for (int i = 0; i < children.size(); i++) {
                    AggregateItem item = children.get(i);
                    array[i] = new AggregateFileInfo(aggr, item.getMeta(), item.getLength(),
                                                     ahLife, lifeId, setId, deep);
                }
            }
            else {
                // Files, other item types and instances without an aggregate get an empty array,
                // which is cached as well.
                array = new FileInfo[0];
            }
            childArray = array;
        }
        // A shallow copy is returned so callers cannot overwrite entries of the cached array.
        return ObjectUtils.clone(array);
    }

    /**
     * If deep flag is set, override serialization so that child files are pre-loaded
     * in to this instance.
     */
    private Object writeReplace() throws ObjectStreamException {
        // With deep set, listFiles fills the child cache before the copy is made; its IOException
        // is wrapped in WriteAbortedException because writeReplace may only throw
        // ObjectStreamException.
        if (deep) {
            try {
                listFiles();
            }
            catch (IOException e) {
                throw new WriteAbortedException("Unable to serialize children", e);
            }
        }
        // The stream receives a FileInfo built from this instance rather than an
        // AggregateFileInfo.
        return new FileInfo(this);
    }
}
