/*
 * Serves one request per connection. It reads a method name and answers OK for a known name, then
 * dispatches to a handler that reads the rest of that request. The authentication handlers create
 * a SessionToken in SessionTokenCache and send it back. The commit, restore, restore-all and
 * delegate handlers first turn a token into a User, write a second OK, then read their payload and
 * run the work inside a UnitOfWork that is closed in finally. A PersistenceException is answered
 * with an error status and a serialized exception. Other exceptions cancel the unit of work and
 * leave as an IOException. An AuthorizationException or SecurityException reaching
 * handleConnection becomes an AUTHORIZATION_EXCEPTION status plus a new AuthorizationException.
 */
package com.torrotix.anthill3.persistence.remoting.devilfish.dvlf;

import com.torrotix.anthill3.domain.authentication.UserEvaluationMarker;
import com.torrotix.anthill3.domain.authtoken.AuthToken;
import com.torrotix.anthill3.domain.authtoken.AuthTokenFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.Authenticator;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.remoting.common.CommitRequest;
import com.torrotix.anthill3.persistence.remoting.common.CommitResponse;
import com.torrotix.anthill3.persistence.remoting.common.SessionToken;
import com.torrotix.anthill3.persistence.remoting.devilfish.RemoteUnitOfWorkService;
import com.torrotix.anthill3.persistence.remoting.devilfish.RemoteUnitOfWorkServiceConstants;
import com.torrotix.anthill3.persistence.remoting.server.SessionTokenCache;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * Protocol for client requests
 * 
 * StatusCode.OK means that the request executed, although the return value may indicate a remote exception was thrown
 * Any other StatusCode implies that the request did not execute and the statuscode should be interpreted by the client
 */
public class RemoteUnitOfWorkServiceHandler implements Handler {
    
    private static final Logger log = Logger.getLogger(RemoteUnitOfWorkServiceHandler.class);

    /**
     * Supplies the results for commit responses, restores and delegate execution; set once by the
     * constructor.
     */
    private RemoteUnitOfWorkService service = null;
    
    public RemoteUnitOfWorkServiceHandler(RemoteUnitOfWorkService service) {
        this.service = service;
    }

    /**
     * A client reads one status after the method name, then whatever the chosen handler writes.
     * For example, a COMMIT with an unknown token gets OK, then AUTHORIZATION_EXCEPTION and an
     * AuthorizationException.
     */
    public void handleConnection(InputStream in, OutputStream out, SocketAddress remoteAddress) throws IOException, ClassNotFoundException {
        String msgType = NetworkUtils.readServiceMethodName(in);
        try {
            // TODO: Log the remote username
            log.debug("Handling Connection from " + remoteAddress + " action " + msgType);
            
            if ("CREATE".equals(msgType)) {
                // This OK only accepts the method name; the handler writes its own statuses after
                // it.
                NetworkUtils.writeStatus(StatusCode.OK, out);
                doAuthenticate(in, out);
                
            } else if ("COMMIT".equals(msgType)) {
                NetworkUtils.writeStatus(StatusCode.OK, out);
                doCommit(in, out);
                
            } else if ("RESTORE".equals(msgType)) {
                NetworkUtils.writeStatus(StatusCode.OK, out);
                doRestore(in, out);
                
            } else if ("RESTORE_ALL".equals(msgType)) {
                NetworkUtils.writeStatus(StatusCode.OK, out);
                doRestoreAll(in, out);
                
            } else if ("EXEC_DELEGATE".equals(msgType)) {
                NetworkUtils.writeStatus(StatusCode.OK, out);
                doExecDelegate(in, out);
                
            } else if ("CLOSE".equals(msgType)) {
                NetworkUtils.writeStatus(StatusCode.OK, out);
                doClose(in, out);
                
            } else if ("SWITCH_USER".equals(msgType)) {
                NetworkUtils.writeStatus(StatusCode.OK, out);
                doSwitchUser(in, out);
                
            } else if ("AUTHENTICATE_GUEST".equals(msgType)) {
                NetworkUtils.writeStatus(StatusCode.OK, out);
                doAuthenticateGuest(in, out);
                
            } else if ("AUTHENTICATE_TOKEN".equals(msgType)) {
                NetworkUtils.writeStatus(StatusCode.OK, out);
                doAuthenticateToken(in, out, remoteAddress);
                
            } else {
                // For an unknown name only this status is written and the rest of the input is
                // left unread.
                StatusCode status = StatusCode.SERVICE_METHOD_NOT_FOUND;
                NetworkUtils.writeStatus(status , out);
            }
        }
        catch (AuthorizationException e) {
            log.error(e.getMessage(), e);
            StatusCode status = RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION;
            NetworkUtils.writeStatus(status , out);
            // The caught exception is logged with its stack trace, but the client receives a fresh
            // AuthorizationException carrying only the message.
            NetworkUtils.writeObject(new AuthorizationException(e.getMessage()), out);
        }
        catch (SecurityException e) {
            // TODO: Should we have a separate exception for this?
            log.error(e.getMessage(), e);
            // A SecurityException gets the same status and reply shape as an
            // AuthorizationException.
            StatusCode status = RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION;
            NetworkUtils.writeStatus(status , out);
            NetworkUtils.writeObject(new AuthorizationException(e.getMessage()), out);
        }
    }

