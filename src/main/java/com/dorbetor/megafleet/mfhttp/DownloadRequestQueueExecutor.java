/*
 * Runs download requests: the request entity must be an MFHttpFileEntity naming the destination
 * file, the URL is opened with the request headers, free space is checked against the server's
 * content length, and the body is copied into the file in 4096-byte chunks. The result is a
 * response whose entity is the file's absolute path, not the body. Connection and streams live in
 * fields rather than locals so that onActiveRequestCanceled can release whatever the running
 * request has opened.
 */
package com.dorbetor.megafleet.mfhttp;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class  DownloadRequestQueueExecutor extends MFHttpRequestsQueueExecutor {
    //region Fields
    private HttpURLConnection connection_;
    private OutputStream outputStream_;
    private InputStream inputStream_;
    //endregion Fields

    //region Constructors
    public DownloadRequestQueueExecutor(Context context, long queueId) {
        super(context, queueId);
    }
    //endregion Constructors

    //region Overrides
    @Override
    protected MFHttpResponse executeMFHttpRequest(long requestId, MFHttpBaseRequest.HttpMethod httpMethod,
                                                  String uri,Map<String, String> headers, MFHttpEntity<?> mfHttpEntity)
                                                  throws ConnectException, AbortedException, NotEnoughFreeDiskSpaceException {
        try {
            File messageFile = null;
            // instanceof is already false for null, so a null entity or any other entity type gets
            // a RuntimeException, which the IOException handler below does not catch.
            if (mfHttpEntity != null && mfHttpEntity instanceof MFHttpFileEntity) {
                messageFile = ((MFHttpFileEntity) mfHttpEntity).getContent();
            } else {
                throw new RuntimeException("Unsupported a request entity");
            }

            // A malformed URI throws MalformedURLException, an IOException, so it ends as
            // ConnectException.
            URL url = new URL(uri);
            connection_ = (HttpURLConnection) url.openConnection();
            // The request's headers go out; the method stays GET, as a download request is a Post
            // only to carry the file it is saved to.
            for (String headerName : headers.keySet()) {
                connection_.setRequestProperty(headerName, headers.get(headerName));
            }

            // Checking available memory before starting download
            if (!isFreeSpaceEnough(messageFile)){
                closeConnection();
                throw new NotEnoughFreeDiskSpaceException("Not enough free memory to complete download operation");
            }

            // For HTTP error statuses getInputStream throws an IOException, so those end as
            // ConnectException rather than as a response.
            inputStream_ = new BufferedInputStream(connection_.getInputStream());
            // FileOutputStream truncates an existing file at this path.
            outputStream_ = new FileOutputStream(messageFile);

            byte data[] = new byte[4096];
            int count;
            // read returns -1 at end of stream and may fill less than 4096 bytes, hence writing
            // only count bytes.
            while ((count = inputStream_.read(data)) != -1) {
                outputStream_.write(data, 0, count);
            }

            // Closing streams and connection
            outputStream_.flush();
            inputStream_.close();
            outputStream_.close();
            connection_.disconnect();

            return new MFHttpResponse(connection_.getResponseCode(), connection_.getResponseMessage(), new MFHttpStringEntity(messageFile.getAbsolutePath()));
        } catch (IOException e) {
            // After releasing resources, a failure caused by a cancel that closes the stream during
            // read is reported as AbortedException, any other I/O failure as ConnectException.
            safeCloseStreamsAndConnection();
            if (isActiveRequestCanceled()) {
                throw new AbortedException();
            }
            throw new ConnectException(e.getMessage());
        }
    }

    @Override
    protected void onActiveRequestCanceled() {
        safeCloseStreamsAndConnection();
    }
    //endregion Overrides

    //region Methods
    private void safeCloseStreamsAndConnection() {
        // Each stream is closed in its own try so a failing close does not prevent the rest;
        // failures are only logged.
        if (inputStream_ != null) {
            try {
                inputStream_.close();
            } catch (IOException e) {
                Log.e("MegaFleet - " + DownloadRequestQueueExecutor.class.getName(), e.getMessage());
            }
        }

        if (outputStream_ != null) {
            try {
                outputStream_.close();
            } catch (IOException e) {
                Log.e("MegaFleet - " + DownloadRequestQueueExecutor.class.getName(), e.getMessage());
            }
        }

        closeConnection();
    }

    private void closeConnection() {
        if (connection_ != null) {
            connection_.disconnect();
        }
    }

    private boolean isFreeSpaceEnough(File fileNewLocation){
        boolean result = false;

        // With no connection or no destination file this returns false, which the caller reports
        // as not enough space.
        if (connection_ != null && fileNewLocation != null) {
            StatFs stat_fs;
            // Files under the data directory are measured on that volume; any other path is
            // measured on external storage.
            if (fileNewLocation.getPath().startsWith(Environment.getDataDirectory().getPath())) {
                stat_fs = new StatFs(Environment.getDataDirectory().getPath());
            } else {
                stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            }
            // getContentLength gives -1 when the length is unknown or too large for an int, so
            // then any non-negative free space passes.
            long downloadingFileSize = connection_.getContentLength();
            // Casting the block size to long makes the product long, e.g. 2,000,000 blocks of 4096
            // bytes is 8,192,000,000, which would overflow an int.
            long availableSpace = stat_fs.getAvailableBlocks() * (long) stat_fs.getBlockSize();

            // Strictly greater: free space exactly equal to the file size fails.
            if (availableSpace > downloadingFileSize) {
                result = true;
            }
        }

        return result;
    }
    //endregion Methods
}
