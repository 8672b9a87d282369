/*
 * Presents a stored log, described by a FileInfo, as an AbstractLogFile. Line counts, line ranges,
 * lines of interest and the input stream are all fetched through the FileInfoService singleton,
 * which is passed the current FileInfo. Readability is set each time the FileInfo is set, from
 * whether it exists, and isEmpty combines that flag with the line count. Whether the log is
 * finished is judged separately on the local file system, through the JavaIoFactory, by looking
 * for a marker file beside the log.
 */
package com.torrotix.commons.logfile;

import com.torrotix.anthill3.services.file.FileInfoService;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.jdkfactory.JavaIoFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileInfoLogFile extends AbstractLogFile {

    private JavaIoFactory javaIoFactory;
    private FileInfo fileInfo;


    public FileInfoLogFile(FileInfo fileInfo){
        this.javaIoFactory = new JavaIoFactory();
        setFileInfo(fileInfo);
    }

    public void close() throws IOException {
        return;
    }

    public long getLineCount() throws IOException {
        return FileInfoService.getInstance().getFileInfoLineCount(getFileInfo());
    }
    public List<Integer> getPostProcessingLinesOfInterest() throws IOException {
        return FileInfoService.getInstance().getFileInfoPostProcessingLinesOfInterest(getFileInfo());
    }
    public String getLines(long start, long end) throws IOException {
        return FileInfoService.getInstance().getFileInfoLines(getFileInfo(), start, end);
    }
    public boolean isEmpty() throws IOException {
        // Short-circuits: when the file is unreadable, the service is never asked for a line
        // count.
        return (!isReadable() || getLineCount() <= 0);
    }

    public OutputStream getOutputStream() throws IOException {
        return null;
    }

    public InputStream getInputStream() throws IOException {
        return FileInfoService.getInstance().getFileInfoAsStream(getFileInfo());
    }

    /**
     * The log counts as finished once no marker file exists beside it. Example: for the path
     * /logs/a.log, the file checked is /logs/a.log.running.
     */
    public boolean isFinished(){
        String logPath = getFileInfo().getPath();
        String runningFlagPath = logPath + ".running";
        JavaIoFactory javaIo = getJavaIoFactory();
        File runningFlagFile = javaIo.newFile(runningFlagPath);
        return !runningFlagFile.exists();
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * Readability is recomputed here, so replacing the FileInfo also refreshes isReadable. A null
     * argument fails on the exists() call, including from the constructor.
     */
    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        setReadable(fileInfo.exists());
    }

    protected JavaIoFactory getJavaIoFactory() {
        return javaIoFactory;
    }

    /**
     * Lets subclasses swap the factory that isFinished uses to build the marker File.
     */
    protected void setJavaIoFactory(JavaIoFactory javaIoFactory) {
        this.javaIoFactory = javaIoFactory;
    }


}
