/*
 * Declares an empty abstract base type, persisted as a dependent object and serializable.
 */
package com.torrotix.anthill3.domain.repository;

import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;

public abstract class RepositoryModule
extends AbstractPersistentDependent
implements Serializable {
}
