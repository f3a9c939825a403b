/*
 * Stand-in for the maker's API client library (not served by any registry): builds the message
 * that ApiClient.sendMessage sends.
 */
package com.rl2code.api;

import com.rl2code.api.impl.Enums;
import com.rl2code.api.impl.PRMsgAttachParamObj;
import com.rl2code.api.impl.PRMsgObj;

public final class MessageBuilder {

    public static final class Params {
        public String text;
    }

    public final Params params = new Params();
    private final PRMsgObj message = new PRMsgObj();

    public MessageBuilder addAttachment(Enums.ATTACHMENT type, PRMsgAttachParamObj attachment) {
        PRMsgObj.Attachment a = new PRMsgObj.Attachment();
        a.type = type;
        a.params = attachment;
        message.attachments.add(a);
        return this;
    }

    /**
     * The message to the partner; the sender is the account that sends it.
     */
    public PRMsgObj build(int partnerId) {
        message.to = partnerId;
        message.text = params.text == null ? "" : params.text;
        return message;
    }
}
