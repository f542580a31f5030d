package com.garvatia.app.net;

/**
 * A failed API call: the envelope's business code (1001 no server, 1002 session expired,
 * 2000 network or format failure), the message shown to the user, and the HTTP status (0 when
 * no response came back).
 */
public class ApiException extends Exception {
    public final int code;
    public final int status;

    public ApiException(int code, String message, int status) {
        super(message);
        this.code = code;
        this.status = status;
    }

    /** The session is no longer valid: the stored credentials should be dropped. */
    public boolean unauthorized() {
        return code == 1002 || status == 401;
    }
}
