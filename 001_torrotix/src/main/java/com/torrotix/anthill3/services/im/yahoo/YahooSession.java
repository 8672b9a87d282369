package com.torrotix.anthill3.services.im.yahoo;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

import ymsg.network.AccountLockedException;
import ymsg.network.ConnectionHandler;
import ymsg.network.DirectConnectionHandler;
import ymsg.network.LoginRefusedException;
import ymsg.network.Session;

/**
 * Sub-class of the Y!M {@link Session} class that handles autoReconnect if the Session is ever disconnected.
 */
public class YahooSession extends Session {
    /** Log4j logger */
    private static Logger log = Logger.getLogger(YahooSession.class);

    private boolean autoReconnect = true;
    private String userName = null;
    private String password = null;
    private String lastLoginExceptionMessage = null;
    /**
     * 0 until the first attempt, 2 after a successful login(), 3 after a failed one. The listener
     * reconnects only on 2.
     */
    private int previousStatus = 0;
    
    public YahooSession() {
        super(new DirectConnectionHandler());
        // Only this constructor registers the reconnecting listener. A session built with a
        // ConnectionHandler ignores autoReconnect unless a listener is added elsewhere.
        this.addSessionListener(new YahooSessionListener(this));
    }

    public YahooSession(ConnectionHandler conn) {
        super(conn);
    }

    /**
     * Performs the actual login operation (blocking operation).  Performs
     * only if the session status is 0 or 3.
     */
    public void login() {
        // For any other status the call does nothing and leaves the last message and previous
        // status unchanged.
        if (getSessionStatus () == 0
         || getSessionStatus () == 3) {
            try {
                // A reset() on the Session is necessary before the Session can do a second login().
                this.reset();
                
                this.login(userName, password);
                // An empty string marks the last attempt as successful, while null means no
                // attempt has been made.
                lastLoginExceptionMessage = "";
                previousStatus = 2;
            }
            catch (Exception e) {
                previousStatus = 3;
                log.warn("Yahoo Messenger unable to login: " + e.toString());
                lastLoginExceptionMessage = getExceptionMessage(e);
            }
        }
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return A message representing what happened last time an Exception occurred during login().
     */
    public String getLastLoginExceptionMessage() {
        return lastLoginExceptionMessage;
    }

    public void setLastLoginExceptionMessage(String lastLoginExceptionMessage) {
        this.lastLoginExceptionMessage = lastLoginExceptionMessage;
    }

    public int getPreviousStatus() {
        return previousStatus;
    }
    
    /**
     * Gets a message for an Exception.  For known exception types the
     * exception's class determines the message; otherwise the exception's
     * own message is used.
     */
    private String getExceptionMessage(Exception e) {
        // Null input gives a null message.
        String result = null;
        if (e != null) {
            if (e instanceof IllegalStateException) {
                result = "User already logged in!";
            }
            else if (e instanceof UnknownHostException) {
                result = "Unknown host: " + e.getMessage();
            }
            else if (e instanceof IOException) {
                result = "Login timed out!";
            }
            else if (e instanceof AccountLockedException) {
                result = "Account is locked!";
            }
            else if (e instanceof LoginRefusedException) {
                result = "Login was refused, check username and password!";
            }
            else {
                result = e.getMessage();
            }
        }
        return result;
    }

    public void sendMessage(String userName, String message) throws IllegalStateException, IOException {
        try {
            super.sendMessage(userName, message);
        }
        catch (Exception e) {
            // Any send failure triggers one reset, login and retry. login() swallows its own
            // failure, so a failed reconnect shows up as the retry's exception, which propagates.
            log.debug(e, e);
            // The Y! library does not reconnect automatically, so reconnect and retry once.
            this.reset();
            this.login();
            super.sendMessage(userName, message);
        }
    }
}
