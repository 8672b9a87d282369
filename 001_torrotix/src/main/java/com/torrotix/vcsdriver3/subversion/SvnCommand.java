package com.torrotix.vcsdriver3.subversion;

import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.VcsCommand;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base of the Subversion commands: the repository URL, the tags URL and the credentials every
 * svn command line carries.
 */
public abstract class SvnCommand extends VcsCommand {
    private static final long serialVersionUID = 1L;

    private String url;
    private String tagsUrl;
    private String username;
    private String password;

    protected SvnCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getDefaultExecutable() {
        return "svn";
    }

    /**
     * @return an svn command line for the subcommand, with the credentials and the options that
     * keep svn from prompting
     */
    protected CommandLine newSvnCommandLine(String subcommand) {
        CommandLine result = newCommandLine();
        result.addArgument(subcommand);
        result.addArgument("--non-interactive");
        if (username != null && username.length() > 0) {
            result.addArgument("--username", username);
            if (password != null) {
                result.addArgument("--password", password);
                result.addArgument("--no-auth-cache");
            }
        }
        return result;
    }

    /**
     * @return the date as an svn revision ({yyyy-MM-ddTHH:mm:ssZ}, in UTC)
     */
    protected static String toRevision(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "{" + format.format(date) + "}";
    }

    /**
     * @return the URL joined with a child path by exactly one slash
     */
    protected static String join(String url, String child) {
        String result = url;
        if (child != null && child.length() > 0) {
            result = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                + "/" + (child.startsWith("/") ? child.substring(1) : child);
        }
        return result;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTagsUrl() {
        return tagsUrl;
    }

    public void setTagsUrl(String tagsUrl) {
        this.tagsUrl = tagsUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
        addSecureValue(password);
    }
}
