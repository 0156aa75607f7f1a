/*
 * Requests new messages, either across all chats or for one chat, and parses the reply into
 * Message objects. The single-argument constructor leaves the chat id null, which makes
 * getParameters return null so no chatId is sent; getHeaders adds authorization from the token.
 * MessagesParser expects a top-level JSON array rather than an object. It filters required fields
 * the same way as the history parser and wraps JSON and date failures in
 * ResponseJSONFormatException.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.TimeConverter;
import com.dorbetor.megafleet.java.models.Message;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpGet;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNewMessagesRequest extends MFHttpGet {
    private String megafleetToken_;
    private String chatId_;

    public GetNewMessagesRequest(String megafleetToken) {
        this(megafleetToken, null);
    }

    public GetNewMessagesRequest(String megafleetToken, String chatId) {
        megafleetToken_ = megafleetToken;
        chatId_ = chatId;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://api.service.example/api/Message/New";
    }

    @Override
    public Map<String, String> getParameters() {
        // Stays null unless a chat id was given, so with no chat id the request has no parameter
        // map at all.
        Map<String, String> parameters = null;
        if (chatId_ != null) {
            parameters = new HashMap<>();
            parameters.put("chatId", chatId_);
        }
        return parameters;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }



    public static class MessagesParser extends MFHttpRequestResultParser<List<Message>> {
        private static final String TAG = "MegaFleet - " + MessagesParser.class.getName();

        @CheckForNull
        @Override
        protected List<Message> parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            // Only an MFHttpStringEntity is accepted; any other entity type throws
            // ClassCastException here.
            String content = ((MFHttpStringEntity)entity).getContent();
            List<Message> messages = new ArrayList<>();
            JSONArray jsonArray;
            try {
                // The body must be a JSON array at top level; an object here throws JSONException.
                jsonArray = new JSONArray(content);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // isNull is checked first because optString would return the text "null" for a
                    // JSON null. Any empty id skips the entry instead of failing the parse.
                    String id = jsonObject.isNull("Id") ? "" : jsonObject.optString("Id");
                    String chatId = jsonObject.isNull("ChatId") ? "" : jsonObject.optString("ChatId");
                    String senderId = jsonObject.isNull("SenderId") ? "" : jsonObject.optString("SenderId");
                    String fileUrl = jsonObject.isNull("FileUrl") ? "" : jsonObject.optString("FileUrl");

                    if (id.isEmpty() || chatId.isEmpty() || senderId.isEmpty() || fileUrl.isEmpty()) {
                        continue;  // skip message with required fields missed
                    }

                    // A missing CreateDateTime, or one TimeConverter can't parse, aborts the
                    // entire list through the catch blocks below.
                    String createDateTimeString = jsonObject.getString("CreateDateTime");
                    long createDatetimeTimeInMilliseconds = TimeConverter.getDateTimeInMillisecondsByString(createDateTimeString);
                    // Absent flags, or flags that can't be coerced to a boolean, default to false.
                    boolean isNew = jsonObject.optBoolean("IsNew");
                    boolean isRead = jsonObject.optBoolean("IsRead");

                    messages.add(new Message(id, chatId, senderId, createDatetimeTimeInMilliseconds, fileUrl, isNew, isRead));
                }
                // Returns an empty list, not null, when no entry survives the filter.
                return messages;
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            } catch (ParseException e) {
                Log.e(TAG, "Failed to parse date: " + e.getMessage());
                throw new ResponseJSONFormatException("Failed to parse date: " + e.getMessage());
            }
        }
    }
}
