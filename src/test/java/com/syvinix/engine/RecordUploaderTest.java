/*
 * Checks RecordUploader against a local UploadBackend whose address reaches it through the
 * app.server.url system property. Each upload is reported to the OSSFileUploadCallback. A success
 * reports the local path, the served URL, the index and the byte size. A failure reports the local
 * path, a code, the index and the size. The reports may arrive asynchronously, so they are queued
 * and polled with a ten-second timeout.
 */
package com.syvinix.engine;

import com.syvinix.http.okgoclient.interfaces.OSSFileUploadCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.UploadBackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** RecordUploader as the offline engine calls it, its pass URL reaching the upload stand-in through app.server.url. */
public class RecordUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uploadReportsTheUrlInTheOrderTheEngineReads() throws Exception {
        UploadBackend backend = new UploadBackend(folder.newFolder("uploaded"));
        // The property is set before the uploader exists.
        System.setProperty("app.server.url", backend.url());
        // A capacity of 4 holds the three reports expected; add throws if the queue is ever full.
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);
        try {
            File mp3 = folder.newFile("r.wav.mp3");
            Files.write(mp3.toPath(), new byte[]{1, 2, 3, 4, 5});
            RecordUploader uploader = new RecordUploader("https://upload.example/getPass?", new OSSFileUploadCallback() {
                @Override
                public void onStart(int index) {
                }

                @Override
                public void onOssOrder(String cdnUrl, int index) {
                }

                @Override
                public void onSuccess(String localPath, String cdnUrl, int index, long size) {
                    answers.add(localPath + " " + cdnUrl + " " + index + " " + size);
                }

                @Override
                public void onFailure(String localPath, int code, String message, int index, long size) {
                    answers.add(localPath + " " + code + " " + index + " " + size);
                }

                @Override
                public void onLoading(float progress, int index) {
                }
            });
            // The name carries no extension, so the stored file takes .mp3 from r.wav.mp3. The
            // report comes back with index 24051 and size 5, the byte count written above.
            uploader.upload(mp3.getPath(), "4_u1_t1", 24051);
            assertEquals(mp3.getPath() + " " + backend.url() + "/files/4_u1_t1.mp3 24051 5", answers.poll(10, TimeUnit.SECONDS));
            // the result's JSON goes up under the same name and keeps its own extension, so the MP3 stays
            File json = folder.newFile("4_u1_t1.json");
            Files.write(json.toPath(), new byte[]{'{', '}'});
            uploader.upload(json.getPath(), "4_u1_t1", 24052);
            assertEquals(json.getPath() + " " + backend.url() + "/files/4_u1_t1.json 24052 2", answers.poll(10, TimeUnit.SECONDS));
            // Both uploads end up side by side in the backend folder, with their bytes unchanged.
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(new File(folder.getRoot(), "uploaded/4_u1_t1.mp3").toPath()));
            assertArrayEquals(new byte[]{'{', '}'}, Files.readAllBytes(new File(folder.getRoot(), "uploaded/4_u1_t1.json").toPath()));

            // A local file that does not exist fails with code -1 and size 0, and the index passed
            // in comes back unchanged.
            uploader.upload(new File(folder.getRoot(), "gone.json").getPath(), "4_u1_t1", 24052);
            assertEquals(new File(folder.getRoot(), "gone.json").getPath() + " -1 24052 0", answers.poll(10, TimeUnit.SECONDS));
        } finally {
            // This runs even when an assertion fails, so neither the property nor the server
            // outlives the test.
            System.clearProperty("app.server.url");
            backend.stop();
        }
    }
}
