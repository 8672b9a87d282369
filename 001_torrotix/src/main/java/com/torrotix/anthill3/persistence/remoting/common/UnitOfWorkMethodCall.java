package com.torrotix.anthill3.persistence.remoting.common;

import com.torrotix.anthill3.domain.security.AuthorizationException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.persistence.remoting.server.SessionTokenCache;
import com.torrotix.devilfish.services.method.MethodCall;

import java.lang.reflect.InvocationTargetException;

/**
 * This wrapper class extends the plain old MethodCall class so that the
 * UnitOfWork can be bound to the calling thread with the user from the 
 * session token of the calling client using the remote service API.
 *
 */
public class UnitOfWorkMethodCall
extends MethodCall {
	/**
	 * Instance variable
	 */
	private SessionToken token = null;
	
	/**
	 * Constructor
	 * @param methodCall
	 * @param token
	 */
	public UnitOfWorkMethodCall(MethodCall methodCall, SessionToken token) {
		// Copies the wrapped call's method, types, arguments and target so this call runs the same
		// method.
		super(methodCall.getMethodName(), methodCall.getParameterTypes(), methodCall.getArguments(), methodCall.getTargetObjectSelector());
		
		this.token = token;
	}

	/**
	 * @see MethodCall#invoke()
	 */
	public Object invoke()
	throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		UnitOfWork uow = null;
		try {
			// The user comes from the server's token cache, not from the token's own user field.
			User user = SessionTokenCache.getInstance().lookupTokenUser(token);
			if (user == null) {
				throw new AuthorizationException("Invalid session.");
			}

			// A fresh unit of work exists for the whole of the invocation.
			uow = UnitOfWork.createAndAudit(user);
		
			return super.invoke();
		} catch (AuthorizationException e) {
			// invoke may only throw reflection exceptions, so an invalid session is reported as
			// IllegalAccessException.
			throw new IllegalAccessException(e.getMessage());
		} finally {
			// The unit of work is closed on every path, including failures inside the invoked
			// method.
			if (uow != null) {
				uow.close();
			}
		}
	}
}
