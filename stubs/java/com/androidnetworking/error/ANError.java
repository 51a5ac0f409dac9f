package com.androidnetworking.error;

/**
 * Stand-in for the androidnetworking library, which is not served: why a request failed.
 */
public class ANError extends Exception {
    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
