// Stand-in for the JML MSN Messenger library (net.sf.jml), which no registry serves: it speaks
// one line of text per message over a plain socket to the host and port that the system
// properties net.sf.jml.host and net.sf.jml.port name (localhost and 1863 when unset).
package net.sf.jml;

import java.util.regex.Pattern;

/**
 * An MSN account address.
 */
public final class Email {

    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final String address;

    private Email(String address) {
        this.address = address;
    }

    /**
     * @return the address, or null when the text is not a valid address
     */
    public static Email parseStr(String text) {
        if (text == null || !ADDRESS.matcher(text.trim()).matches()) {
            return null;
        }
        return new Email(text.trim().toLowerCase());
    }

    @Override
    public String toString() {
        return address;
    }
}
