/*
 * Stand-in for the maker's API client library (not served by any registry): one message as the
 * API gives it.
 */
package com.rl2code.api.impl;

import java.util.ArrayList;

public class PRMsgObj extends PRBaseObj {
    public long id;
    public int from;
    public int to;
    public String text = "";
    public long time;
    public ArrayList<Attachment> attachments = new ArrayList<Attachment>();

    public static class Attachment {
        public Enums.ATTACHMENT type;
        public PRMsgAttachParamObj params;
    }
}
