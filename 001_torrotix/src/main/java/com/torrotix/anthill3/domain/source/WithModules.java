package com.torrotix.anthill3.domain.source;

/**
 * Marker interface for source configurations that use modules
 */
public interface WithModules {

}
