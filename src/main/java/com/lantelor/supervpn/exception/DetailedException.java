package com.lantelor.supervpn.exception;

/**
 * A failure with a message for the user and a detail, such as the upgrade URL.
 */
public class DetailedException extends RuntimeException {
    private String detail;

    public DetailedException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
