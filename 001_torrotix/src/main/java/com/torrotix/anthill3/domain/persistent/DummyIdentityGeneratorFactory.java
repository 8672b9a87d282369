package com.torrotix.anthill3.domain.persistent;

/**
 * Returns a dummy id generator for any class
 */
public class DummyIdentityGeneratorFactory extends IdentityGeneratorFactory {

    /**
     * Every class gets a new no-op generator; nothing is cached.
     */
    @Override
    public IdentityGenerator createFor(Class clazz) {
        return new DummyIdentityGenerator();
    }

}
