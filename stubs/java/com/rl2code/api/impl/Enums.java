/*
 * Stand-in for the maker's API client library (not served by any registry): the API's enums.
 */
package com.rl2code.api.impl;

public final class Enums {

    public enum ONLINE { ONLINE, OFFLINE }

    public enum ATTACHMENT { IMAGE, LOCATION }
}
