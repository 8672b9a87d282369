/*
 * Client-side half of the unit-of-work service, which makes one remote call per method over a
 * fresh socket taken from ServiceEndpointUtils for the stored endpoint. Each call writes the
 * service name and an operation name, then its arguments, and reads a status code that decides
 * whether the next object is the result or a serialized exception to rethrow locally. A session
 * token obtained from one of the authenticate methods, or from switchUser, is the shared state:
 * commit, restore, restoreAll and executeDelegate send it first and send their payload only after
 * an OK status. close tells the server the session is over and clears the token. Every public call
 * is synchronized, so the token cannot change partway through an exchange.
 */
package com.torrotix.anthill3.persistence.remoting.devilfish;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.Delegate;
import com.torrotix.anthill3.persistence.remoting.common.CommitRequest;
import com.torrotix.anthill3.persistence.remoting.common.CommitResponse;
import com.torrotix.anthill3.persistence.remoting.common.SessionToken;
import com.torrotix.commons.net.SocketClosingInputStream;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpointUtils;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class RemoteUnitOfWorkServiceClient {
    /**
     * Used only by handleException, to log the local call stack when an unknown status arrives.
     */
    private static final Logger log = Logger.getLogger(RemoteUnitOfWorkServiceClient.class);

    /**
     * Referenced so the status codes are initialized together with this class
     */
    private static final StatusCode ae = RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION;
    /**
     * Paired with ae. PERSISTENCE_EXCEPTION is the status that handleException turns into a
     * PersistenceException.
     */
    private static final StatusCode pe = RemoteUnitOfWorkServiceConstants.PERSISTENCE_EXCEPTION;

    /**
     * Find the service provider
     */
    private DvlfServiceEndpoint endpoint = null;

    /**
     * Store the session token so that we can make server calls
     */
    private SessionToken token = null;

    /**
     * Only stores the endpoint; no connection is opened until a remote method is called.
     */
    public RemoteUnitOfWorkServiceClient(DvlfServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public String getServiceName() {
        return RemoteUnitOfWorkServiceConstants.SERVICE_NAME;
    }

    /**
     * Null until an authenticate method succeeds and again after close; switchUser replaces it.
     */
    public SessionToken getSessionToken() {
        return token;
    }

    public User getUser() {
        // Null whenever no session is held, so callers can use it as a cheap "logged in?" check
        // without a server round trip.
        return (token != null ? token.getUser() : null);
    }

    /**
     * Authenticates with a user name and password and stores the returned session token.
     */
    public synchronized void authenticate(String username, String password)
            throws AuthorizationException, IOException, InternalServiceException {
        if (token != null) {
            // @todo throw an exception?
        }

        Socket socket = null;
        OutputStream output = null;

        // Each call gets its own connection. The socket input is wrapped in a
        // SocketClosingInputStream and buffered, and the closeInputStream calls later in this
        // method act on that wrapped stream.
        socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);

        output = socket.getOutputStream();
        BufferedOutputStream out     = new BufferedOutputStream(output);
        SocketClosingInputStream input = new SocketClosingInputStream(socket);
        BufferedInputStream       in  = new BufferedInputStream(input);

        // The order is fixed and must match the server's reads: service name, then the CREATE
        // operation, then username, then password.
        NetworkUtils.writeServiceName(getServiceName(), out, in);
        NetworkUtils.writeServiceMethodName(RemoteUnitOfWorkServiceConstants.CREATE, out, in);
        NetworkUtils.writeObject(username, out);
        NetworkUtils.writeObject(password, out);

        // The status decides what the next serialized object is: a SessionToken for OK, an
        // AuthorizationException for the authorization code, or an InternalServiceException for
        // INTERNAL_ERROR.
        StatusCode status = NetworkUtils.readStatus(in);

        if (StatusCode.OK.equals(status)) {
            try {
                // Replaces any token already held, since the earlier non-null check takes no
                // action.
                token = (SessionToken) NetworkUtils.readObject(in);
                ServiceEndpointUtils.getInstance().closeInputStream(in);
            }
            catch (ClassNotFoundException e) {
                // A ClassNotFoundException means the client cannot load a class the server sent.
                // It is not a declared exception, so it is wrapped as unchecked.
                throw new IllegalStateException(e);
            }
        }
        else if (RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION.equals(status)) {
            /// @todo Create a serialized exception?
            AuthorizationException exception = null;

            try {
                exception = (AuthorizationException)NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            // The server-side exception is rethrown here as if it happened locally. The stored
            // token is left untouched, so a failed re-authentication keeps the previous session.
            throw exception;
        }
        else if (StatusCode.INTERNAL_ERROR.equals(status)) {
            InternalServiceException exception = null;

            try {
                exception = (InternalServiceException) NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else {
            // Any other status, including PERSISTENCE_EXCEPTION, which this method does not map,
            // becomes an InternalServiceException without anything further being read from the
            // stream.
            throw new InternalServiceException("Unrecognized status code from service: " + status);
        }
    }

    /**
     * Authenticates with an authentication token and stores the returned session token.
     */
    public synchronized void authenticate(String authToken)
            throws AuthorizationException, IOException, InternalServiceException {
        if (this.token != null) {
            // @todo throw an exception?
        }

        Socket socket = null;
        OutputStream output = null;

        // Same exchange as the username/password form, but the operation is AUTHENTICATE_TOKEN and
        // its single argument is the authentication token string.
        socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);

        output = socket.getOutputStream();
        BufferedOutputStream out     = new BufferedOutputStream(output);
        SocketClosingInputStream input = new SocketClosingInputStream(socket);
        BufferedInputStream       in  = new BufferedInputStream(input);

        NetworkUtils.writeServiceName(getServiceName(), out, in);
        NetworkUtils.writeServiceMethodName(RemoteUnitOfWorkServiceConstants.AUTHENTICATE_TOKEN, out, in);
        NetworkUtils.writeObject(authToken, out);

        StatusCode status = NetworkUtils.readStatus(in);

        if (StatusCode.OK.equals(status)) {
            try {
                // On success the returned session token replaces this.token in the same way as the
                // password login.
                this.token = (SessionToken) NetworkUtils.readObject(in);
                ServiceEndpointUtils.getInstance().closeInputStream(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        else if (RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION.equals(status)) {
            /// @todo Create a serialized exception?
            AuthorizationException exception = null;

            try {
                exception = (AuthorizationException)NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else if (StatusCode.INTERNAL_ERROR.equals(status)) {
            InternalServiceException exception = null;

            try {
                exception = (InternalServiceException) NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else {
            // Unknown statuses are reported the same way as in the other authenticate methods,
            // with the status text in the message.
            throw new InternalServiceException("Unrecognized status code from service: " + status);
        }
    }

    /**
     * Authenticates as guest and stores the returned session token.
     */
    public synchronized void authenticateAsGuest() throws AuthorizationException, IOException, InternalServiceException {
        if (token != null) {
            // @todo continue to use current token or get a new one?
        }

        Socket socket = null;
        OutputStream output = null;

        // Guest login follows the same connect, header and status pattern as the other
        // authenticate methods.
        socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);

        output = socket.getOutputStream();
        BufferedOutputStream out     = new BufferedOutputStream(output);
        SocketClosingInputStream input = new SocketClosingInputStream(socket);
        BufferedInputStream       in  = new BufferedInputStream(input);

        NetworkUtils.writeServiceName(getServiceName(), out, in);
        // No arguments follow the operation name; the server answers straight away with a status
        // and, on OK, a SessionToken.
        NetworkUtils.writeServiceMethodName(RemoteUnitOfWorkServiceConstants.AUTHENTICATE_GUEST, out, in);

        StatusCode status = NetworkUtils.readStatus(in);

        if (StatusCode.OK.equals(status)) {
            try {
                token = (SessionToken) NetworkUtils.readObject(in);
                ServiceEndpointUtils.getInstance().closeInputStream(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        else if (RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION.equals(status)) {
            /// @todo Create a serialized exception?
            AuthorizationException exception = null;

            try {
                exception = (AuthorizationException)NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else if (StatusCode.INTERNAL_ERROR.equals(status)) {
            InternalServiceException exception = null;

            try {
                exception = (InternalServiceException) NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else {
            throw new InternalServiceException("Unrecognized status code from service: " + status);
        }
    }

    /**
     * Send a commit request to the remote server
     *
     * @param request the parameters for the new/updated objects
     * @return response with the id and version of the new/updated objects
     * @throws AuthorizationException
     * @throws PersistenceException
     * @throws IOException
     */
    public synchronized CommitResponse commit(CommitRequest request)
            throws AuthorizationException, PersistenceException, IOException, InternalServiceException {
        // Fails with AuthorizationException before any connection is opened if no session token is
        // held.
        assertToken();

        CommitResponse result = null;

        Socket socket = null;
        OutputStream output = null;

        socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);

        output = socket.getOutputStream();
        BufferedOutputStream out     = new BufferedOutputStream(output);
        SocketClosingInputStream input = new SocketClosingInputStream(socket);
        BufferedInputStream       in  = new BufferedInputStream(input);

        NetworkUtils.writeServiceName(getServiceName(), out, in);
        NetworkUtils.writeServiceMethodName(RemoteUnitOfWorkServiceConstants.COMMIT, out, in);
        // First phase: only the token is sent, and the server answers with a status before the
        // request is written. A rejected session therefore ends the call without serializing the
        // commit request.
        NetworkUtils.writeObject(token, out);

        StatusCode status = NetworkUtils.readStatus(in);

        if (StatusCode.OK.equals(status)) {
            // Second phase: the request is written only after the token was accepted, and a second
            // status reports the outcome of the commit itself.
            NetworkUtils.writeObject(request, out);

            status = NetworkUtils.readStatus(in);

            if (StatusCode.OK.equals(status)) {
                try {
                    // A CommitResponse holds the new ids and versions in the same order as the
                    // arrays in the request, as built by
                    // RemoteUnitOfWorkService.getCommitResponse.
                    result = (CommitResponse)NetworkUtils.readObject(in);
                    ServiceEndpointUtils.getInstance().closeInputStream(in);
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            else {
                // handleException throws on every branch, so control never falls through to the
                // return with a null result.
                handleException(status, in);
            }
        }
        else {
            handleException(status, in);
        }

        // Reached only when both statuses were OK.
        return result;
    }

    /**
     * Send a restore request to the remote server
     *
     * @param clazz the class of the object
     * @param id the id of the object
     * @return the restored object
     * @throws AuthorizationException
     * @throws PersistenceException
     * @throws IOException
     */
    public synchronized Persistent restore(Class clazz, Long id)
            throws AuthorizationException, PersistenceException, IOException, InternalServiceException {
        // Same two-phase pattern as commit: the token first, then the class and id once the token
        // is accepted.
        assertToken();

        Persistent result = null;

        Socket socket = null;
        OutputStream output = null;

        socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);

        output = socket.getOutputStream();
        BufferedOutputStream out     = new BufferedOutputStream(output);
        SocketClosingInputStream input = new SocketClosingInputStream(socket);
        BufferedInputStream       in  = new BufferedInputStream(input);

        NetworkUtils.writeServiceName(getServiceName(), out, in);
        NetworkUtils.writeServiceMethodName(RemoteUnitOfWorkServiceConstants.RESTORE, out, in);
        NetworkUtils.writeObject(token, out);

        StatusCode status = NetworkUtils.readStatus(in);

        if (StatusCode.OK.equals(status)) {
            // Write the class and the id for the request
            NetworkUtils.writeObject(clazz, out);
            // The class is written before the id, and the server must read them in that order. For
            // example, restoring id 42 of some class sends the Class object followed by the Long
            // 42.
            NetworkUtils.writeObject(id, out);

            status = NetworkUtils.readStatus(in);

            if (StatusCode.OK.equals(status)) {
                try {
                    // The server's reply is cast to Persistent; any other type would fail here
                    // with a ClassCastException.
                    result = (Persistent)NetworkUtils.readObject(in);
                    ServiceEndpointUtils.getInstance().closeInputStream(in);
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            else {
                handleException(status, in);
            }
        }
        else {
            handleException(status, in);
        }

        // Reached only on the double-OK path, because any other status ends in a thrown exception
        // from handleException.
        return result;
    }

    /**
     * Send a restore all request to the remote server
     *
     * @param clazz the class of the object
     * @return the restored objects
     * @throws AuthorizationException
     * @throws PersistenceException
     * @throws IOException
     */
    public synchronized Persistent[] restoreAll(Class clazz)
            throws AuthorizationException, PersistenceException, IOException, InternalServiceException {
        // Like restore, but only the class is sent in the second phase.
        assertToken();

        Persistent[] result = null;

        Socket socket = null;
        OutputStream output = null;

        socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);

        output = socket.getOutputStream();
        BufferedOutputStream out     = new BufferedOutputStream(output);
        SocketClosingInputStream input = new SocketClosingInputStream(socket);
        BufferedInputStream       in  = new BufferedInputStream(input);

        NetworkUtils.writeServiceName(getServiceName(), out, in);
        NetworkUtils.writeServiceMethodName(RemoteUnitOfWorkServiceConstants.RESTORE_ALL, out, in);
        NetworkUtils.writeObject(token, out);

        StatusCode status = NetworkUtils.readStatus(in);

        if (StatusCode.OK.equals(status)) {
            // Write the class for the request
            NetworkUtils.writeObject(clazz, out);

            status = NetworkUtils.readStatus(in);

            if (StatusCode.OK.equals(status)) {
                try {
                    // Java array covariance lets a serialized array of a Persistent subclass pass
                    // this cast. An array of any unrelated type fails with ClassCastException.
                    result = (Persistent[]) NetworkUtils.readObject(in);
                    ServiceEndpointUtils.getInstance().closeInputStream(in);
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            else {
                handleException(status, in);
            }
        }
        else {
            handleException(status, in);
        }

        return result;
    }

    /**
     * Send the request to execute a delegate to the server
     *
     * @param delegate
     * @return the object(s) returned by executing the delegate
     * @throws AuthorizationException
     * @throws PersistenceException
     * @throws IOException
     */
    public synchronized Object executeDelegate(Delegate delegate)
            throws AuthorizationException, PersistenceException, IOException, InternalServiceException {
        // Same token-then-payload pattern; the delegate object itself is serialized and sent to
        // the server to run.
        assertToken();

        Object result = null;

        Socket socket = null;
        OutputStream output = null;

        socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);

        output = socket.getOutputStream();
        BufferedOutputStream out     = new BufferedOutputStream(output);
        SocketClosingInputStream input = new SocketClosingInputStream(socket);
        BufferedInputStream       in  = new BufferedInputStream(input);

        NetworkUtils.writeServiceName(getServiceName(), out, in);
        NetworkUtils.writeServiceMethodName(RemoteUnitOfWorkServiceConstants.EXEC_DELEGATE, out, in);
        NetworkUtils.writeObject(token, out);

        StatusCode status = NetworkUtils.readStatus(in);

        if (StatusCode.OK.equals(status)) {
            // Write the delegate for the request
            NetworkUtils.writeObject(delegate, out);

            status = NetworkUtils.readStatus(in);

            if (StatusCode.OK.equals(status)) {
                try {
                    // Returned without a cast, because the delegate decides the result type.
                    result = NetworkUtils.readObject(in);
                    ServiceEndpointUtils.getInstance().closeInputStream(in);
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            else {
                handleException(status, in);
            }
        }
        else {
            handleException(status, in);
        }

        return result;
    }

    /**
     * Indicates to the server that the server may free up resources
     * held for this session.
     */
    public synchronized void close()
            throws AuthorizationException, IOException, InternalServiceException {
        // With no token there is no session to end, so no connection is made and the method only
        // clears the field. Calling close twice is therefore harmless.
        if (token != null) {
            Socket socket = null;
            OutputStream output = null;

            socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);

            output = socket.getOutputStream();
            BufferedOutputStream out     = new BufferedOutputStream(output);
            SocketClosingInputStream input = new SocketClosingInputStream(socket);
            BufferedInputStream       in  = new BufferedInputStream(input);

            NetworkUtils.writeServiceName(getServiceName(), out, in);
            NetworkUtils.writeServiceMethodName(RemoteUnitOfWorkServiceConstants.CLOSE, out, in);
            NetworkUtils.writeObject(token, out);

            StatusCode status = NetworkUtils.readStatus(in);

            // A non-OK status is mapped by handleException. A PersistenceException is wrapped as
            // unchecked because this signature does not declare it.
            if (!StatusCode.OK.equals(status)) {
                try {
                    handleException(status, in);
                }
                catch (PersistenceException e) {
                    // Convert to runtime, close does not declare PersistenceException
                    throw new PersistenceRuntimeException(e.toString(), e);
                }
            }
            // Reached only on an OK status, since handleException always throws.
            ServiceEndpointUtils.getInstance().closeInputStream(in);
        }

        // Cleared only when no exception escaped, so a failed close leaves the token in place and
        // the call can be retried.
        token = null;
    }

    /**
     * Reads the exception sent by the server for the given status and throws it.
     */
    private void handleException(StatusCode status, BufferedInputStream in)
            throws AuthorizationException, PersistenceException, IOException, InternalServiceException {
        // A null status means no recognizable code was read. Whatever Exception the server sent is
        // still read, and it is rethrown wrapped in an IllegalStateException.
        if (status == null) {
            Exception exception = null;

            try {
                exception = (Exception)NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            throw new IllegalStateException(exception);
        }
        else if (RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION.equals(status)) {
            AuthorizationException exception = null;

            try {
                exception = (AuthorizationException)NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else if (RemoteUnitOfWorkServiceConstants.PERSISTENCE_EXCEPTION.equals(status)) {
            PersistenceException exception = null;

            try {
                exception = (PersistenceException)NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else if (StatusCode.INTERNAL_ERROR.equals(status)) {
            InternalServiceException exception = null;

            try {
                exception = (InternalServiceException) NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else {
            // This throwaway exception is never thrown. It exists only so the log records the
            // client stack that received the unknown status.
            Exception e = new Exception("stacktrace");
            log.info(e.getMessage(), e);

            throw new InternalServiceException("Unrecognized status code from service: " + status);
        }
    }

    /**
     * Checks only the local field; it makes no server call. An expired token is therefore reported
     * by the server's status, not here.
     */
    private void assertToken()
            throws InternalServiceException, IOException, AuthorizationException {
        if (token == null) {
            throw new AuthorizationException("Client not authenticated");
        }
    }

    public synchronized void switchUser(User user)
            throws AuthorizationException, IOException, InternalServiceException {
        // Unlike the commit pattern, this sends the token and the target user together and reads a
        // single status.
        assertToken();

        Socket socket = ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
        OutputStream output = socket.getOutputStream();

        BufferedOutputStream out     = new BufferedOutputStream(output);
        SocketClosingInputStream input = new SocketClosingInputStream(socket);
        BufferedInputStream       in  = new BufferedInputStream(input);

        NetworkUtils.writeServiceName(getServiceName(), out, in);
        NetworkUtils.writeServiceMethodName(RemoteUnitOfWorkServiceConstants.SWITCH_USER, out, in);
        NetworkUtils.writeObject(token, out);
        // The User object is serialized after the token, and the server must read them in that
        // order.
        NetworkUtils.writeObject(user, out);

        StatusCode status = NetworkUtils.readStatus(in);

        if (StatusCode.OK.equals(status)) {
            try {
                // The server returns a new session token for the switched user. It replaces the
                // old one, so later calls and getUser act as that user.
                token = (SessionToken) NetworkUtils.readObject(in);

                ServiceEndpointUtils.getInstance().closeInputStream(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        else if (RemoteUnitOfWorkServiceConstants.AUTHORIZATION_EXCEPTION.equals(status)) {
            /// @todo Create a serialized exception?
            AuthorizationException exception = null;

            try {
                exception = (AuthorizationException)NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else if (StatusCode.INTERNAL_ERROR.equals(status)) {
            InternalServiceException exception = null;

            try {
                exception = (InternalServiceException) NetworkUtils.readObject(in);
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            ServiceEndpointUtils.getInstance().closeInputStream(in);
            throw exception;
        }
        else {
            // As in the authenticate methods, PERSISTENCE_EXCEPTION is not mapped here and ends up
            // as an InternalServiceException.
            throw new InternalServiceException("Unrecognized status code from service: " + status);
        }
    }
}
