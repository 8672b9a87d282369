package com.torrotix.anthill3.command.upgrade;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.http.HttpClientFactory;
import com.torrotix.commons.util.http.TimeoutUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * Performs an upgrade by getting the package from the
 * specified Ant-Hill 3 URL. The content of the URL stream is stored
 * to a file specified inside the path. 
 */
public class GetUpgradeCommand extends Command {
    private static final long serialVersionUID = 1L;
    
    /** Logger */
    private static final Logger log = Logger.getLogger(
            GetUpgradeCommand.class);
    
    private String upgradeUrl;
    private String upgradePath;
    
    /**
     * Constructor.
     */
    public GetUpgradeCommand(Set<String> secureValues) {
        super(secureValues);
    }
    
    /**
     * Gets the upgradeUrl
     */
    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    /**
     * Sets the upgradeUrl
     */
    public void setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
    }

    /**
     * Gets the upgradePath
     */
    public String getUpgradePath() {
        return upgradePath;
    }

    /**
     * Sets the upgradePath
     */
    public void setUpgradePath(String upgradePath) {
        this.upgradePath = upgradePath;
    }

    /**
     * Method from Command.
     * Executes this command.
     * 
     * @return null An upgrade has no result.
     * @throws CommandException If any exceptions occur when trying to
     *                          download the upgrade.
     */
    public Object execute() throws CommandException {

        try {
            DefaultHttpClient httpClient = newHttpClient();

            int timeoutRetryCount = TimeoutUtil.getTimeoutRetryCount();
            
            int trial = 0;
            while (true) {
                try {
                    doTransfer(httpClient);
                    break;
                }
                catch (InterruptedIOException e) {
                    // clean up the package so that it doesn't try to upgrade on a half-dled package
                    File upgradeFile = new File(getUpgradePath());
                    boolean deleted = upgradeFile.delete();
                    if (!deleted) {
                        log.warn("Deletion of " + upgradeFile.getPath() + " failed after encountering an error!");
                    }

                    if (trial >= timeoutRetryCount) {
                        throw e;
                    }
                    trial++;
                }
            }
        }
        catch (Exception e) {
            throw new CommandException("Upgrade download failed: " +
                                        e.getMessage(), e);
        }
        
        return null;
    }
    
    
    /**
     * Does the actual transfer.
     * 
     * @param   httpClient          The HTTP client.
     * @throws  IOException         If an I/O error occurs.
     */
    protected void doTransfer(DefaultHttpClient httpClient) throws IOException {
        HttpGet get = newGetMethod();
        
        try {
            HttpResponse resp = getUpgradeInputStream(httpClient, get);
            InputStream in = resp.getEntity().getContent();
            
            try {
                OutputStream out = getUpgradeOutputStream();
                
                try {
                    copyUpgrade(in, out);
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
        }
        finally {
            if (get != null) {
                get.releaseConnection();
            }
        }
    }
    
    
    /**
     * Copies the upgrade.
     * 
     * @param   in                  The input stream to copy.
     * @param   out                 The output stream to copy.
     * @throws  IOException         If an I/O error occurs.
     */
    protected void copyUpgrade(InputStream in, OutputStream out)
    throws IOException {
        byte[] buffer = new byte[512];
        
        for (int readCount = in.read(buffer); readCount != -1; readCount = in.read(buffer)) {
            out.write(buffer, 0, readCount);
        }
    }
    
    
    /**
     * Gets the upgrade input stream as a response.
     * 
     * @param   httpClient          The HTTP client.
     * @param   get                 The GET method to fetch the response.
     * @throws  IOException         If an I/O error occurs.
     */
    protected HttpResponse getUpgradeInputStream(DefaultHttpClient httpClient, HttpGet get)
    throws IOException {
        return httpClient.execute(get);
    }
    
    
    /**
     * Creates a new GET method.
     */
    protected HttpGet newGetMethod() {
        HttpGet get = new HttpGet(getUpgradeUrl());
        return get;
    }
    
    
    /**
     * Creates a new HTTP client.
     */
    protected DefaultHttpClient newHttpClient() {
        return getHttpClientFactory().newHttpClient();
    }
    
    
    /**
     * Gets the output stream for the upgrade.
     * 
     * @throws  IOException         If an I/O error occurs.
     */
    protected OutputStream getUpgradeOutputStream()
    throws IOException {
        return new BufferedOutputStream(new FileOutputStream(getUpgradePath()));
    }
    
    
    /**
     * Gets the factory used to create the HTTP client.
     */
    @Override
    protected HttpClientFactory getHttpClientFactory() {
        return super.getHttpClientFactory();
    }
}
