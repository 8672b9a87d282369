package com.torrotix.anthill3.domain.singleton.bugs.accuwork;

/**
 * Marker for bug server technologies that don't use a server URL.
 */
public interface NoServerUrl {

}
