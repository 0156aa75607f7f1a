/*
 * Requests the message history of one chat, optionally one page at a time, and provides two
 * parsers for its responses. The constructor fixes the chat id and paging, getParameters turns
 * them into query parameters, and getHeaders adds authorization from the token.
 * MessagesHistoryStartDateParser reads only the MessagesRemovedBeforeDate field as epoch
 * milliseconds. MessagesHistoryParser turns the Result array into Message objects and drops
 * incomplete entries. Both parsers convert JSON and date failures into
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesHistoryMFHttpRequest extends MFHttpGet {
    /**
     * Sentinel for pageSize_ meaning no paging; only pageSize_ is compared against it, and
     * pageNumber_ is never checked.
     */
    private static final int NO_PAGING = -1;
    private String megafleetToken_;
    private String chatIdOnServer_;
    private int pageSize_;
    private int pageNumber_;


    public GetMessagesHistoryMFHttpRequest(String megafleetToken, String chatIdOnServer) {
        // The two-argument form asks for the whole history by setting both paging fields to
        // NO_PAGING.
        this(megafleetToken, chatIdOnServer, NO_PAGING, NO_PAGING);
    }

    public GetMessagesHistoryMFHttpRequest(String megafleetToken, String chatIdOnServer, int pageSize, int pageNumber) {
        megafleetToken_ = megafleetToken;
        chatIdOnServer_ = chatIdOnServer;
        pageSize_ = pageSize;
        pageNumber_ = pageNumber;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://api.service.example/api/Message/History";
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("chatId", chatIdOnServer_);
        // Paging parameters are added as a pair only when pageSize_ is set. For example, pageSize
        // 20 and page 3 give pageSize=20 and page=3 besides chatId. With pageSize_ at -1, page is
        // omitted whatever pageNumber_ holds.
        if (pageSize_ != NO_PAGING) {
            parameters.put("pageSize", String.valueOf(pageSize_));
            parameters.put("page", String.valueOf(pageNumber_));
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



    public static class MessagesHistoryStartDateParser extends MFHttpRequestResultParser<Long> {
        private static final String TAG = "MegaFleet - " + MessagesHistoryStartDateParser.class.getName();
        /**
         * The pattern has no zone field, so the text is read in the device's default time zone.
         * The milliseconds part is mandatory, and parse ignores any characters after it.
         */
        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        @CheckForNull
        @Override
        protected Long parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            String content = ((MFHttpStringEntity)entity).getContent();
            JSONObject resultJson;
            try {
                resultJson = new JSONObject(content);
                // getString throws JSONException if the key is missing; the parsed Date is
                // returned as milliseconds since the epoch.
                String startTimeString = resultJson.getString("MessagesRemovedBeforeDate");
                return DATE_FORMAT.parse(startTimeString).getTime();
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            } catch (ParseException e) {
                Log.e(TAG, "Failed to parse date: " + e.getMessage());
                throw new ResponseJSONFormatException("Failed to parse date: " + e.getMessage());
            }
        }
    }

    public static class MessagesHistoryParser extends MFHttpRequestResultParser<List<Message>> {
        private static final String TAG = "MegaFleet - " + MessagesHistoryParser.class.getName();

        @CheckForNull
        @Override
        protected List<Message> parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            String content = ((MFHttpStringEntity)entity).getContent();
            List<Message> messages = new ArrayList<>();
            JSONObject resultJsonObject;
            try {
                resultJsonObject = new JSONObject(content);
                // The messages sit under the Result key of the top-level object; a missing key or
                // a non-array value throws JSONException.
                JSONArray messagesJsonArray = resultJsonObject.getJSONArray("Result");
                for (int i = 0; i < messagesJsonArray.length(); i++) {
                    JSONObject messageJsonObject = messagesJsonArray.getJSONObject(i);

                    // isNull is checked first because optString turns a JSON null into the text
                    // "null". Null or absent ids become empty strings, so the check below drops
                    // the entry.
                    String id = messageJsonObject.isNull("Id") ? "" : messageJsonObject.optString("Id");
                    String chatId = messageJsonObject.isNull("ChatId") ? "" : messageJsonObject.optString("ChatId");
                    String senderId = messageJsonObject.isNull("SenderId") ? "" : messageJsonObject.optString("SenderId");
                    String fileUrl = messageJsonObject.isNull("FileUrl") ? "" : messageJsonObject.optString("FileUrl");

                    if (id.isEmpty() || chatId.isEmpty() || senderId.isEmpty() || fileUrl.isEmpty()) {
                        continue;  // skip message with required fields missed
                    }

                    // Unlike the four ids, CreateDateTime is required: a missing value or an
                    // unparseable date throws and fails the whole response, not just this entry.
                    String createDateTimeString = messageJsonObject.getString("CreateDateTime");
                    long createDatetimeTimeInMilliseconds = TimeConverter.getDateTimeInMillisecondsByString(createDateTimeString);
                    // optBoolean yields false when the flag is absent or can't be coerced to a
                    // boolean.
                    boolean isNew = messageJsonObject.optBoolean("IsNew");
                    boolean isRead = messageJsonObject.optBoolean("IsRead");

                    messages.add(new Message(id, chatId, senderId, createDatetimeTimeInMilliseconds, fileUrl, isNew, isRead));
                }
                // An empty or fully filtered array yields an empty list, never null.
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
