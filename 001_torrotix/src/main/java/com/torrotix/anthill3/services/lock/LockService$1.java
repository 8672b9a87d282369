/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torrotix.anthill3.services.lock;

class LockService$1
{
}
