package com.dorbetor.megafleet;

import org.json.JSONArray;
import org.json.JSONObject;


/** The other member of a chat: a second user on the stand-in server, acting with its own token. */
public final class ChatPal {
    public static final String API = "http://api-host.example/api/";
    /**
     * The nick is set before the constructor runs, so the constructor can sign up with it. The
     * token and id both come from that sign-up.
     */
    public final String nick = Host.unique("pal"), token, id;

    public ChatPal() throws Exception {
        token = Host.signUp(nick, nick + "@example.com", "secret1");
        id = Host.id(token);
    }

    /** Opens (or gets back) its chat with the user; gives the chat's id. */
    public String opensChatWith(String userId) throws Exception {
        // The body is a JSON array of member ids, here only the one user.
        return new JSONObject(Host.call("POST", API + "Chat/Create", token, new JSONArray().put(userId).toString()))
                .getString("ChatId");
    }

    /** Sends a voice message, a multipart upload as the app sends one; gives the message's id. */
    public String sends(String chatId) throws Exception {
        return Host.voiceMessage(token, chatId);
    }

    public void asksFriendship(String userId) throws Exception {
        Host.call("POST", API + "Friendship/Send/" + userId, token, null);
    }

    public static String get(String path, String token) {
        try {
            return Host.call("GET", API + path, token, null);
        } catch (Exception e) {
            // Wrapped so that callers such as lambdas given to Host.until need not declare the
            // checked exception.
            throw new AssertionError(e);
        }
    }
}
