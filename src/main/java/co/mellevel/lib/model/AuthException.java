package co.mellevel.lib.model;

/**
 * Thrown when the API server refuses the request's auth token.
 */
public class AuthException extends Exception {

    public AuthException(String message) {
        super(message);
    }
}
