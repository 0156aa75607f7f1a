package com.dorbetor.megafleet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The other member of a chat: a second user on the stand-in server, acting with its own token. */
public final class ChatPal {
    public static final String API = "http://api-host.example/api/";
    public final String nick = Host.unique("pal"), token, id;

    public ChatPal() throws Exception {
        token = Host.signUp(nick, nick + "@example.com", "secret1");
        id = id(token);
    }

    public static String id(String token) throws Exception {
        return new JSONObject(Host.call("GET", API + "Users/Current", token, null)).getString("Id");
    }

    /** Opens (or gets back) its chat with the user; gives the chat's id. */
    public String opensChatWith(String userId) throws Exception {
        return new JSONObject(Host.call("POST", API + "Chat/Create", token, new JSONArray().put(userId).toString()))
                .getString("ChatId");
    }

    /** Sends a voice message, a multipart upload as the app sends one; gives the message's id. */
    public String sends(String chatId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(API + "Message/Create?chatId=" + chatId).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Authorization", "test");
        connection.setRequestProperty("Authorization", token);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"1.3gp\"\r\n\r\nvoice\r\n--b0--\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("Id");
    }

    public void asksFriendship(String userId) throws Exception {
        Host.call("POST", API + "Friendship/Send/" + userId, token, null);
    }

    public static String get(String path, String token) {
        try {
            return Host.call("GET", API + path, token, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
