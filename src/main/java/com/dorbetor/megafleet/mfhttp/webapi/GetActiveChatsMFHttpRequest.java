/*
 * Fetches every chat the signed-in user takes part in with an authenticated GET and turns the
 * reply into a list of VoiceChat objects. The request has a fixed URI and no query parameters. The
 * nested parser reads a JSON array and hands each element to
 * CreateChatMFHttpRequest.VoiceChatParser, so these chats follow exactly the same parsing rules as
 * a single created chat.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.java.models.VoiceChat;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpGet;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GET request for all chats the user takes part in.
 */
public class GetActiveChatsMFHttpRequest extends MFHttpGet {
    private String megafleetToken_;

    public GetActiveChatsMFHttpRequest(String megafleetToken) {
        megafleetToken_ = megafleetToken;
    }

    @Override
    public String getUriWithoutParameters() {
        return "https://api.service.example/api/Chat/Active";
    }

    @Override
    public Map<String, String> getParameters() {
        // Null, not an empty map: this request sends no query parameters.
        return null;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        return headers;
    }

    /**
     * Parses a bare JSON array of chats; chats that VoiceChatParser rejects are skipped.
     */
    public static class VoiceChatListParser extends MFHttpRequestResultParser<List<VoiceChat>> {
        private static final String TAG = "MegaFleet - " + VoiceChatListParser.class.getName();

        @CheckForNull
        @Override
        protected List<VoiceChat> parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            String content = ((MFHttpStringEntity) entity).getContent();
            try {
                // One parser instance is reused for every element.
                CreateChatMFHttpRequest.VoiceChatParser voiceChatParser = new CreateChatMFHttpRequest.VoiceChatParser();
                List<VoiceChat> chatsList = new ArrayList<>();
                JSONArray chatsJsonArray = new JSONArray(content);
                for (int i = 0; i < chatsJsonArray.length(); i++) {
                    try {
                        // Each element is turned back into text and wrapped in a string entity
                        // because VoiceChatParser reads an entity, not a JSONObject. An element
                        // that is not a JSON object makes getJSONObject throw JSONException. The
                        // inner catch does not handle that exception, so such an element fails the
                        // whole list instead of skipping one chat.
                        chatsList.add(voiceChatParser.parse(new MFHttpStringEntity(chatsJsonArray.getJSONObject(i).toString())));
                    } catch (ResponseJSONFormatException ex) {
                        // chats that fail to parse are skipped
                    }
                }
                // E.g. a three-element array whose middle chat is rejected returns two chats; []
                // returns an empty list, never null.
                return chatsList;
            } catch (JSONException e) {
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                // Reached when the content is not a JSON array or an element is not an object; the
                // cause is logged, then rethrown as the parser's checked exception.
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }
    }
}
