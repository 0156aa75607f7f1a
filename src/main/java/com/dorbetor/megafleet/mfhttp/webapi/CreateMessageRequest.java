/*
 * Uploads a voice message file to the chat given by chatId, sending the app and user authorization
 * headers with the file as the body. SentMessageParser reads the reply by wrapping its single
 * message object in a one-element array and passing that to GetNewMessagesRequest.MessagesParser.
 * A sent message is therefore checked by the same rules as received ones, and an empty result is
 * turned into an error instead of a null return.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.java.models.Message;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpFileEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * /api/Message/Create?chatId={chatId}
 * Send a voice message to a chat
 * Parameters:
 * {chatId} - chat id
 * Body - voice message file, uploaded as multipart form data
 * Response - the created message
 * </pre>
 **/
public class CreateMessageRequest extends MFHttpPost {

    private String megafleetToken_;
    private String chatId_;
    private File messageFile_;

    public CreateMessageRequest(String megafleetToken, String chatId, File messageFile) {
        megafleetToken_ = megafleetToken;
        chatId_ = chatId;
        messageFile_ = messageFile;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Message/Create?chatId=" + chatId_;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Both headers go on every send: the app-level one, then the user one built from the token
        // given to the constructor.
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // Built each time getEntity is called, from the file passed to the constructor.
        return new MFHttpFileEntity(messageFile_);
    }

    /**
     * Reads the one message object of the reply with the rules of the new messages list; a
     * message that list would skip is rejected.
     */
    public static class SentMessageParser extends MFHttpRequestResultParser<Message> {
        private static final String TAG = "MegaFleet - " + SentMessageParser.class.getName();

        @CheckForNull
        @Override
        protected Message parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            // Assumes the response arrives as a string entity; any other entity type would fail
            // this cast.
            String content = ((MFHttpStringEntity) entity).getContent();
            try {
                // For example, a reply of {"Id":"m1",...} becomes [{"Id":"m1",...}], the list
                // shape MessagesParser expects.
                String messagesJson = new JSONArray().put(new JSONObject(content)).toString();
                List<Message> messages = new GetNewMessagesRequest.MessagesParser().parse(new MFHttpStringEntity(messagesJson));
                // An empty list means MessagesParser dropped the one message, so it is reported as
                // a format error.
                if (messages.isEmpty()) {
                    throw new ResponseJSONFormatException("Message id, chat id, sender id or file url is empty!");
                }
                return messages.get(0);
            } catch (JSONException e) {
                // Only JSONException is converted here; whatever MessagesParser itself throws
                // passes through unchanged.
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }
    }
}
