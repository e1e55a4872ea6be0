/*
 * Drives ResourceManager's download, unzip, zip and file-URI calls, and OssManager's config fetch,
 * against a WordBackend server started for each test. Its URL reaches the code through the
 * app.server.url system property. Results arrive through callbacks, so listeners append to events,
 * and await keeps idling the main looper until the expected entries appear. setUp builds a bundle
 * zip, hands it to the backend as version 1.0.0 and initialises InitHolder before any manager
 * call. tearDown clears the property and stops the server.
 */
package com.web.old;

import android.app.Application;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.syvinix.http.common.imp.BaseProgressCallBack;
import com.web.old.fly.InitHolder;
import com.web.old.fly.manager.OssManager;
import com.web.old.fly.manager.ResourceManager;
import com.web.old.fly.utils.ZipUtils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.WordBackend;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ResourceManager's calls and OssManager against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by callbacks in arrival order. Tests remove or count entries as they check them.
     */
    private final List<String> events = new ArrayList<>();
    private WordBackend backend;
    private File dir;

    /** Idles the main looper until the condition holds (at most 10 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before every round, so a condition that already holds returns
        // at once. Otherwise each round fails past the deadline, runs pending main-thread work and
        // sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A bundle zip holding index.html, made in the given folder. */
    static File bundle(File folder) throws Exception {
        File page = new File(folder, "index.html");
        Files.write(page.toPath(), "<html>words</html>".getBytes(StandardCharsets.UTF_8));
        File zip = new File(folder, "bundle.zip");
        // zip4j stores the page at the zip root under its own name, so unzipping puts index.html
        // directly in the target folder.
        new ZipFile(zip).addFile(page);
        return zip;
    }

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("res").toFile();
        backend = new WordBackend(bundle(dir), "1.0.0");
        System.setProperty("app.server.url", backend.url());
        InitHolder.getInstance().init(app, "u1", "t1", "unique", "2.0.0", "words", "2.0.1");
    }

    @After
    public void tearDown() {
        System.clearProperty("app.server.url");
        backend.stop();
    }

    /**
     * Only finish and error are recorded; start and ping are ignored.
     */
    private ZipUtils.UnzipListener listener() {
        return new ZipUtils.UnzipListener() {
            public void unzipStart() {
            }

            public void unzipFinish() {
                events.add("finish");
            }

            public void unzipPing() {
            }

            public void unzipError(String msg) {
                events.add("error");
            }
        };
    }

    @Test
    public void downloadsUnzipsZipsAndSharesFiles() throws Exception {
        File download = new File(dir, "download");
        ResourceManager.getInstance().downloadResource(backend.url() + "/bundle/bundle.zip", download.getPath(), new BaseProgressCallBack() {
            public void onStart() {
            }

            public void onProgress(float progress, long current, long total) {
            }

            public void onSuccess(@NotNull String path) {
                events.add("downloaded");
            }

            public void onError(int code, Throwable e) {
                // The error code goes into the entry, so a failed download shows up in the
                // assertion message.
                events.add("download error " + code);
            }
        });
        await(() -> !events.isEmpty());
        assertEquals("downloaded", events.remove(0));

        // A plain zip, so the password is empty.
        ResourceManager.getInstance().unzipFile(download.getPath(), "bundle.zip", dir + "/plain", "", listener());
        await(() -> !events.isEmpty());
        assertEquals("finish", events.remove(0));
        assertEquals("<html>words</html>", new String(Files.readAllBytes(new File(dir, "plain/index.html").toPath()), StandardCharsets.UTF_8));

        ResourceManager.getInstance().zipFile(dir + "/plain", dir + "/again.zip");
        // The wait covers the whole write: a file that exists but is only partly written fails the
        // validity check.
        await(() -> new File(dir, "again.zip").length() > 0 && new ZipFile(new File(dir, "again.zip")).isValidZipFile());
        // The entry name shows the zipped folder's own name is kept as the top level.
        assertNotNull(new ZipFile(new File(dir, "again.zip")).getFileHeader("plain/index.html"));

        ZipParameters secret = new ZipParameters();
        secret.setEncryptFiles(true);
        secret.setEncryptionMethod(EncryptionMethod.AES);
        // An AES-encrypted zip locked with "key1".
        new ZipFile(new File(dir, "exam.zip"), "key1".toCharArray()).addFile(new File(dir, "index.html"), secret);
        ResourceManager.getInstance().unzipFile(dir.getPath(), "exam.zip", dir + "/wrong", "key2", listener());
        ResourceManager.getInstance().unzipFile(dir.getPath(), "exam.zip", dir + "/exam", "key1", listener());
        // Both unzips run at once and their callbacks may come in either order, so the check
        // counts two entries and then looks for one of each.
        await(() -> events.size() == 2);
        assertTrue(events.contains("error") && events.contains("finish"));
        assertTrue(new File(dir, "exam/index.html").exists());

        // FileProvider keeps its roots statically, from the first test's files folder: start afresh
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File files = app.getFilesDir();
        Files.write(new File(files, "shared.txt").toPath(), new byte[]{1});
        // An existing file maps to a content URI on the com.web.old.provider authority.
        assertEquals("content://com.web.old.provider/files/shared.txt", ResourceManager.getInstance().getFileUriString(files.getPath(), "shared.txt"));
        // A missing file gives an empty string rather than a URI.
        assertEquals("", ResourceManager.getInstance().getFileUriString(files.getPath(), "missing.txt"));
    }

    @Test
    public void ossSettingsComeFromTheServerOnlyOnCodeZero() throws Exception {
        // Without the token the server refuses the request, and nothing should be stored.
        InitHolder.getInstance().getHttpParams().remove("token");
        OssManager.INSTANCE.getOssConfigFromServer();
        // A fixed wait, because a refused request fires nothing to wait on.
        Thread.sleep(500);
        await(() -> true);
        assertEquals("", OssManager.INSTANCE.getOSS_ACCESS_ID());
        assertNull(OssManager.INSTANCE.getMOss());

        InitHolder.getInstance().getHttpParams().put("token", "t1");
        OssManager.INSTANCE.getOssConfigFromServer();
        // With the token back, the client is built only after a successful reply, so its presence
        // marks when the settings have arrived.
        await(() -> OssManager.INSTANCE.getMOss() != null);
        assertEquals("stand-in-access-id", OssManager.INSTANCE.getOSS_ACCESS_ID());
        assertEquals("stand-in-bucket", OssManager.INSTANCE.getOSS_BUCKET());
        // The OSS address is the backend's own URL.
        assertEquals(backend.url(), OssManager.INSTANCE.getOSS_URL());
    }
}
