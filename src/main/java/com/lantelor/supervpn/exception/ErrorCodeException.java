package com.lantelor.supervpn.exception;

/**
 * A failure that carries the server's code.
 */
public class ErrorCodeException extends RuntimeException {
    private String code;

    public ErrorCodeException(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
