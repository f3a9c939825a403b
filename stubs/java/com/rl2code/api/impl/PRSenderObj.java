/*
 * Stand-in for the maker's API client library (not served by any registry): the sender of a
 * message as the API describes it.
 */
package com.rl2code.api.impl;

public class PRSenderObj {
    public int id;
    public String name;
    public String picIdentifier;
    public Location location;

    public static class Location {
        public String name;
        public boolean sensor;
    }
}
