/*
 * Exercises the com.syvinix.utils helpers inside a Robolectric application. Each test calls the
 * public static helpers, then checks either what they return or what lands in Robolectric's
 * shadows: started intents, shown toasts, log entries and settings. init runs before every test.
 * It hands the application to CUtils and then overwrites CUtils's static mContext by reflection,
 * so every helper that reads that field sees the current test's application. Tests that change
 * process-wide static state (the RSA cipher setup, the log switch) restore it in a finally block,
 * so later tests start from the values they expect.
 */
package com.syvinix.utils;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The com.syvinix.utils classes by their public calls, with CUtils initialised as the plug-ins do it. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Reassigned in init before each test, because Robolectric builds a new application for every
     * test.
     */
    private Application app;

    @Before
    public void init() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CUtils.init(app.getApplicationContext());
        // CUtils keeps the first context for the process; tests run in one JVM, so it must be this test's.
        Field context = CUtils.class.getDeclaredField("mContext");
        // setAccessible lets the write pass the field's access modifier. set(null, ...) works only
        // because mContext is static.
        context.setAccessible(true);
        context.set(null, app);
    }

    @Test
    public void intentsAreStartedOrBuilt() throws Exception {
        // Dialling needs no permission. The intent carries a tel: URI and FLAG_ACTIVITY_NEW_TASK,
        // which a start from a non-Activity context requires.
        CIntentUtils.callPhone2Page("10086");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The permission is granted first because ACTION_CALL places the call directly and needs
        // CALL_PHONE.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        CIntentUtils.callPhone("10086");
        assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());

        CIntentUtils.jumpSystemWeb("https://example.com/page");
        assertEquals("https://example.com/page", shadowOf(app).getNextStartedActivity().getDataString());

        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear(); // roots cached by an earlier test name its own data dir
        File apk = new File(app.getFilesDir(), "new.apk");
        new FileOutputStream(apk).close();
        Intent install = CIntentUtils.installIntent(app, apk, "com.web.old.fileProvider");
        assertEquals("content://com.web.old.fileProvider/files/new.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The whole flag word is compared, so the read grant must be the only flag installIntent
        // sets.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());

        // No settings screen resolves here: the toast tells the user where to go instead.
        CIntentUtils.jumpToSettingPage(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先到[权限管理页面]"));
    }

    @Test
    public void toastsShowOneAtATime() {
        CToastUtils.show("first");
        Toast first = ShadowToast.getLatestToast();
        // A plain show sits at the bottom, lifted by 100 dp converted to pixels.
        assertEquals(Gravity.BOTTOM, first.getGravity());
        assertEquals(CDisplayUtils.dp2px(100f), first.getYOffset());
        // The second argument centres the toast. The earlier toast is cancelled first, so only one
        // is ever on screen.
        CToastUtils.show("second", true);
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("second", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        // Empty text shows nothing, so the count stays at the two toasts already shown.
        CToastUtils.show("");
        assertEquals(2, ShadowToast.shownToastCount());

        View view = new View(app);
        // The given view becomes the toast's content itself, not a copy.
        CToastUtils.showViewTop(view);
        Toast viewToast = ShadowToast.getLatestToast();
        assertSame(view, viewToast.getView());
        CToastUtils.showViewCenter(new View(app));
        // View toasts follow the same one-at-a-time rule: showing the centred one cancels the top
        // one.
        assertTrue(shadowOf(viewToast).isCancelled());
    }

    @Test
    public void md5OfStringsAndFiles() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CMD5Utils.getMD5Encode("abc"));
        File file = new File(app.getFilesDir(), "abc.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        // The file holds the same three bytes, so its digest must match the string digest above.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CMD5Utils.getFileMD5(file));
        // A directory cannot be read as a file, and the helper answers null instead of throwing.
        assertNull(CMD5Utils.getFileMD5(app.getFilesDir()));
        // Each byte becomes two lowercase hex digits, read as unsigned and zero-padded: 0 gives
        // "00", -1 gives "ff", 10 gives "0a".
        assertEquals("00ff0a", CMD5Utils.bytesToHexString(new byte[]{0, -1, 10}));
    }

    @Test
    public void numbersInWords() {
        // Only whole percent is kept: 87.318... is shown as "87%".
        assertEquals("87%", CNumberUtils.decimal2Percent(0.87318649778556));
        assertEquals("two apples, twelve pears", CNumberUtils.convertString("2 apples, 12 pears"));
        // A number written with "+" and "-" is read digit by digit ("+86-10" gives "eight six one
        // zero"). Plain numbers are read as whole quantities (305, 1200000).
        assertEquals("call eight six one zero, three hundred and five, one million two hundred thousand",
                CNumberUtils.convertString("call +86-10, 305, 1200000"));
        // A hyphen-joined number with no "+" is also read digit by digit, one "one zero one two"
        // per group run.
        assertEquals("one zero one two or eight six one zero one two", CNumberUtils.convertString("10-12 or +86-10-12"));
        // The cases cover zero, a round hundred thousand, a teen and a number with a zero in the
        // middle.
        assertEquals("零", CNumberUtils.number2Chinese(0));
        assertEquals("十万", CNumberUtils.number2Chinese(100000));
        assertEquals("十五", CNumberUtils.number2Chinese(15));
        assertEquals("三百零五", CNumberUtils.number2Chinese(305));
    }

    @Test
    public void packageInfo() {
        assertEquals("1.0.0", CPackageUtils.getVersionName(app));
        assertEquals(1, CPackageUtils.getVersionCode(app));
        assertTrue(CPackageUtils.isAppInstalled(app, "com.web.old"));
        assertFalse(CPackageUtils.isAppInstalled(app, "no.such.app"));
        // For an unknown package the helpers give false, -1 and null instead of throwing.
        assertEquals(-1, CPackageUtils.getAppVersionCode(app, "no.such.app"));
        assertNull(CPackageUtils.getAppVersionName(app, "no.such.app"));
    }

    @Test
    public void notificationAndOverlayState() {
        assertTrue(CPermissionUtils.isNotificationEnabled());
        // The helper follows the NotificationManager's enabled state, so turning it off in the
        // shadow flips the answer.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(CPermissionUtils.isNotificationEnabled());
        assertFalse(CPermissionUtils.isGrantedDrawOverlays());
        // Overlay permission is reported only after the settings shadow allows drawing overlays.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(CPermissionUtils.isGrantedDrawOverlays());
        assertTrue(CPermissionUtils.getAppOps());
    }

    @Test
    public void romChecksAreFalseOnAPlainDevice() {
        // The Robolectric device has none of the vendor markers, so every ROM check is false.
        assertFalse(CRomUtils.isEMUI());
        assertFalse(CRomUtils.isEMUISupportPushHms());
        assertFalse(CRomUtils.isFlyMe());
    }

    @Test
    public void rsaRoundTrips() {
        KeyPair pair = CRsaUtils.generateRSAKeyPair(2048);
        // The keys go out as Base64 text and come back through keyStrToPublicKey and
        // keyStrToPrivate, which tests the text round trip as well.
        String publicText = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String privateText = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
        String secret = CRsaUtils.encryptDataByPublicKey("口语 score".getBytes(StandardCharsets.UTF_8),
                CRsaUtils.keyStrToPublicKey(publicText));
        assertEquals("口语 score", CRsaUtils.decryptedToStrByPrivate(secret, CRsaUtils.keyStrToPrivate(privateText), "UTF-8"));
        // Too long for one block, or the wrong key: null, as the byte[] calls give.
        assertNull(CRsaUtils.encryptDataByPublicKey(new byte[300], pair.getPublic()));
        assertNull(CRsaUtils.decryptedToStrByPublicKey(secret, pair.getPublic()));
        try {
            // OAEP (the default) is for encryption by the public key only; signing-direction use needs PKCS#1.
            CRsaUtils.init("RSA/ECB/PKCS1Padding", Base64.NO_WRAP);
            String signed = CRsaUtils.encryptDataByPrivateKey("abc".getBytes(StandardCharsets.UTF_8), pair.getPrivate());
            assertEquals("abc", CRsaUtils.decryptedToStrByPublicKey(signed, pair.getPublic()));
        } finally {
            // Restores the padding and Base64 flags the other RSA calls in this test rely on.
            CRsaUtils.init("RSA/ECB/OAEPWithSHA256AndMGF1Padding", Base64.DEFAULT);
        }
    }

    @Test
    public void stringHelpers() {
        assertEquals("a.com?k1=v1&k2=v2", CStringUtils.addUrlParams("a.com", new String[]{"k1", "k2"}, new String[]{"v1", "v2"}));
        // "?" opens the query only when the URL has none. Otherwise the parameters are appended
        // after "&".
        assertEquals("a.com?x=1&k1=v1", CStringUtils.addUrlParams("a.com?x=1", new String[]{"k1"}, new String[]{"v1"}));
        TextView phone = new TextView(app);
        CStringUtils.formatPhoneNumber("13812345678", phone);
        // An 11-digit number is grouped 3-4-4 with single spaces.
        assertEquals("138 1234 5678", phone.getText().toString());
        EditText typing = new EditText(app);
        // While typing, a space goes in after the third digit: "1381" becomes "138 1".
        CStringUtils.phoneNumberFormat("1381", typing);
        assertEquals("138 1", typing.getText().toString());
        // A trailing space with nothing after it is dropped.
        assertEquals("138", CStringUtils.phoneNumberFormat("138 "));
        assertTrue(CStringUtils.isEmail("name@example.com"));
        // A domain with no dot is refused.
        assertFalse(CStringUtils.isEmail("name@example"));
        assertTrue(CStringUtils.isEmail("first.last@mail.example.com"));
        assertTrue(CStringUtils.isMobileNO("13812345678"));
        // An 11-digit number starting with 2 is not accepted as mobile.
        assertFalse(CStringUtils.isMobileNO("23812345678"));
        // The result has two decimals: one out of three gives 33.33%.
        assertEquals("33.33%", CStringUtils.getPKRate("3", "1"));
        // Full-width letters, digits and the ideographic space U+3000 map to their ASCII forms.
        assertEquals("AB 1", CStringUtils.toDBC("ＡＢ\u3000１"));
    }

    @Test
    public void clearButtonAndPasswordToggleFollowTheField() {
        EditText field = new EditText(app);
        View clear = new View(app);
        CheckBox show = new CheckBox(app);
        CTextViewUtils.addEditTextListener(field, clear, show);
        // Gaining focus with empty text leaves the clear button hidden.
        field.getOnFocusChangeListener().onFocusChange(field, true);
        assertEquals(View.GONE, clear.getVisibility());
        // Focusable-in-touch-mode is needed, or requestFocus does nothing on this view and the
        // text watcher would not treat the field as focused.
        field.setFocusableInTouchMode(true);
        field.requestFocus();
        field.setText("secret");
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(View.VISIBLE, show.getVisibility());

        show.setChecked(true);
        assertTrue(field.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        // Switching the transformation moves the cursor to the end: 6 is the length of "secret".
        assertEquals(6, field.getSelectionEnd());
        show.setChecked(false);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Clicking clear empties the field, and the empty text hides both the clear button and the
        // toggle.
        clear.performClick();
        assertEquals("", CTextViewUtils.getText(field));
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(View.GONE, show.getVisibility());
    }

    @Test
    public void loggerIsSilentUntilSwitchedOn() {
        CLogger.e("UtilsTest", "hidden");
        // Logging is off by default, so nothing reaches the log for this tag.
        assertTrue(ShadowLog.getLogsForTag("UtilsTest").isEmpty());
        try {
            CLogger.setLogLevel(true);
            CLogger.e("UtilsTest", "shown");
            // Once switched on, the message is prefixed with a thread label and the current
            // thread, joined by "_".
            assertEquals("CLog主线程-thread:" + Thread.currentThread() + "_shown",
                    ShadowLog.getLogsForTag("UtilsTest").get(0).msg);
        } finally {
            // Switched back off so later tests see the default silent logger.
            CLogger.setLogLevel(false);
        }
    }
}
