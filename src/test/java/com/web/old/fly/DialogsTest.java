package com.web.old.fly;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.syvinix.utils.CUtils;
import com.web.old.R;
import com.web.old.fly.view.CircleProgressBar;
import com.web.old.fly.view.CommonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void commonDialogButtonsCallBackAndDismiss() {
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
        for (int button : new int[]{R.id.btn_confirm, R.id.btn_cancel}) {
            dialog.show();
            assertTrue(dialog.isShowing());
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of("confirm", "cancel"), calls);
    }

    @Test
    public void circleProgressBarDrawsItsPercentageAndArc() {
        View page = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.common_dialog_loadpage, null);
        CircleProgressBar bar = page.findViewById(R.id.tutor_circle_progress);
        bar.setMaxProgress(100);
        bar.setProgress(42);
        bar.layout(0, 0, 200, 200);
        List<String> texts = new ArrayList<>();
        List<Float> sweeps = new ArrayList<>();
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
        assertEquals(List.of(360f, 151.2f), sweeps);
    }
}
