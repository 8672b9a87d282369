package com.torrotix.anthill3.domain.agent;

/**
 * Marker type that is never instantiated. A constructor call passing <code>(CreationConstructor)
 * null</code> states that a brand-new object is being created, and selects the superclass
 * constructor taking an object rather than the one taking the boolean "is new" flag used when
 * restoring.
 */
public final class CreationConstructor {

    private CreationConstructor() {
    }
}
