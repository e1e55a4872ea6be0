/*
 * Checks the single and multiple permission contracts against the AndroidX request-permissions
 * action and its PERMISSIONS and GRANT_RESULTS extras. They return a synchronous result only when
 * every requested permission is already granted, and otherwise parse result intents that mimic the
 * system's. It also checks that the two service holders keep the application's ActivityManager and
 * WifiManager, and that FocusedTextView still reports focus after focus has moved to another view.
 */
package permission.contract;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvinix.webplugins.view.FocusedTextView;
import com.zhuge.analysis.device.ActivityManagerHolder;
import com.zhuge.analysis.device.WifiManagerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permission contracts, the zhuge service holders and FocusedTextView, by their public calls. */
@RunWith(RobolectricTestRunner.class)
public class PermissionContractsTest {
    /**
     * Extra key for the int array of grant results, used to build result intents.
     */
    private static final String GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";
    /**
     * Extra key for the permission names in both the request and the result intent.
     */
    private static final String PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void singlePermissionContract() {
        RequestPermissionContract contract = new RequestPermissionContract();
        Intent request = contract.createIntent(app, Manifest.permission.CAMERA);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.getStringArrayExtra(PERMISSIONS));
        // Not yet granted, so no synchronous result, and the caller has to launch the intent.
        assertNull(contract.getSynchronousResult(app, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(contract.getSynchronousResult(app, Manifest.permission.CAMERA).getValue());

        Intent granted = new Intent().putExtra(GRANTS, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(contract.parseResult(Activity.RESULT_OK, granted));
        // A cancelled result gives false even when the intent says granted.
        assertFalse(contract.parseResult(Activity.RESULT_CANCELED, granted));
        // An empty grant array gives false.
        assertFalse(contract.parseResult(Activity.RESULT_OK, new Intent().putExtra(GRANTS, new int[0])));
    }

    @Test
    public void multiplePermissionsContract() {
        RequestPermissionsContract contract = new RequestPermissionsContract();
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(both, contract.createIntent(app, both).getStringArrayExtra(PERMISSIONS));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With only one of two granted there is still no synchronous result.
        assertNull(contract.getSynchronousResult(app, both));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Map<String, Boolean> now = contract.getSynchronousResult(app, both).getValue();
        assertTrue(now.get(Manifest.permission.CAMERA) && now.get(Manifest.permission.RECORD_AUDIO));

        Intent returned = new Intent().putExtra(PERMISSIONS, both)
                .putExtra(GRANTS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Map<String, Boolean> parsed = contract.parseResult(Activity.RESULT_OK, returned);
        assertTrue(parsed.get(Manifest.permission.CAMERA));
        assertFalse(parsed.get(Manifest.permission.RECORD_AUDIO));
        // A cancelled result gives an empty map rather than all-false entries.
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, returned).isEmpty());
    }

    @Test
    public void holdersKeepTheSystemServices() {
        // Each holder must keep the very service the application returns for that class.
        assertEquals(app.getSystemService(ActivityManager.class), new ActivityManagerHolder(app).activityManager);
        assertEquals(app.getSystemService(WifiManager.class), new WifiManagerHolder(app).wifiManager);
    }

    @Test
    public void focusedTextViewReportsFocusForItsMarquee() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        FocusedTextView title = new FocusedTextView(activity);
        title.setSingleLine(true);
        // A single-line marquee TextView scrolls only while it is focused or selected, which is
        // why FocusedTextView's focus report matters.
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        EditText other = new EditText(activity);
        layout.addView(title);
        layout.addView(other);
        activity.setContentView(layout);
        other.requestFocus();
        assertTrue(other.isFocused());
        // Focus has gone to the EditText, yet the title still says isFocused, while hasFocus shows
        // it does not really hold focus.
        assertTrue(title.isFocused());
        assertFalse(title.hasFocus());
    }
}
