package com.torrotix.anthill3.persistence;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.Exceptions;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This will run an operation that performs DB updates with the given user. Note, this should only be used in trusted code where there is no
 * worry of escalated permissions. 
 * 
 */
public class UnitOfWorkImpersonator {
    
    private final User user;
    
    public UnitOfWorkImpersonator(User user) {
        Check.nonNull(user, "user");
        this.user = user;
    }
    
    public void run(Runnable runnable) {
        Check.nonNull(runnable, "runnable");
        
        // This handler rethrows failures wrapped in a RuntimeException. Without it,
        // UnitOfWorkRunnable would discard errors raised by the runnable or by the commit.
        Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                throw new RuntimeException(e);
            }
        };
        
        new UnitOfWorkRunnable(user, runnable, h).run();
    }
    
    public <T> T call(final Callable<T> callable) throws Exception {
        Check.nonNull(callable, "callable");
        
        final AtomicReference<Object> ref = new AtomicReference<Object>();
        
        // The callable's result, or what it throws, is stored in ref. Its exceptions also leave
        // run(), so the unit of work is not committed when the callable fails.
        Runnable r = new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    ref.set(callable.call());
                }
                catch (Throwable t) {
                    ref.set(t);
                    throw new RuntimeException(t);
                }
            }
        };
        
        // A failed commit or close reaches only this handler. It is kept in ref unless the
        // callable's own failure is already there, so it is thrown below instead of the value.
        Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                if (!(ref.get() instanceof Throwable)) {
                    ref.set(e);
                }
            }
        };
        
        new UnitOfWorkRunnable(user, r, h).run();
        
        Object o = ref.get();
        if (o instanceof Throwable) {
            // A captured Throwable goes to Exceptions.throwIt and is never returned as a value.
            Exceptions.throwIt((Throwable) o);
        }
        
        @SuppressWarnings("unchecked")
        T t = (T) o;
        
        return t;
    }
}
