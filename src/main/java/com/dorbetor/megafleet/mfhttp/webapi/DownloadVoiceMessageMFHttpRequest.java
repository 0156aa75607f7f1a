package com.dorbetor.megafleet.mfhttp.webapi;

import com.dorbetor.megafleet.mfhttp.MFHttpEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpFileEntity;
import com.dorbetor.megafleet.mfhttp.MFHttpPost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a voice message file from its url into a local file. The download queue fetches the
 * url with GET and writes the body into the file given by the entity.
 */
public class DownloadVoiceMessageMFHttpRequest extends MFHttpPost {

    private String messageUrl_;
    private File destinationFile_;

    public DownloadVoiceMessageMFHttpRequest(String messageUrl, File destinationFile) {
        messageUrl_ = messageUrl;
        destinationFile_ = destinationFile;
    }

    @Override
    public String getUri() {
        // The url is used as given, with no host prefix added, so it must be absolute.
        return messageUrl_;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A voice file needs no headers.
        return new HashMap<>();
    }

    @Override
    public MFHttpEntity<?> getEntity() {
        // Here the entity names the file the downloaded body is written to. It is not a body to
        // send.
        return new MFHttpFileEntity(destinationFile_);
    }
}
