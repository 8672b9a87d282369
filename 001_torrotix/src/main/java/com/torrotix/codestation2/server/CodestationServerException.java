package com.torrotix.codestation2.server;

/**
 * A Codestation request the server could not satisfy. The code tells the kind of failure, in the
 * manner of an HTTP status: 204 unknown artifact set, 403 no permission, 421 project not found,
 * 422 build life not found, 423 incomplete project lookup, 428 missing set name, 500 server error.
 */
public class CodestationServerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public CodestationServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
