package sdk;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.selrarel.speech_eval_sdk.SpeechEval;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechEvalTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 30000, 30000, 30000);
    }

    @Test
    public void createAnswersSuccessCleansOldRecordingsAndInstallsTheModel() {
        File old = new File(app.getExternalFilesDir(null), "old.wav");
        File recent = new File(app.getExternalFilesDir(null), "recent.wav");
        assertTrue(write(old) && write(recent));
        old.setLastModified(System.currentTimeMillis() - 9 * 24 * 3600 * 1000L);
        List<String> answers = new ArrayList<>();
        SpeechEval.create(app, (code, msg) -> answers.add(code + " " + msg));
        assertEquals("[00000 success]", answers.toString());
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(new File(app.getExternalFilesDir(null), "model/soe/en-US/version.txt").exists());

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 30000, 1000, 1000);
        answers.clear();
        SpeechEval.create(app, (code, msg) -> answers.add(code));
        assertEquals("[12181]", answers.toString());
    }

    private static boolean write(File file) {
        try {
            return file.createNewFile();
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
