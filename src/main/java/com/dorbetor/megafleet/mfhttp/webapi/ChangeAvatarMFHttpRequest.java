/*
 * Builds the PUT request that uploads an image file from the device as the user's profile picture.
 * The file is wrapped in a file entity, and the URI is fixed.
 */
package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpFileEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPut;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * /api/Users/ProfilePicture
 * upload avatar from device to server
 * Parameters:
 * Body - binary image file
 * </pre>
 **/
public class ChangeAvatarMFHttpRequest extends MFHttpPut {

    private String megafleetToken_;
    private File avatarFile_;

    public ChangeAvatarMFHttpRequest(String megafleeToken, File avatarFile) {
        megafleetToken_ = megafleeToken;
        avatarFile_ = avatarFile;
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // Each call creates a new MFHttpFileEntity around the same File reference, so the file is
        // read through whatever that entity does when the request is sent, not here.
        return new MFHttpFileEntity(avatarFile_);
    }

    @Override
    public String getUri() {
        return "https://api-host.example/api/Users/ProfilePicture";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        MegaFleetWebApiUtils.addXAuthorizationHeader(headers);
        // Only the authorization headers are set; unlike the JSON requests, no Content-Type is put
        // here.
        MegaFleetWebApiUtils.addUserAuthorizationHeader(headers, megafleetToken_);

        return headers;
    }
}
