/*
 * Builds the POST request that picks one of the server's default avatars by name, passed as the
 * imageName query value. No entity is sent, so the headers hold only the two authorization
 * entries.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * /api/Users/ProfilePicture?imageName={imageName}
 * Sets the avatar from the defaults (the avatar already exists on server)
 * Parameters:
 * {imageName} - name of the default picture
 * </pre>
 **/
public class ChangeAvatarFromDefaultsMFHttpRequest extends MFHttpPost {

    private String megafleetToken_;
    private String avatarName_;

    public ChangeAvatarFromDefaultsMFHttpRequest(String megafleetToken, String avatarName) {
        megafleetToken_ = megafleetToken;
        avatarName_ = avatarName;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // Returns null; the avatar name in the query string is the whole payload.
        return null;
    }

    @Override
    public String getUri() {
        // The name is appended as passed, with no encoding step in this class.
        return "https://api-host.example/api/Users/ProfilePicture?imageName=" +avatarName_;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        // No Content-Type header is added, which fits the null entity returned by getEntity.
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);

        return headers;
    }
}
