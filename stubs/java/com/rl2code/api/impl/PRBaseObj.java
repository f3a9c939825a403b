/*
 * Stand-in for the maker's API client library (not served by any registry): the base of every
 * API answer, which may carry an error.
 */
package com.rl2code.api.impl;

public class PRBaseObj {
    private String error;

    public boolean hasError() {
        return error != null;
    }

    public void setError(String error) {
        this.error = error;
    }
}
