/*
 * Computes greatest common divisors with the iterative Euclidean algorithm, and least common
 * multiples from them, in int and long forms that share the same logic. gcd rejects negative input
 * and the pair (0, 0). lcm returns 0 when either argument is zero, before gcd is called.
 */
package com.torrotix.commons.math;

public class EuclideanAlgorithm {
    
    /*
     * Methods
     */
    
    public static int gcd(int a, int b) {
        if (a < 0 || b < 0) {
            throw new IllegalArgumentException("The parameters a and b must be natural numbers.");
        }
        
        if (a == 0 && b == 0) {
            throw new IllegalArgumentException("The parameters a and b must not both be zero!");
        }
        
        // Each pass replaces (a, b) with (b, a mod b) until b reaches 0, and a then holds the
        // result. Example: (12, 18) → (18, 12) → (12, 6) → (6, 0), giving 6. When b starts at 0, a
        // is returned unchanged.
        if (b != 0) {
            do {
                int t = b;
                b = (a % b);
                a = t;
            } while (b != 0);
        }
        
        return a;
    }
    
    public static long gcd(long a, long b) {
        if (a < 0 || b < 0) {
            throw new IllegalArgumentException("The parameters a and b must be natural numbers.");
        }
        
        if (a == 0 && b == 0) {
            throw new IllegalArgumentException("The parameters a and b must not both be zero!");
        }
        
        if (b != 0) {
            do {
                long t = b;
                b = (a % b);
                a = t;
            } while (b != 0);
        }
        
        return a;
    }
    
    public static int lcm(int a, int b) {
        // Returning 0 here means gcd is never called with (0, 0). A negative nonzero argument
        // still makes gcd throw. Example: lcm(4, 6) = (4 / 2) * 6 = 12.
        if (a == 0 || b == 0) {
            return 0;
        }
        
        int gcd = gcd(a, b);
        // divide first so the intermediate product does not overflow
        int lcm = (a / gcd) * b;
        
        return lcm;
    }
    
    public static long lcm(long a, long b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        
        long gcd = gcd(a, b);
        // divide first so the intermediate product does not overflow
        long lcm = (a / gcd) * b;
        
        return lcm;
    }
    
    private EuclideanAlgorithm() {
        super();
    }
}
