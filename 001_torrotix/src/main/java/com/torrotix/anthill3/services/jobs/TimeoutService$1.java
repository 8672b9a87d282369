/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torrotix.anthill3.services.jobs;

class TimeoutService$1 {}
