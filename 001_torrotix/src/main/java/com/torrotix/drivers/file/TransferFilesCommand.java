/*
 * Walks the resolved source directory recursively and keeps each regular file whose '/'-separated
 * relative path passes the include and exclude patterns. The kept files go through FileUpload in
 * groups of BATCH_SIZE, each group a separate multipart request to the same destination directory.
 * The part names are the relative paths with the local separator, which FileUpload also sends as
 * its pathSeparator part. execute returns the count of files sent.
 */
package com.torrotix.drivers.file;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Sends the files below a directory where the command runs (an agent) to a directory of the
 * server, keeping their paths below it. Files are chosen by Ant-style include and exclude patterns
 * (** for any directories, * and ? within a name) on their path below the base directory; with no
 * include pattern every file is included. Files are posted in batches.
 */
public class TransferFilesCommand extends Command {

    private static final long serialVersionUID = 3905813727426890671L;

    /**
     * With 250 matching files, execute posts three requests of 100, 100 and 50 files.
     */
    private static final int BATCH_SIZE = 100;

    private URL fileSubmissionUrl = null;
    private String transferFromBaseDirectoryPath = null;
    private String transferToBaseDirectoryPath = null;
    /**
     * An empty include set means every file is included, while an empty exclude set excludes
     * nothing.
     */
    private Set<String> includePatternStringSet = new HashSet<String>();
    private Set<String> excludePatternStringSet = new HashSet<String>();
    private boolean verbose = false;

    public TransferFilesCommand(Set<String> secureValues) {
        super(secureValues);
    }

    /**
     * @return the number of files sent
     */
    @Override
    public Object execute() throws CommandException {
        if (fileSubmissionUrl == null) {
            throw new CommandException("No file submission URL");
        }
        if (transferFromBaseDirectoryPath == null || transferToBaseDirectoryPath == null) {
            throw new CommandException("Both the source and the destination directory are required");
        }
        // Only the source path is resolved; the destination path goes to the server as given.
        File baseDir = new File(VString.resolve(transferFromBaseDirectoryPath)).getAbsoluteFile();
        println("Sending files from " + baseDir + " to " + transferToBaseDirectoryPath);
        // A missing source directory is not an error: the command reports it and returns 0. A
        // missing URL or path setting throws instead.
        if (!baseDir.isDirectory()) {
            println("Directory " + baseDir + " does not exist; no files to send");
            return Integer.valueOf(0);
        }

        List<Pattern> includes = toPatterns(includePatternStringSet);
        List<Pattern> excludes = toPatterns(excludePatternStringSet);
        Map<String, File> files = new LinkedHashMap<String, File>();
        collect(baseDir, "", includes, excludes, files);

        Map<String, File> batch = new LinkedHashMap<String, File>();
        int sent = 0;
        for (Map.Entry<String, File> file : files.entrySet()) {
            // Abort is checked before each file joins a batch. Batches already posted stay sent,
            // and the exception takes the place of the count.
            if (isAborted()) {
                throw new CommandException("File transfer was aborted");
            }
            if (verbose) {
                println("    " + file.getKey());
            }
            batch.put(file.getKey(), file.getValue());
            if (batch.size() == BATCH_SIZE) {
                send(batch);
                sent += batch.size();
                batch.clear();
            }
        }
        // Sends the remainder. It is skipped when the file count is a multiple of BATCH_SIZE,
        // including zero, so no empty request goes out.
        if (!batch.isEmpty()) {
            send(batch);
            sent += batch.size();
        }
        println("Sent " + sent + " files");
        return Integer.valueOf(sent);
    }

    /**
     * newHttpClient is called again for each batch. A non-2xx answer or an I/O failure becomes a
     * CommandException that ends the whole transfer.
     */
    private void send(Map<String, File> batch) throws CommandException {
        try {
            FileUpload.post(getHttpClientFactory().newHttpClient(), fileSubmissionUrl,
                getAuthTokenHeaderName(), getAuthToken(),
                transferToBaseDirectoryPath, batch);
        }
        catch (IOException e) {
            throw new CommandException("Unable to send files: " + e.getMessage(), e);
        }
    }

    /**
     * Adds the matching files below dir, by their path below the base (with the local separator).
     */
    private void collect(File dir, String relative, List<Pattern> includes, List<Pattern> excludes,
            Map<String, File> result) {
        // listFiles returns null when the directory cannot be read, so such a directory adds
        // nothing and raises no error.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // For base/src/A.java the key is src plus the local separator plus A.java.
                // Matching uses the '/' form src/A.java, so patterns behave the same on every
                // platform.
                String childRelative = relative.length() == 0 ? child.getName()
                    : relative + File.separator + child.getName();
                if (child.isDirectory()) {
                    collect(child, childRelative, includes, excludes, result);
                }
                else if (child.isFile()) {
                    String matchPath = childRelative.replace(File.separatorChar, '/');
                    if ((includes.isEmpty() || matchesAny(includes, matchPath))
                            && !matchesAny(excludes, matchPath)) {
                        result.put(childRelative, child);
                    }
                }
            }
        }
    }

    /**
     * Uses matches, so a pattern must cover the whole relative path, not just part of it.
     */
    private static boolean matchesAny(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> toPatterns(Set<String> patternStrings) {
        List<Pattern> result = new ArrayList<Pattern>();
        if (patternStrings != null) {
            for (String patternString : patternStrings) {
                if (patternString != null && patternString.trim().length() > 0) {
                    result.add(toPattern(patternString.trim()));
                }
            }
        }
        return result;
    }

    /**
     * Turns an Ant-style pattern into a regular expression over '/'-separated paths. A pattern
     * ending in '/' matches everything below that directory.
     */
    static Pattern toPattern(String antPattern) {
        String pattern = antPattern.replace('\\', '/');
        if (pattern.endsWith("/")) {
            pattern = pattern + "**";
        }
        if (pattern.startsWith("/")) {
            pattern = pattern.substring(1);
        }
        StringBuilder regex = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (pattern.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 3;
            }
            else if (pattern.startsWith("**", i)) {
                // A bare ** spans directories: a** matches ab/c.
                regex.append(".*");
                i += 2;
            }
            else if (c == '*') {
                regex.append("[^/]*");
                i++;
            }
            else if (c == '?') {
                regex.append("[^/]");
                i++;
            }
            else {
                // Every other character is quoted on its own, so dots and brackets in the pattern
                // match literally.
                regex.append(Pattern.quote(String.valueOf(c)));
                i++;
            }
        }
        return Pattern.compile(regex.toString());
    }

    public void setFileSubmissionUrl(URL fileSubmissionUrl) {
        this.fileSubmissionUrl = fileSubmissionUrl;
    }

    public void setTransferFromBaseDirectoryPath(String transferFromBaseDirectoryPath) {
        this.transferFromBaseDirectoryPath = transferFromBaseDirectoryPath;
    }

    public void setTransferToBaseDirectoryPath(String transferToBaseDirectoryPath) {
        this.transferToBaseDirectoryPath = transferToBaseDirectoryPath;
    }

    public void setIncludePatternStringSet(Set<String> includePatternStringSet) {
        // The set is copied, so later changes to the caller's set have no effect; null yields an
        // empty set.
        this.includePatternStringSet = new HashSet<String>();
        if (includePatternStringSet != null) {
            this.includePatternStringSet.addAll(includePatternStringSet);
        }
    }

    public void setExcludePatternStringSet(Set<String> excludePatternStringSet) {
        this.excludePatternStringSet = new HashSet<String>();
        if (excludePatternStringSet != null) {
            this.excludePatternStringSet.addAll(excludePatternStringSet);
        }
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}
