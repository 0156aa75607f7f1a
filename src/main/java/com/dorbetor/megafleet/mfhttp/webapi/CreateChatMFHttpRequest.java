/*
 * Builds the POST request that creates a chat from a list of member ids, sent as a JSON array. The
 * nested parser turns the server's reply into a VoiceChat. That reply holds the chat and starter
 * ids, one companion User built from the opposer fields, and time and message counts. Missing
 * required ids or malformed JSON are logged and reported as ResponseJSONFormatException.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import android.util.Log;

import com.dorbetor.megafleet.TimeConverter;
import com.dorbetor.megafleet.java.models.User;
import com.dorbetor.megafleet.java.models.VoiceChat;
import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;
import com.dorbetor.megafleet.mfhttp.MFHttpRequestResultParser;
import com.dorbetor.megafleet.mfhttp.MFHttpStringEntity;
import com.dorbetor.megafleet.mfhttp.ResponseJSONFormatException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateChatMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    /**
     * The list is used by reference and read only when getEntity runs, so its contents at that
     * moment decide the body.
     */
    private List<String> chatMembersIds_;

    public CreateChatMFHttpRequest(String megafleetToken, List<String> chatMembersIds) {
        megafleetToken_ = megafleetToken;
        chatMembersIds_ = chatMembersIds;
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Chat/Create";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        JSONArray chatMembersIdsJsonArray = new JSONArray();
        // Ids are copied in list order. For example, ["a","b"] yields the body ["a","b"], and an
        // empty list yields [].
        for (int i = 0; i < chatMembersIds_.size(); i++) {
            chatMembersIdsJsonArray.put(chatMembersIds_.get(i));
        }

        return new MFHttpStringEntity(chatMembersIdsJsonArray.toString());
    }

    /**
     * Parses the create-chat response body. It expects a single JSON object that describes the
     * chat and the other member.
     */
    public static class VoiceChatParser extends MFHttpRequestResultParser<VoiceChat> {

        private static final String TAG = "MegaFleet - " + VoiceChatParser.class.getName();

        @CheckForNull
        @Override
        protected VoiceChat parse(MFHttpEntity<?> entity) throws ResponseJSONFormatException {
            // The cast requires the response entity to be an MFHttpStringEntity. Any other entity
            // type raises ClassCastException, which is not caught in this method.
            String content = ((MFHttpStringEntity) entity).getContent();

            try {
                JSONObject voiceChatJson = new JSONObject(content);
                // isNull is true for both an absent key and a JSON null, so either case becomes
                // the empty string and fails the check below.
                String chatId = voiceChatJson.isNull("ChatId") ? "" : voiceChatJson.optString("ChatId");
                String starterId = voiceChatJson.isNull("StarterId") ? "" : voiceChatJson.optString("StarterId");
                // Chat id and starter id are both required; if either is empty, parsing stops
                // before any User is built.
                if (chatId.isEmpty() || starterId.isEmpty()) {
                    Log.e(TAG, "Wrong formatted JSON in server response: Chat Id or Starter Id is empty!");
                    throw new ResponseJSONFormatException("User id or user email is empty!");
                }

                String chatMemberId = voiceChatJson.isNull("OpposerId") ? "" : voiceChatJson.optString("OpposerId");
                // A missing or null count becomes 0. optInt also returns 0 for a value that cannot
                // be read as a number.
                int unreadMessagesCount = voiceChatJson.isNull("UnreadMessagesCount") ? 0 : voiceChatJson.optInt("UnreadMessagesCount");
                String ChatMemberEmail = voiceChatJson.isNull("Email") ? "" : voiceChatJson.optString("Email");
                // The opposer id and Email are required as well, so a reply without a usable
                // companion is rejected.
                if (chatMemberId.isEmpty() || ChatMemberEmail.isEmpty()) {
                    Log.e(TAG, "Wrong formatted JSON in server response: Opposer Id or Opposer email is empty!");
                    throw new ResponseJSONFormatException("User id or user email is empty!");
                }

                String chatMemberNickName = voiceChatJson.isNull("OpposerNickName") ? "" : voiceChatJson.optString("OpposerNickName");
                String chatMemberPhotoThumbUrl = voiceChatJson.isNull("PhotoThumbUrl") ? "" : voiceChatJson.optString("PhotoThumbUrl");
                String chatMemberPhotoUrl = voiceChatJson.isNull("PhotoUrl") ? "" : voiceChatJson.optString("PhotoUrl");
                // optBoolean returns false for missing keys, so absent flags count as false.
                boolean isFriend = voiceChatJson.optBoolean("IsFriend");
                boolean isRequestSentFrom = voiceChatJson.optBoolean("IsRequestSentFrom");
                boolean isRequestSentTo = voiceChatJson.optBoolean("IsRequestSentTo");
                User.FriendshipStatus friendshipStatus;
                // The checks run in priority order: IsFriend wins over both request flags, and
                // IsRequestSentFrom wins over IsRequestSentTo. For example, false/true/true gives
                // Invited, and all false gives Unknown.
                if (isFriend) {
                    friendshipStatus = User.FriendshipStatus.Friend;
                } else if (isRequestSentFrom) {
                    friendshipStatus = User.FriendshipStatus.Invited;
                } else if (isRequestSentTo) {
                    friendshipStatus = User.FriendshipStatus.WaitingForAcceptance;
                } else {
                    friendshipStatus = User.FriendshipStatus.Unknown;
                }

                // The position is passed on as a raw JSONObject, or null if absent or JSON null.
                // optJSONObject also gives null when the value is not an object.
                JSONObject chatMemberPosition = voiceChatJson.isNull("Position") ? null : voiceChatJson.optJSONObject("Position");
                boolean isActive = voiceChatJson.optBoolean("OpposerIsActive");
                boolean isBlocked = voiceChatJson.optBoolean("IsBlocked");

                User companion = new User(chatMemberId, chatMemberNickName, ChatMemberEmail, chatMemberPhotoUrl, chatMemberPhotoThumbUrl, friendshipStatus,
                        chatMemberPosition, isActive, isBlocked);
                // TimePassed is given in minutes
                long lastUpdate = voiceChatJson.isNull("TimePassed") ? 0 : new Date().getTime() - voiceChatJson.optLong("TimePassed") * TimeConverter.MILLIS_IN_MINUTE;
                // NewMessagesCount and UnreadMessagesCount are read separately and passed to
                // VoiceChat in that order after lastUpdate.
                int newMessagesCount = voiceChatJson.isNull("NewMessagesCount") ? 0 : voiceChatJson.optInt("NewMessagesCount");
                return new VoiceChat(chatId, starterId, companion, lastUpdate, newMessagesCount, unreadMessagesCount);
            } catch (JSONException e) {
                // This covers content that is not a JSON object; the message is logged and then
                // carried into the ResponseJSONFormatException.
                Log.e(TAG, "Wrong formatted JSON in server response: " + e.getMessage());
                throw new ResponseJSONFormatException(e.getMessage());
            }
        }
    }
}
