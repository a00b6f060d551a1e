/*
 * Builds the same activity against assets that hold only DATA.zip. Storage permission is granted
 * before the activity is created, so preparation starts without any result callback. Extraction is
 * expected to succeed, but the missing modpak.apk should produce the error tips and leave
 * "is_prepared" false. The screen should then finish 5 seconds later.
 */
package com.belnotra.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belnotra.unzip.utils.SPUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Wait;

/** The screen with DATA.zip as its only test asset: no switch and no modpak.apk. */
@RunWith(RobolectricTestRunner.class)
public class UnzipActivityZipTest {
    @Test
    public void dataZipIsExtractedAndMissingApkEndsTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
        // The logo is visible right after setup, with no server running.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_logo).getVisibility());

        TextView tips = activity.findViewById(R.id.tv_tips);
        // The tips are polled because preparation runs in the background.
        Wait.until(() -> tips.getText().toString().equals("游戏资源或者主程序包不存在,请联系客服"));
        assertEquals("level one\n".repeat(50),
                new String(Files.readAllBytes(new File(UnzipActivity.SD_CARD_PATH, "game/level.txt").toPath()), "UTF-8"));
        assertFalse(SPUtils.getBooleanData("is_prepared"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(activity.isFinishing());
    }
}
