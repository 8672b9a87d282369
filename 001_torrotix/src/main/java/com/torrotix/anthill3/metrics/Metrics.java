/*
 * Declares an empty class with no fields or methods.
 */
package com.torrotix.anthill3.metrics;

public class Metrics {
}
