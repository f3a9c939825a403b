/*
 * Stand-in for the maker's API client library (not served by any registry): JSON over HTTP to the
 * server address setting, through the app's HttpFetcher. The stand-in server under stubs/server
 * answers these calls.
 */
package com.rl2code.api;

import com.rl2code.api.impl.Enums;
import com.rl2code.api.impl.PRMsgAttachParamObj;
import com.rl2code.api.impl.PRMsgObj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.core.Account;
import app.util.IoHelper;
import y.ag.HttpFetcher;

public final class ApiClient {

    public PRMsgObj sendMessage(Account account, PRMsgObj message) {
        PRMsgObj result = new PRMsgObj();
        try {
            JSONArray attachments = new JSONArray();
            for (PRMsgObj.Attachment a : message.attachments) {
                attachments.put(new JSONObject().put("type", a.type.name()).put("id", a.params.id)
                        .put("lat", (double) a.params.lat).put("lon", (double) a.params.longitude)
                        .put("sensor", a.params.sensor));
            }
            String body = "from=" + account.userId.get() + "&to=" + message.to + "&text="
                    + URLEncoder.encode(message.text, "UTF-8") + "&attachments="
                    + URLEncoder.encode(attachments.toString(), "UTF-8");
            JSONObject answer = new JSONObject(call("api/send", body));
            result = parse(answer);
        } catch (Exception e) {
            result.setError(String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * The messages between the account's user and the partner, oldest first; null on failure.
     */
    public ArrayList<PRMsgObj> getMessages(Account account, int partnerId) {
        try {
            JSONArray list = new JSONArray(call("api/messages?user=" + account.userId.get() + "&partner=" + partnerId, null));
            ArrayList<PRMsgObj> messages = new ArrayList<PRMsgObj>();
            for (int i = 0; i < list.length(); i++) {
                messages.add(parse(list.getJSONObject(i)));
            }
            return messages;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Removes the message from the account's user's box.
     */
    public boolean deleteMessage(Account account, long messageId) {
        try {
            return new JSONObject(call("api/delete?user=" + account.userId.get() + "&id=" + messageId, null)).optBoolean("ok");
        } catch (Exception e) {
            return false;
        }
    }

    public Boolean grantQuickShare(Account account, int partnerId) {
        try {
            return new JSONObject(call("api/quickshare?user=" + account.userId.get() + "&partner=" + partnerId, null)).optBoolean("ok");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The ids of the account's user's pictures; null on failure.
     */
    public ArrayList<String> getPictures(Account account) {
        try {
            JSONArray list = new JSONArray(call("api/pictures?user=" + account.userId.get(), null));
            ArrayList<String> ids = new ArrayList<String>();
            for (int i = 0; i < list.length(); i++) {
                ids.add(list.getString(i));
            }
            return ids;
        } catch (Exception e) {
            return null;
        }
    }

    private static String call(String path, String form) throws Exception {
        HttpFetcher fetcher = new HttpFetcher(Account.getContext(), 20);
        try {
            HttpFetcher.Result r = form == null ? fetcher.get(path, null)
                    : fetcher.post(path, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
            if (r.stream == null) {
                throw new Exception("HTTP " + r.status);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoHelper.copy(r.stream, out);
            return out.toString("UTF-8");
        } finally {
            fetcher.close();
        }
    }

    private static PRMsgObj parse(JSONObject o) throws Exception {
        PRMsgObj m = new PRMsgObj();
        if (o.has("error")) {
            m.setError(o.getString("error"));
            return m;
        }
        m.id = o.getLong("id");
        m.from = o.optInt("from");
        m.to = o.optInt("to");
        m.text = o.optString("text", "");
        m.time = o.optLong("time");
        JSONArray list = o.optJSONArray("attachments");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            PRMsgObj.Attachment attachment = new PRMsgObj.Attachment();
            attachment.type = Enums.ATTACHMENT.valueOf(a.getString("type"));
            attachment.params = new PRMsgAttachParamObj();
            attachment.params.id = a.optString("id", null);
            attachment.params.lat = (float) a.optDouble("lat");
            attachment.params.longitude = (float) a.optDouble("lon");
            attachment.params.sensor = a.optBoolean("sensor");
            m.attachments.add(attachment);
        }
        return m;
    }
}