    /**
     * Resolves a client token to its User through SessionTokenCache. A token the cache does not
     * know gives an AuthorizationException before any second OK is written.
     */
    private User lookupTokenUser(SessionToken token)
            throws AuthorizationException {
        
        User user = SessionTokenCache.getInstance().lookupTokenUser(token);
        if (user == null) {
            throw new AuthorizationException("Invalid session.");
        }
        return user;
    }

    /**
     * Reads the token, writes OK once it resolves, then reads the CommitRequest. The reply is OK
     * plus the CommitResponse from the service, or PERSISTENCE_EXCEPTION plus the
     * PersistenceException itself.
     */
    private void doCommit(InputStream in, OutputStream out) throws IOException, ClassNotFoundException, AuthorizationException {
        SessionToken token = (SessionToken) NetworkUtils.readObject(in);
        User user = lookupTokenUser(token);
        NetworkUtils.writeStatus(StatusCode.OK , out);
        
        CommitRequest request = (CommitRequest) NetworkUtils.readObject(in);
 
        CommitResponse result = null;
        CommitRequestUnitOfWork cruow = null;
        UnitOfWork uow = null;
        try {
            cruow = new CommitRequestUnitOfWork(user, request);
            // The wrapper's own commit0 throws, so the changes are committed through this copy.
            uow = UnitOfWork.copy(cruow);

            uow.commit();

            // Build response before guts of uow close
            result = service.getCommitResponse(request);
            
            StatusCode status = StatusCode.OK;
            NetworkUtils.writeStatus(status, out);
            NetworkUtils.writeObject(result, out);
        }
        catch (PersistenceException e) {
            StatusCode status = RemoteUnitOfWorkServiceConstants.PERSISTENCE_EXCEPTION;
            rewriteException(out, e, uow, status, e);
        }
        catch (Exception e) {
            // handleException cancels the copy and throws an IOException that handleConnection
            // does not catch, so no status follows.
            handleException(e, uow);
        }
        finally {
            // Both are closed. The wrapper is closed even when copy failed and uow is still null.
            if (cruow != null) {
                cruow.close();
            }
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Reads the token, then the class and the Long id in that order. The reply is written only
     * after commit succeeds, so a failing commit sends PERSISTENCE_EXCEPTION instead of the
     * result.
     */
    private void doRestore(InputStream in, OutputStream out) throws IOException, ClassNotFoundException, AuthorizationException {
        SessionToken token = (SessionToken) NetworkUtils.readObject(in);
        User user = lookupTokenUser(token);
        NetworkUtils.writeStatus(StatusCode.OK , out);
        
        Class<? extends Persistent> clazz = (Class<? extends Persistent>) NetworkUtils.readObject(in);
        Long id = (Long) NetworkUtils.readObject(in);
        
        Persistent result = null;
        UnitOfWork uow = null;
        try {
            // The unit of work is opened for the requesting user before the service call and
            // committed after it.
            uow = UnitOfWork.create(user);

            result = service.restore(user, clazz, id);
            
            uow.commit();
            
            StatusCode status = StatusCode.OK;
            NetworkUtils.writeStatus(status, out);
            NetworkUtils.writeObject(result, out);
        }
        catch (PersistenceException e) {
            StatusCode status = RemoteUnitOfWorkServiceConstants.PERSISTENCE_EXCEPTION;
            rewriteException(out, e, uow, status, e);
        }
        catch (Exception e) {
            handleException(e, uow);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }
    
    /**
     * Same sequence as doRestore, but reads only a class and replies with every instance the
     * service returns as an array.
     */
    private void doRestoreAll(InputStream in, OutputStream out) throws IOException, ClassNotFoundException, AuthorizationException {
        SessionToken token = (SessionToken) NetworkUtils.readObject(in);
        User user = lookupTokenUser(token);
        NetworkUtils.writeStatus(StatusCode.OK , out);
        
        Class<? extends Persistent> clazz = (Class<? extends Persistent>) NetworkUtils.readObject(in);
        
        Persistent[] result = null;
        UnitOfWork uow = null;
        try {
            uow = UnitOfWork.create(user);

            result = service.restoreAll(user, clazz);
            
            uow.commit();

            StatusCode status = StatusCode.OK;
            NetworkUtils.writeStatus(status, out);
            NetworkUtils.writeObject(result, out);
       }
        catch (PersistenceException e) {
            StatusCode status = RemoteUnitOfWorkServiceConstants.PERSISTENCE_EXCEPTION;
            rewriteException(out, e, uow, status, e);
        }
        catch (Exception e) {
            handleException(e, uow);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Unlike the restores, opens the unit of work with createAndAudit. A delegate result that is
     * not Serializable fails the cast with ClassCastException, which handleException turns into an
     * IOException.
     */
    private void doExecDelegate(InputStream in, OutputStream out) throws IOException, ClassNotFoundException, AuthorizationException {
        SessionToken token = (SessionToken) NetworkUtils.readObject(in);
        User user = lookupTokenUser(token);
        NetworkUtils.writeStatus(StatusCode.OK , out);
        
        Delegate delegate = (Delegate) NetworkUtils.readObject(in); 

        Serializable result = null;
        UnitOfWork uow = null;
        try {
            uow = UnitOfWork.createAndAudit(user);
            
            result = (Serializable) service.executeDelegate(user, delegate);
            
            uow.commit();

            NetworkUtils.writeStatus(StatusCode.OK, out);
            NetworkUtils.writeObject(result, out);
       }
        catch (PersistenceException e) {
            StatusCode status = RemoteUnitOfWorkServiceConstants.PERSISTENCE_EXCEPTION;
            rewriteException(out, e, uow, status, e);
        }
        catch (Exception e) {
            handleException(e, uow);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Needs no valid user. The token is removed from the cache whatever it maps to, and only a
     * single OK is written.
     */
    private void doClose(InputStream in, OutputStream out) throws IOException, ClassNotFoundException {
        SessionToken token = (SessionToken) NetworkUtils.readObject(in);
        SessionTokenCache.getInstance().removeToken(token);

        StatusCode status = StatusCode.OK;
        NetworkUtils.writeStatus(status, out);
    }

    /**
     * Reads the username, then the password. It authenticates inside a unit of work owned by the
     * system user and replies with a new SessionToken.
     */
    private void doAuthenticate(InputStream in, OutputStream out) throws IOException, ClassNotFoundException, AuthorizationException {
        String username = (String)NetworkUtils.readObject(in);
        String password = (String)NetworkUtils.readObject(in);
        
        UnitOfWork uow = null;
        try {
            uow = UnitOfWork.create(UserFactory.getSystemUser());

            User user = null; 

            // XXX: Need to determine if it's ok to switch the thread to User.system 
            // that is done in the L/D files and other locations. 
            UserEvaluationMarker.enable();
            try {
                // The finally block disables UserEvaluationMarker even when authentication throws.
                user = Authenticator.getInstance().authenticateUser(null, username, password);
            }
            finally {
                UserEvaluationMarker.disable();
            }
            SessionToken token = SessionTokenCache.getInstance().createToken(user);
            
            // Do this just before committing
            uow.commit();

            StatusCode status = StatusCode.OK;
            NetworkUtils.writeStatus(status, out);
            NetworkUtils.writeObject(token, out);
        }
        catch (PersistenceException e) {
            // Persistence failures during login reach the client as AUTHORIZATION_EXCEPTION with
            // an AuthorizationException, not as PERSISTENCE_EXCEPTION.
            StatusCode status = RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION;
            AuthorizationException ae = new AuthorizationException(e.getMessage());
            rewriteException(out, e, uow, status, ae);
        }
        catch (AuthorizationException e) {
            // The unit of work is cancelled here; rethrowing lets handleConnection write
            // AUTHORIZATION_EXCEPTION after the dispatch OK.
            logAndCancel(e, uow);
            throw e;
        }
        catch (Exception e) {
            handleException(e, uow);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }


    /**
     * For doing authentication that is handled outside of the persistence layer
     * AuthToken is stored in the persistence layer.
     * 
     * @param in
     * @param out
     * @param remoteAddress
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws AuthorizationException
     */
    private void doAuthenticateToken(InputStream in, OutputStream out, SocketAddress remoteAddress)
            throws IOException, ClassNotFoundException, AuthorizationException {
        
        // The client sends only the auth token value as a String.
        String authTokenValue = (String) NetworkUtils.readObject(in);
        UnitOfWork uow = null;
        try {
            uow = UnitOfWork.create(UserFactory.getSystemUser());
            
            User user = null; 
            
            AuthTokenFactory tokenFactory = AuthTokenFactory.getInstance();
            AuthToken authToken = tokenFactory.restoreForToken(authTokenValue);
            // A token that is not found or has expired leaves user null, which leads to the
            // LoginException below.
            if (authToken != null && !authToken.isExpired()) {
                user  = UserFactory.getInstance().restore(authToken.getUserId());
            }
            
            if (user == null) {
                throw new LoginException("User Principal not found after login");
            }
            // A stored but inactive user is refused in the same way as a missing one.
            if (user.isInactive()) {
                throw new LoginException("User is inactive");
            }
            
            String host = remoteAddress.toString();
            // For an InetSocketAddress the host name is used, which may require a reverse lookup.
            // Other address types fall back to toString.
            if (remoteAddress instanceof InetSocketAddress) {
                host = ((InetSocketAddress) remoteAddress).getHostName();
            }
            // The last-used update happens before commit.
            tokenFactory.updateLastUsedForToken(authToken, host);
            
            SessionToken sessionToken = SessionTokenCache.getInstance().createToken(user);
            
            // Do this just before committing
            uow.commit();

            StatusCode status = StatusCode.OK;
            NetworkUtils.writeStatus(status, out);
            NetworkUtils.writeObject(sessionToken, out);
        }
        catch (PersistenceException e) {
            StatusCode status = RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION;
            AuthorizationException ae = new AuthorizationException(e.getMessage());
            rewriteException(out, e, uow, status, ae);
        }
        catch (LoginException e) {
            log.error(e.getMessage(), e);
            // LoginException is logged and rethrown as AuthorizationException, which
            // handleConnection answers with AUTHORIZATION_EXCEPTION.
            throw new AuthorizationException(e.getMessage());
        }
        catch (Exception e) {
            handleException(e, uow);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }


    /**
     * Reads nothing beyond the method name. It creates a guest user's token inside a system-user
     * unit of work.
     */
    private void doAuthenticateGuest(InputStream in, OutputStream out) throws IOException, AuthorizationException {
        UnitOfWork uow = null;
        try {
            uow = UnitOfWork.create(UserFactory.getSystemUser());

            User user = Authenticator.getInstance().authenticateGuest();
            SessionToken token = SessionTokenCache.getInstance().createToken(user);
            
            StatusCode status = StatusCode.OK;
            NetworkUtils.writeStatus(status, out);
            NetworkUtils.writeObject(token, out);
        }
        catch (PersistenceException e) {
            StatusCode status = RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION;
            AuthorizationException ae = new AuthorizationException(e.getMessage());
            rewriteException(out, e, uow, status, ae);
        }
        catch (Exception e) {
            handleException(e, uow);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }

    /**
     * Reads the old token and a User object. Only a caller whose token resolves to a user for whom
     * isAdmin or isAnthill holds may switch.
     */
    private void doSwitchUser(InputStream in, OutputStream out) throws IOException, ClassNotFoundException {
        SessionToken oldtoken = (SessionToken) NetworkUtils.readObject(in);
        User newUser = (User) NetworkUtils.readObject(in);

        // Could the user be deleted between here and creating the new token?
        User oldUser = SessionTokenCache.getInstance().lookupTokenUser(oldtoken);
        // A null old user also takes this branch; the message then reads "(current user is null)".
        if (oldUser == null || (!oldUser.isAdmin() && !oldUser.isAnthill())) {
            StatusCode status = RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION;
            NetworkUtils.writeStatus(status , out);
            
            String currentUname = (oldUser == null) ? null : oldUser.getName();
            NetworkUtils.writeObject(new AuthorizationException("Only Admin can switch users " 
                    + "(current user is " + currentUname + ")"), out); 
        }
        else {
            User storedUser = null;
            UnitOfWork uow = null;
            try {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
                // Only the id of the client-sent User is used. The token is built from the stored
                // copy, so a missing or null id leaves storedUser null.
                if (newUser != null && newUser.getId() != null) {
                    storedUser = UserFactory.getInstance().restore(newUser.getId());
                }
                uow.commit();
            }
            catch (Exception e) {
                // A failed restore throws an IOException here, so the request ends without a
                // status after the dispatch OK.
                handleException(e, uow);
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }

            if (storedUser == null) {
                NetworkUtils.writeStatus(RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION, out);
                NetworkUtils.writeObject(new AuthorizationException("User to switch to was not found"), out);
                return;
            }

            // The old token is invalidated only after the target user has been found, so a failed
            // switch keeps the caller's session.
            SessionTokenCache.getInstance().removeToken(oldtoken);

            NetworkUtils.writeStatus(StatusCode.OK, out);
            
            SessionToken token = SessionTokenCache.getInstance().createToken(storedUser);
            NetworkUtils.writeObject(token, out);
        }
    }
    
    /**
     * Cancels and logs e, then sends status and s. The object sent may differ from e, as when a
     * PersistenceException is answered with an AuthorizationException.
     */
    private void rewriteException(OutputStream out, Exception e, UnitOfWork uow, StatusCode status, Serializable s) throws IOException {
        logAndCancel(e, uow);
        NetworkUtils.writeStatus(status, out);
        NetworkUtils.writeObject(s, out);
    }
    
    /**
     * Only the exception's toString reaches the IOException message; the stack trace goes to the
     * log.
     */
    private void handleException(Exception e, UnitOfWork uow) throws IOException {
        logAndCancel(e, uow);
        throw new IOException("Exception occurred: " + e.toString());
    }
    
    private void logAndCancel(Exception e, UnitOfWork uow) {
        log.error(e.getMessage(), e);
        // uow is null when creating the unit of work itself threw, so there is nothing to cancel.
        if (uow != null) {
            try {
                uow.cancel();
            }
            catch (PersistenceException pe) {
                // a failed cancel is ignored
            }
        }
    }
}
