/*
 * Drives the upload and download queue executors and MFHttpContentProvider under Robolectric. A
 * voice file goes up and comes back byte for byte, and a download carries its request's headers.
 * Deleting a queued request's row cancels it while it waits on a socket that never answers. Failed
 * transfers surface as distinct exception classes or status codes, and item URIs confine update
 * and delete to their own row. setUp gives each test a fresh sender token, a chat with a second
 * ChatPal, and two wav paths in the app's external files directory.
 */
package com.dorbetor.megafleet.mfhttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;

import com.dorbetor.megafleet.ChatPal;
import com.dorbetor.megafleet.Host;
import com.dorbetor.megafleet.mfhttp.webapi.CreateMessageRequest;
import com.dorbetor.megafleet.mfhttp.webapi.DownloadVoiceMessageMFHttpRequest;
import com.dorbetor.megafleet.mfhttp.webapi.GetAuthorizedUserMFHttpRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

/** The request queues: their executors, as voice messages go up and come down, and the provider that keeps their requests. */
@RunWith(RobolectricTestRunner.class)
public class QueueExecutorsTest {
    /**
     * Set anew in setUp before each test: the sender's token, the chat it opened, the file uploads
     * read from and the file downloads write to.
     */
    String token, chatId;
    File voice, copy;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        ChatPal sender = new ChatPal();
        token = sender.token;
        chatId = sender.opensChatWith(new ChatPal().id);
        File dir = Host.app().getExternalFilesDir(null);
        voice = new File(dir, "1.wav");
        copy = new File(dir, "2.wav");
    }

    /**
     * Sends a CreateMessageRequest for the voice file through an upload executor on queue 900; the
     * caller picks the HTTP method and chat so the failure test can bend either one.
     */
    MFHttpResponse upload(MFHttpBaseRequest.HttpMethod method, String chat) throws Exception {
        CreateMessageRequest request = new CreateMessageRequest(token, chat, voice);
        return new UploadRequestsQueueExecutor(Host.app(), 900)
                .executeMFHttpRequest(1, method, request.getUri(), request.getHeaders(), request.getEntity());
    }

    /**
     * Posts to url through a download executor on queue 901 with no headers; the entity decides
     * where the body lands, and a file entity writes it to its file.
     */
    MFHttpResponse download(String url, MFHttpEntity<?> entity) throws Exception {
        return new DownloadRequestQueueExecutor(Host.app(), 901)
                .executeMFHttpRequest(2, MFHttpBaseRequest.HttpMethod.Post, url, new java.util.HashMap<>(), entity);
    }

    @Test
    public void anUploadedVoiceFileDownloadsBackWhole() throws Exception {
        byte[] recorded = new byte[20000]; // more than two of the upload's 8 KB chunks
        // The fixed seed makes the bytes repeatable, and the size gives two full chunks plus a
        // partial one, so the last partial chunk is checked too.
        new Random(7).nextBytes(recorded);
        Files.write(voice.toPath(), recorded);
        MFHttpResponse sent = upload(MFHttpBaseRequest.HttpMethod.Post, chatId);
        assertEquals(200, sent.getStatusCode());
        String fileUrl = new JSONObject(((MFHttpStringEntity) sent.getEntity()).getContent()).getString("FileUrl");

        // Registers 1000 blocks, all free and available, for external storage; without this the
        // download fails for lack of space, as the last failure test shows.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        MFHttpResponse fetched = download(fileUrl, new MFHttpFileEntity(copy));
        assertEquals(200, fetched.getStatusCode());
        // For a file entity, the response entity is a string holding the written file's absolute
        // path rather than the body.
        assertEquals(copy.getAbsolutePath(), ((MFHttpStringEntity) fetched.getEntity()).getContent());
        assertArrayEquals(recorded, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aDownloadSendsTheRequestsHeaders() throws Exception {
        GetAuthorizedUserMFHttpRequest current = new GetAuthorizedUserMFHttpRequest(token); // the server wants the user's token
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        MFHttpResponse fetched = new DownloadRequestQueueExecutor(Host.app(), 901).executeMFHttpRequest(2,
                MFHttpBaseRequest.HttpMethod.Post, current.getUri(), current.getHeaders(), new MFHttpFileEntity(copy));
        assertEquals(200, fetched.getStatusCode());
        // The Id in the saved JSON matches the token's user only if the token header went out with
        // the download.
        assertEquals(Host.id(token), new JSONObject(Files.readString(copy.toPath())).getString("Id"));
    }

    @Test
    public void deletingTheRunningRequestCancelsIt() throws Exception {
        ContentResolver resolver = Host.app().getContentResolver();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { // never answers
            // Bounds accept() at 20 seconds, so the test fails rather than hangs if the executor
            // never connects.
            silent.setSoTimeout(20000);
            long id = MFHttpUtils.createRequest(Host.app(),
                    new DownloadVoiceMessageMFHttpRequest("http://127.0.0.1:" + silent.getLocalPort() + "/1.wav", copy));
            // Puts the request at rank 1 of queue 902, the queue of the executor built next.
            ContentValues queued = new ContentValues();
            queued.put("request_id", id);
            queued.put("queue_id", 902);
            queued.put("rank_in_queue", 1);
            resolver.insert(MFHttpContentProvider.CONTENT_URI_QUEUED_HTTP_REQUESTS, queued);
            DownloadRequestQueueExecutor executor = new DownloadRequestQueueExecutor(Host.app(), 902);
            // accept() returns only after the executor has connected, so the request is in flight
            // when its row is deleted.
            try (Socket asking = silent.accept()) {
                // The queue's thread is found by a name that embeds queue id 902; get() throws if
                // no such thread is running.
                HandlerThread queue = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                        .filter(thread -> thread.getName().equals("Queue Management Thread for queue: 902")).findFirst().get();
                shadowOf(queue.getLooper()).idle(); // the queue has heard the request go InProgress
                // Deleting the request's item URI is what the test expects to cancel it, and
                // Host.until waits for the executor to report no active request.
                resolver.delete(ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, id), null, null);
                Host.until(() -> executor.getActiveRequestId() == null);
            }
            executor.stop();
        }
    }

    /**
     * Passes only for exactly the expected class, since a subclass fails assertEquals; if call
     * returns normally, fail() throws an AssertionError, an Error that escapes this catch.
     */
    static void fails(Class<? extends Exception> expected, Callable<?> call) {
        try {
            call.call();
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void failedTransfersAreReportedByKind() throws Exception {
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        String missing = "http://api-host.example/files/none.wav";
        // No room left on the device for the download
        fails(NotEnoughFreeDiskSpaceException.class, () -> download(missing, new MFHttpFileEntity(copy)));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // Once space is registered, the same download gets past the space check and is expected to
        // fail exactly with ConnectException.
        fails(ConnectException.class, () -> download(missing, new MFHttpFileEntity(copy)));
        // A string entity on a download is expected to give a plain RuntimeException, not a
        // subclass.
        fails(RuntimeException.class, () -> download(missing, new MFHttpStringEntity("")));
        // An unknown chat is not an exception: the server's 404 and reason phrase come back in the
        // response.
        MFHttpResponse refused = upload(MFHttpBaseRequest.HttpMethod.Post, "no-such-chat");
        assertEquals(404, refused.getStatusCode());
        assertEquals("No chat no-such-chat", refused.getReasonPhrase());
        // GET is expected to be refused for an upload with a plain RuntimeException.
        fails(RuntimeException.class, () -> upload(MFHttpBaseRequest.HttpMethod.Get, chatId));
    }

    @Test
    public void itemUrisUpdateAndDeleteTheirOwnRowOnlyWhateverTheCallersClause() {
        ContentResolver resolver = Host.app().getContentResolver();
        long mine = MFHttpUtils.createRequest(Host.app(), new DownloadVoiceMessageMFHttpRequest("http://api-host.example/files/1.wav", copy));
        long other = MFHttpUtils.createRequest(Host.app(), new DownloadVoiceMessageMFHttpRequest("http://api-host.example/files/2.wav", copy));
        Uri uri = ContentUris.withAppendedId(MFHttpContentProvider.CONTENT_URI_HTTP_REQUEST_BASE, mine);
        ContentValues values = new ContentValues();
        values.put("status", MFHttpBaseRequest.HttpRequestStatus.InProgress.getId());
        String either = "status=? OR status=?";
        // The clause and args could match other's row too, yet the count is 1 and other stays
        // Created, so the item URI limits the update to mine.
        assertEquals(1, resolver.update(uri, values, either, new String[]{"2", "0"}));
        assertEquals(MFHttpBaseRequest.HttpRequestStatus.Created, MFHttpUtils.getRequestStatus(Host.app(), other));
        // Delete behaves alike with another pair of args: one row goes, and other is still Created
        // afterwards.
        assertEquals(1, resolver.delete(uri, either, new String[]{"1", "0"}));
        assertEquals(MFHttpBaseRequest.HttpRequestStatus.Created, MFHttpUtils.getRequestStatus(Host.app(), other));
    }
}
