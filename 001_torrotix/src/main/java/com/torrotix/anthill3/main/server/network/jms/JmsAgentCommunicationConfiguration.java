/*
 * Holds the JMS agent communication settings: the broker configuration URL, the broker URL,
 * whether to start the broker, a default timeout, and the command-result timeout and retry count.
 * load fills all six from named variables in a VarService. The other methods are plain getters and
 * setters, so values can also be set without calling load.
 */
package com.torrotix.anthill3.main.server.network.jms;

import com.torrotix.devilfish.services.var.VarService;

public class JmsAgentCommunicationConfiguration {


    protected static final String BROKER_CONFIG_URL_PROPERTY = "sys/install.server.brokerConfigUrl";
    protected static final String BROKER_URL_PROPERTY = "sys/install.server.brokerUrl";
    protected static final String START_BROKER_PROPERTY = "sys/install.server.startBroker";
    protected static final String DEFAULT_TIMEOUT_PROPERTY = "sys/install.server.defaultTimeout";
    protected static final String CMDRESULT_TIMEOUT_PROPERTY = "sys/install.server.cmdResultTimeout";
    protected static final String MAX_CMDRESULT_RETRIES_PROPERTY = 
        "sys/install.server.maxCmdResultRetries";

    private String brokerConfigUrl;
    private String brokerUrl;
    private boolean startBroker;
    private long defaultTimeout; 
    private long commandResultTimeout;
    private int maxCommandResultRetries; 

    
    public long getCommandResultTimeout() {
        return commandResultTimeout;
    }

    
    public void setCommandResultTimeout(long commandResultTimeout) {
        this.commandResultTimeout = commandResultTimeout;
    }

    
    public int getMaxCommandResultRetries() {
        return maxCommandResultRetries;
    }

    
    public void setMaxCommandResultRetries(int maxCommandResultRetries) {
        this.maxCommandResultRetries = maxCommandResultRetries;
    }

    
    /**
     * Fields are set in the order of the calls below, so a failure part-way through leaves the
     * earlier fields updated and the later ones unchanged.
     */
    public void load(VarService varService) {
        setBrokerConfigUrl(varService.getVarValue(BROKER_CONFIG_URL_PROPERTY));
        setBrokerUrl(varService.getVarValue(BROKER_URL_PROPERTY));
        // Boolean.valueOf gives true only for "true" in any letter case, so null, "yes" or "1" all
        // give false.
        setStartBroker(Boolean.valueOf(varService.getVarValue(START_BROKER_PROPERTY)));
        // Long.valueOf throws NumberFormatException on a null or non-numeric value such as "30s",
        // and load stops there. The two URLs and startBroker are already set at that point; this
        // field and the two after it keep their old values.
        setDefaultTimeout(Long.valueOf(varService.getVarValue(DEFAULT_TIMEOUT_PROPERTY)));
        setCommandResultTimeout(Long.valueOf(varService.getVarValue(CMDRESULT_TIMEOUT_PROPERTY)));
        setMaxCommandResultRetries(
            Integer.valueOf(varService.getVarValue(MAX_CMDRESULT_RETRIES_PROPERTY)));
    }
    

    public String getBrokerConfigUrl() {
        return brokerConfigUrl;
    }

    
    public String getBrokerUrl() {
        return brokerUrl;
    }
    
    
    public boolean isStartBroker() {
        return startBroker;
    }
    
    
    public long getDefaultTimeout() {
        return defaultTimeout;
    }
    
    
    public void setBrokerConfigUrl(String brokerConfigUrl) {
        this.brokerConfigUrl = brokerConfigUrl;
    }
    
    
    public void setBrokerUrl(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    
    public void setStartBroker(boolean startBroker) {
        this.startBroker = startBroker;
    }

    
    public void setDefaultTimeout(long messageExpiration) {
        this.defaultTimeout = messageExpiration;
    }
}
