/*
 * Read-only holder pairing an API error's status code with its message text.
 */
package com.syvilix.generalutils;

public class APIError {

    private int code = 0;
    private String message = "";

    public APIError() {
    }

    public int status() {
        return code;
    }

    public String message() {
        return message;
    }
}
