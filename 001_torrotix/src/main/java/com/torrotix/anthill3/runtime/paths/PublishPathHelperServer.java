package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A helper class used to determine publish file paths.<br>
 */
public class PublishPathHelperServer extends PublishPathHelper {

    /**
     * Get the path for the base publish directory for the specified job trace.
     *
     * @param jobTrace The job trace to determine the base publish path for.
     * @return String path for the job trace's base publish directory
     */
    @Override
    public String getBasePublishPath(JobTrace jobTrace) {

        // The id is split into three-character directories. For example, id 1234567 gives
        // ${anthill3/publish.dir}/567/234/1.
        return "${anthill3/publish.dir}"
                + File.separator
                + getDirForId(String.valueOf(jobTrace.getId()));
    }


    /**
     * Get the path for the base publish directory for the specified
     * job trace id.
     *
     * @param jobTraceIdStr The job trace id as a string used to determine the base publish path.
     * @return String path for the job trace's base publish directory
     */
    @Override
    public String getBasePublishPath(String jobTraceIdStr) {

        // A string id is checked to stay inside the publish directory, since that text goes
        // straight into the path.
        return requireInPublishDir("${anthill3/publish.dir}"
                + File.separator
                + getDirForId(jobTraceIdStr));
    }


    /**
     * Get the path for the single publish file.
     *
     * @param jobTrace The job trace that the publish file belongs to.
     * @param reportName The publish file name to determine the path for.
     * @return Path for the single publish file.
     */
    @Override
    public String getPublishPath(JobTrace jobTrace, String reportName) {

        // reportName is appended before the whole path is checked, so a name with ".." cannot
        // leave the publish directory.
        return requireInPublishDir(getBasePublishPath(jobTrace)
                + File.separator
                + reportName);
    }


    /**
     * Get the path for the single publish file.
     *
     * @param jobTraceIdStr The job trace id that the publish file belongs to.
     * @param reportName The publish file name to determine the path for.
     * @return Path for the single publish file.
     */
    @Override
    public String getPublishPath(String jobTraceIdStr, String reportName) {

        return requireInPublishDir(getBasePublishPath(jobTraceIdStr)
                + File.separator
                + reportName);
    }


    /**
     * Get a FileInfo for the base publish directory for the specified job trace.
     *
     * @param jobTrace The job trace to determine the base publish FileInfo for.
     * @return FileInfo for the base publish directory
     */
    @Override
    public FileInfo getBasePublishFileInfo(JobTrace jobTrace) {

        return pathToFileInfo(getBasePublishPath(jobTrace));
    }


    /**
     * Get a FileInfo for the base publish directory for the specified job trace id.
     *
     * @param jobTraceIdStr The job trace id as a string used to determine the base publish FileInfo.
     * @return FileInfo for the base publish directory
     */
    @Override
    public FileInfo getBasePublishFileInfo(String jobTraceIdStr) {

        return pathToFileInfo(getBasePublishPath(jobTraceIdStr));
    }


    /**
     * Get a FileInfo for a single publish file.
     *
     * @param jobTrace The job trace that the publish file belongs to.
     * @param reportName The publish file name to determine the FileInfo for.
     * @return FileInfo for the single publish file.
     */
    @Override
    public FileInfo getPublishFileInfo(JobTrace jobTrace, String reportName) {

        return pathToFileInfo(getPublishPath(jobTrace, reportName));
    }


    /**
     * Get a FileInfo for a single publish file.
     *
     * @param jobTraceIdStr The job trace id that the publish file belongs to.
     * @param reportName The publish file name to determine the FileInfo for.
     * @return FileInfo for the single publish file.
     */
    @Override
    public FileInfo getPublishFileInfo(String jobTraceIdStr, String reportName) {

        return pathToFileInfo(getPublishPath(jobTraceIdStr, reportName));
    }


    /**
     * Convert an unresolved path into a non-deep FileInfo.
     *
     * @param unresolvedPath Unresolved path to convert to a FileInfo.
     * @return Non-deep FileInfo corresponding to the path
     */
    private String requireInPublishDir(String unresolvedPath) {
        // Resolves and normalizes both paths, then requires the target under the publish root,
        // compared by whole name elements. Returns the input unchanged and still unresolved, or
        // throws IllegalArgumentException.
        VarService varService = VarService.getInstance();
        Path baseDir = Paths.get(varService.resolve("${anthill3/publish.dir}")).toAbsolutePath().normalize();
        Path target = Paths.get(varService.resolve(unresolvedPath)).toAbsolutePath().normalize();
        if (!target.startsWith(baseDir)) {
            throw new IllegalArgumentException("Path is not inside the publish directory: " + unresolvedPath);
        }
        return unresolvedPath;
    }


    private FileInfo pathToFileInfo(String unresolvedPath) {

        String resolvedPath = VarService.getInstance().resolve(unresolvedPath);

        File file = new File(resolvedPath);
        // Publish FileInfos are always non-deep.
        FileInfo info = new FileInfo(file, unresolvedPath, false);
        return info;
    }


    /**
     * Split the id into directory levels of three characters each,
     * starting from the end of the id.
     */
    private String getDirForId(String id) {

        // Groups are taken from the end of the id. "123456" gives 456/123 and "1234" gives 234/1;
        // no separator follows the group that reaches the start of the id.
        StringBuilder dir = new StringBuilder();

        int end = id.length();
        int start = Math.max(0, end - 3);
        // Runs once per group, ceil(length / 3) times. For example, 7 characters give 3 groups.
        for (int i = 0; (i * 3) < id.length(); i++) {
            dir.append(id.substring(start, end));
            if (end > 3) {
                dir.append(File.separatorChar);
            }
            end = start;
            start = Math.max(0, end - 3);
        }

        return dir.toString();
    }
}
