package com.torrotix.anthill3.domain.stamp.pickle;

import com.torrotix.anthill3.domain.pickle.PickleUpdater;

/**
 * Increments the last run of digits and keeps the surrounding text. "1.2.9-b" becomes "1.2.10-b",
 * and "rel-007" becomes "rel-8" because leading zeros are lost.
 */
public class DefaultPickleUpdater
extends PickleUpdater {
    private static final long serialVersionUID = 7694405135445365053L;

    /**
     * A single shared instance is enough; the class holds no state.
     */
    private static DefaultPickleUpdater instance =
        new DefaultPickleUpdater();
    
    public static DefaultPickleUpdater getInstance() {
        return instance;
    }

    public String calcUpdatedValue(String inInput) {
        String result = null;

        int i = 0;
        int j = 0;

        if (inInput != null) {
            StringBuffer b = new StringBuffer(inInput);
            i = b.length();
            
            //Search backwards from the last character, breaking out
            //if a digit is seen
            while (i > 0) {
                if (Character.isDigit(b.charAt(i-1))) {
                    break;
                }
                i--;
            }
    
            // i > 0 means a digit was found. j then walks back to the start of that digit run.
            if (i > 0) {
                //then, search backwards from the current position to see if the
                //rest of the digits are there!
                j = i;
                while (j > 0) {
                    if (!Character.isDigit(b.charAt(j-1))) {
                        break;
                    }
                    j--;
                }
            }
            
            //re-write the pickle!
            Long lastDigits;
            try {
                lastDigits = Long.parseLong(b.substring(j, i));
                lastDigits = 1L + lastDigits;
                result = b.substring(0, j) + String.valueOf(lastDigits) +
                    b.substring(i, b.length());
            }
            catch (@SuppressWarnings("unused")NumberFormatException nfe) {
                // Null input, input without digits (empty substring), and digit runs too long for
                // a long all give null.
                result = null;
            }
        }

        return result;
    }
}
