// Stand-in for the jYMSG Yahoo Messenger library (ymsg.network), which no registry serves: it
// speaks one line of text per message over a plain socket to the host and port that the system
// properties ymsg.network.directHost and ymsg.network.directPort name (localhost and 5050 when
// unset).
package ymsg.network;

/**
 * The server refused the login because the account is locked.
 */
public class AccountLockedException extends LoginRefusedException {

    private static final long serialVersionUID = 1L;

    public AccountLockedException(String message) {
        super(message);
    }
}
