/*
 * Robolectric tests for three views. CommonDialog's two buttons each fire their callback and close
 * the dialog. OralDownLoadDialog's popup switches between a progress state and a result state.
 * CircleProgressBar draws its percentage text and arcs onto a Canvas that records the calls
 * instead of painting.
 */
package com.web.old.fly;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.syvinix.utils.CUtils;
import com.web.old.R;
import com.web.old.fly.view.CircleProgressBar;
import com.web.old.fly.view.CommonDialog;
import com.web.old.fly.view.OralDownLoadDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void commonDialogButtonsCallBackAndDismiss() {
        // Both dialog tests initialise CUtils with the application before building a dialog; the
        // progress-bar test only inflates a layout and skips it.
        CUtils.init(RuntimeEnvironment.getApplication());
        CommonDialog dialog = new CommonDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        List<String> calls = new ArrayList<>();
        dialog.setDownloadWarningCallback(new CommonDialog.DialogClickCallback() {
            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onConfirmDownload() {
                calls.add("confirm");
            }
        });
        dialog.setDialogContent("继续?", "取消", "继续");
        // Confirm is pressed before cancel, so the recorded calls come out in that order. Each
        // click closes the dialog, which is why it is shown again at the top of each round.
        for (int button : new int[]{R.id.btn_confirm, R.id.btn_cancel}) {
            dialog.show();
            assertTrue(dialog.isShowing());
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of("confirm", "cancel"), calls);
    }

    @Test
    public void oralDownLoadDialogShowsProgressThenSuccessOrFailure() {
        CUtils.init(RuntimeEnvironment.getApplication());
        OralDownLoadDialog dialog = new OralDownLoadDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        dialog.showDownLoadStartWindow();
        // Advances the main looper's clock by 300 ms so that posted or delayed work that shows the
        // popup has run before its state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(dialog.downDialogIsShowing());
        // The popup's content view holds the message, the circular progress and the result icon
        // that the following assertions switch between.
        View page = dialog.mPopWindow.getContentView();
        TextView msg = page.findViewById(R.id.tutor_progress_msg);
        View progress = page.findViewById(R.id.tutor_circle_progress);
        View icon = page.findViewById(R.id.error_or_success_iv);
        assertEquals("下载中", msg.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, icon.getVisibility());

        dialog.showDownloadFinish("试卷资源包下载完成");
        assertEquals("试卷资源包下载完成", msg.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The failure operation adds its suffix to the given operation name: "试卷资源解压" becomes
        // "试卷资源解压失败".
        dialog.showOperationWindow(OralDownLoadDialog.OPERATION_FAILURE, "试卷资源解压");
        assertEquals("试卷资源解压失败", msg.getText().toString());

        dialog.dismissDownloadWindow();
        // Runs the work that dismissal posts, so the showing check sees the closed state.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.downDialogIsShowing());
    }

    @Test
    public void circleProgressBarDrawsItsPercentageAndArc() {
        View page = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.common_dialog_loadpage, null);
        CircleProgressBar bar = page.findViewById(R.id.tutor_circle_progress);
        // With a maximum of 100 and progress 42, both the text and the arc come out at 42 percent.
        // The layout gives the bar a 200×200 size so draw has bounds to work in.
        bar.setMaxProgress(100);
        bar.setProgress(42);
        bar.layout(0, 0, 200, 200);
        List<String> texts = new ArrayList<>();
        List<Float> sweeps = new ArrayList<>();
        // This anonymous Canvas overrides drawText and drawArc to only record their text and
        // sweep, so the test can read what the view asked to draw.
        bar.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                sweeps.add(sweep);
            }
        });
        assertEquals(List.of("42%"), texts);
        // The first arc is the full 360° ring. The second is the progress arc, 42 / 100 × 360 =
        // 151.2°.
        assertEquals(List.of(360f, 151.2f), sweeps);
    }
}
