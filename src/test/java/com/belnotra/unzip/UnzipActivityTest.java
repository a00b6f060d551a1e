/*
 * Runs UnzipActivity under Robolectric with the assets named in the class comment. The tests cover
 * the storage permission request with code 0x400, the preparation of game data in the background,
 * the "is_prepared" flag, the install countdown and the failure paths. Timed steps are driven by
 * advancing the paused main looper by hand, which keeps the 5-second finish and the 1-second
 * countdown steps exact. Background work is polled with Wait.until. Only the splash test needs
 * StubServer.
 */
package com.belnotra.unzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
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

import stubs.StubServer;
import support.Wait;

/** The screen with the test assets switch, DATA_1, DATA_2 and modpak.apk. */
@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Advances the main looper's clock and runs every delayed message that falls due within that
     * time.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The grant is made at application level, so the activity's permission checks pass.
     * Robolectric shows no dialog, so the tests then call onRequestPermissionsResult themselves.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    @Test
    public void switchAssetShowsLogoWhenServerSaysSo() throws Exception {
        // The package is listed as a splash package, so the stub answers show_startup 1 for it.
        StubServer stub = StubServer.start("", "", "com.belnotra.unzip");
        try {
            UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
            View logo = activity.findViewById(R.id.rl_logo);
            // The server's reply arrives on the HttpUtils worker thread, so the logo change can
            // only be polled for.
            Wait.until(() -> logo.getVisibility() == View.VISIBLE);
            // accepted records only requests answered with 200, so this proves the request reached
            // the server with the expected query.
            assertTrue(stub.accepted.contains("splash.example GET /splash?package=com.belnotra.unzip"));
        } finally {
            stub.stop();
        }
    }

    @Test
    public void deniedStoragePermissionFinishesAfterFiveSeconds() {
        UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
        assertEquals(0x400, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(0x400, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("缺少必要的存储权限，操作终止！", ((TextView) activity.findViewById(R.id.tv_tips)).getText().toString());
        // With 4900 ms the screen is not yet finishing and with 5100 ms it is, which pins the
        // delay to 5 seconds within 200 ms.
        idleFor(4900);
        assertFalse(activity.isFinishing());
        idleFor(200);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partsAreMergedExtractedThenApkCopiedAndInstalled() throws Exception {
        UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
        grantStorage();
        activity.onRequestPermissionsResult(0x400, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).getNextStartedActivity(); // the permission dialog
        Button install = activity.findViewById(R.id.btn_install);
        // The install button becoming visible marks the end of the background preparation.
        Wait.until(() -> install.getVisibility() == View.VISIBLE);

        // 50 lines of "level one\n" make 500 bytes, so this checks that extraction produced the
        // whole file.
        assertEquals("level one\n".repeat(50),
                new String(Files.readAllBytes(new File(UnzipActivity.SD_CARD_PATH, "game/level.txt").toPath()), "UTF-8"));
        // The intermediate archive and both part files must be removed once extraction has
        // succeeded.
        for (String gone : new String[]{"res.zip", "DATA_1", "DATA_2"}) {
            assertFalse(gone, new File(activity.dataCopyPath + gone).exists());
        }
        File apk = new File(activity.dataCopyPath + "modpak.apk");
        assertArrayEquals(activity.getAssets().open("modpak.apk").readAllBytes(), Files.readAllBytes(apk.toPath()));
        assertTrue(SPUtils.getBooleanData("is_prepared"));

        // The label counts down from 4 to 0, one step per second. No activity starts during the
        // countdown; the installer starts only after the fifth 1000 ms step.
        for (int left = 4; left >= 0; left--) {
            assertEquals("安装游戏主程序(" + left + ")", install.getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
            idleFor(1000);
        }
        // The intent matches the one FileUtils.installApp builds: ACTION_VIEW on a file URI with
        // the APK MIME type.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    /** Grants storage, so preparation starts, and waits for the error tips of a failed step. */
    private static void assertPreparationFails(UnzipActivity activity) throws Exception {
        grantStorage();
        activity.onRequestPermissionsResult(0x400, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        TextView tips = activity.findViewById(R.id.tv_tips);
        Wait.until(() -> tips.getText().toString().equals("游戏资源或者主程序包不存在,请联系客服"));
        assertFalse(SPUtils.getBooleanData("is_prepared"));
    }

    @Test
    public void extractionErrorLeavesScreenUnprepared() throws Exception {
        UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
        // SD_CARD_PATH is pointed at a plain file, so extraction cannot create directories beneath
        // it. The field is static, so it is restored in finally to keep other tests unaffected.
        File notADirectory = new File(activity.getCacheDir(), "sdcard");
        assertTrue(notADirectory.createNewFile());
        String sdCard = UnzipActivity.SD_CARD_PATH;
        UnzipActivity.SD_CARD_PATH = notADirectory.getPath();
        try {
            assertPreparationFails(activity);
        } finally {
            UnzipActivity.SD_CARD_PATH = sdCard;
        }
    }

    @Test
    public void partCopyErrorStopsBeforeMerging() throws Exception {
        UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
        // A directory sits where the DATA_1 part would be copied, so the first copy fails. The
        // check that DATA_2 never appears shows that later steps are skipped.
        assertTrue(new File(activity.dataCopyPath + "DATA_1/taken").mkdirs());
        assertPreparationFails(activity);
        assertFalse(new File(activity.dataCopyPath + "DATA_2").exists());
    }

    @Test
    public void preparedRelaunchCountsDownAndTapInstallsAtOnce() {
        // The flag is set before the activity is built so that onCreate sees a prepared state.
        // SPUtils must be initialized first, or setBooleanData would use the null static field.
        grantStorage();
        SPUtils.initSharedPreferences(RuntimeEnvironment.getApplication());
        SPUtils.setBooleanData("is_prepared", true);
        UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
        Button install = activity.findViewById(R.id.btn_install);
        assertEquals("安装游戏主程序(4)", install.getText().toString());

        // A tap starts the installer at once. The 6000 ms with no further start shows that the
        // countdown does not launch it a second time.
        install.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        idleFor(6000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedInstallShowsErrorAndClearsPrepared() {
        grantStorage();
        // With checkActivities on, startActivity throws when nothing resolves the intent, so
        // installApp fails as its comment describes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SPUtils.initSharedPreferences(RuntimeEnvironment.getApplication());
        SPUtils.setBooleanData("is_prepared", true);
        UnzipActivity activity = Robolectric.buildActivity(UnzipActivity.class).setup().get();
        activity.findViewById(R.id.btn_install).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.tv_tips)).getText().toString().startsWith("安装失败"));
        assertFalse(SPUtils.getBooleanData("is_prepared"));
    }
}
