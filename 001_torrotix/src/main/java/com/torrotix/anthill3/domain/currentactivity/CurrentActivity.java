/*
 * Abstract Persistent base with no members, named as the delegates' target class.
 */
package com.torrotix.anthill3.domain.currentactivity;

import com.torrotix.anthill3.domain.persistent.Persistent;

abstract class CurrentActivity 
implements Persistent {
    private static final long serialVersionUID = 1L;
}
