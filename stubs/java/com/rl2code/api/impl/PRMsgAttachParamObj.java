/*
 * Stand-in for the maker's API client library (not served by any registry): the parameters of a
 * message attachment (a picture id, or a location).
 */
package com.rl2code.api.impl;

public class PRMsgAttachParamObj {
    public String id;
    public float lat;
    public float longitude;
    public boolean sensor;
}
