package com.torrotix.vcsdriver3.cvsdriver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts a password into a pserver CVSROOT, so that the cvs client needs no login:
 * ":pserver:joe@host:/cvsroot" with password "secret" becomes ":pserver:joe:secret@host:/cvsroot".
 */
public final class CvsPassword {

    /** method (with its options), user, optional password, then host and path */
    private static final Pattern PSERVER_ROOT = Pattern.compile("^(:pserver[^:]*:)([^:@]*)(?::[^@]*)?@(.*)$");

    private CvsPassword() {
    }

    /**
     * @return the CVSROOT with the password set (replacing one already there); the root as it is
     * when it is not a pserver root with a user, or when the password is null
     */
    public static String addPasswordToCvsRoot(String cvsRoot, String password) {
        String result = cvsRoot;
        if (cvsRoot != null && password != null) {
            Matcher m = PSERVER_ROOT.matcher(cvsRoot);
            if (m.matches()) {
                result = m.group(1) + m.group(2) + ":" + password + "@" + m.group(3);
            }
        }
        return result;
    }
}
