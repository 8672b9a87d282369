/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

class TestTrendView$1 {
}
