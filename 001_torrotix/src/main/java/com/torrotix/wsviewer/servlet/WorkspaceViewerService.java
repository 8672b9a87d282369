package com.torrotix.wsviewer.servlet;

/**
 * Serves the workspace of a job to the workspace viewer: the agent that ran the job posts the
 * file tree or a file's content to the given URL.
 */
public interface WorkspaceViewerService {

    /**
     * Has the agent post a part of a workspace file.
     * @param jobTraceId the job whose workspace is read
     * @param postUrl where the agent posts the content
     * @param path the file's path in the workspace
     * @param offset the first byte to send
     * @param length how many bytes to send
     * @param conversion how to convert the content before sending, or null
     */
    public void getFile(long jobTraceId, String postUrl, String path, long offset, long length, String conversion)
        throws Exception;

    /**
     * Has the agent post the file tree of a workspace.
     */
    public void getTree(long jobTraceId, String postUrl) throws Exception;

    /**
     * @return the base URL the agents post to
     */
    public String getPostBaseUrl();
}
