package com.torrotix.anthill3.domain.persistent;

/**
 * Creates IdentityGenerators for persistent classes.
 */
public abstract class IdentityGeneratorFactory {
    /**
     * Called from IdentityGenerator.getGenerator on a cache miss; the result is then cached.
     */
    public abstract IdentityGenerator createFor(Class clazz);
}
