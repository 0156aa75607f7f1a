/*
 * Builds the PUT request that sets the current user's nickname, URL-encoding the new name into the
 * nickName query value. No entity is sent, and the headers carry only authorization.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPut;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * /api/Users/NickName?nickName={nickName}
 * Set current user nickname
 * Parameters:
 * {nickName} - new nickname
 * </pre>
 **/
public class ChangeNicknameMFHttpRequest extends MFHttpPut {

    private String megafleetToken_;
    private String newNickname_;

    public ChangeNicknameMFHttpRequest(String megafleetToken, String nickname) {
        megafleetToken_ = megafleetToken;
        newNickname_ = nickname;
    }

    @Override
    public String getUri() {
        String urlEncodedNickname = null;
        try {
            // Form encoding in UTF-8 keeps reserved characters from breaking the query. For
            // example, Road Runner & Co becomes Road+Runner+%26+Co, so the ampersand is not read
            // as a new parameter.
            urlEncodedNickname = URLEncoder.encode(newNickname_, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // utf-8 is always supported
        }

        return "https://api-host.example/api/Users/NickName?nickName=" + urlEncodedNickname;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);

        return headers;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        return null;
    }
}
