/*
 * Prepares a bundled game for install. It copies data archives and an APK from the app's assets to
 * external storage and a cache directory, unpacks the data, then hands the APK to an installer.
 * onCreate checks the storage permission and then either jumps to the ready state, when the saved
 * "is_prepared" flag is set, or runs decompression. Decompression picks a path by asset name: one
 * DATA.zip, split DATA_ parts merged into res.zip, or the APK alone. Worker threads write the
 * shared progress and fileNO fields and post codes to the handler, which redraws the bar and tip
 * on the main thread, counts down to install and clears the flag on each failure.
 */
package com.belnotra.unzip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotra.unzip.utils.FileUtils;
import com.belnotra.unzip.utils.HttpUtils;
import com.belnotra.unzip.utils.LogUtils;
import com.belnotra.unzip.utils.SPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UnzipActivity extends Activity {
    private static final String TAG = "UnzipActivity";
    /**
     * Codes posted to the handler; only their distinctness matters, the numeric order has no
     * meaning.
     */
    private static final int COPY_DATA = 0x003;
    private static final int UNZIP_DATA = 0x004;
    private static final int FINISH = 0x001;
    private static final int PREPARED_SUCCESS = 0x005;
    private static final int INSTALL_APP = 0x006;
    private static final int COPY_APK = 0x007;
    private static final int APK_FILE_404 = 0x008;
    private static final int INSTALL_FAILED = 0x009;

    /**
     * Asset name of the APK; it is copied to dataCopyPath + apkName, and the install step reads
     * that same path.
     */
    public static String apkName = "modpak.apk";//游戏主程序名称（注意后缀是.apk就好了）
    /**
     * Extraction root for the data archives, read once when the class loads.
     */
    public static String SD_CARD_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set in initView to the cache path with a trailing slash, so file names are appended to it
     * directly.
     */
    public String dataCopyPath;//预拷贝数据的目录
    /**
     * Parallel lists filled in asset-listing order; mergeFiles concatenates the parts in this
     * order, so it decides the byte order of res.zip.
     */
    private List<String> mDataFileNames = new ArrayList<String>();
    private List<String> mDataFilePaths = new ArrayList<String>();
    private RelativeLayout rlLogo;
    private ProgressBar progressBar;
    /**
     * Percentage written by worker threads just before they post a message and read when the
     * handler runs, so the UI shows whatever value was last written.
     */
    private int progress = 0;
    private TextView tvTips;
    private Button btnInstall;
    /**
     * Countdown ticks for the install button. Each PREPARED_SUCCESS tick decrements first, so the
     * label shows 4, 3, 2, 1, 0 and the next tick, with time at 0, posts INSTALL_APP.
     */
    private int time = 5;
    /**
     * One-based number of the split part being copied, shown in the copy tip and advanced by
     * copyAssetsFile.
     */
    public int fileNO = 1;//数据文件编号

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages, such as a delayed FINISH or the next countdown tick, so they
        // don't run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SPUtils.initSharedPreferences(this);
        initView();
        // A "switch" asset makes logo visibility depend on the remote response; without it the
        // logo is shown at once.
        if (assetsFileExists("switch")) {
            getLogoSwitch();
        } else {
            rlLogo.setVisibility(View.VISIBLE);
        }


        // Runtime permission requests exist only from API 23; on older versions the permission
        // comes with the install, so preparation starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission();
        } else {
            prepareDecompression();
        }
    }


    private void prepareDecompression() {
        // The flag is set by PREPARED_SUCCESS and cleared by every failure code, so a set flag
        // means an earlier run finished copying. This path relies on the APK that run left in
        // dataCopyPath and goes straight to the countdown with a full bar.
        if (SPUtils.getBooleanData("is_prepared")) {
            progress = 100;
            progressBar.setProgress(progress);
            handler.sendEmptyMessage(PREPARED_SUCCESS);
        } else {
            decompression();
        }
    }

    /**
     * An empty result array, as when the request is cancelled, passes the loop and counts as
     * granted.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0x400 matches the code passed to requestPermissions below; any other code, or a denial,
        // shows the tip and closes the activity after 5 s.
        if (requestCode == 0x400 && hasAllPermissionsGranted(grantResults)) {
            prepareDecompression();
        } else {
            tvTips.setText("缺少必要的存储权限，操作终止！");
            handler.sendEmptyMessageDelayed(FINISH, 5000);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        // WRITE_EXTERNAL_STORAGE is the one permission checked; if it is already granted, no
        // dialog is shown.
        List<String> lackedPermission = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (lackedPermission.size() == 0) {
            prepareDecompression();
        } else {
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 0x400);
        }
    }


    private void getLogoSwitch() {
        // The response may arrive off the main thread, so the view change is done in show()
        // through runOnUiThread.
        HttpUtils.showSplash(getPackageName(), new HttpUtils.onResponseListener() {
            @Override
            public void onSuccess(String result) {
                show(result);
            }
        });
    }

    private void show(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects {"data": {"show_startup": ...}}; data is re-parsed from toString(),
                    // so it may be a nested object or a JSON string. Only the value 1 shows the
                    // logo; other values leave it as it is.
                    JSONObject jsonObject = new JSONObject(result);
                    Object data = jsonObject.get("data");
                    jsonObject = new JSONObject(data.toString());
                    int show_startup = Integer.parseInt(jsonObject.get("show_startup")
                            .toString());
                    if (show_startup == 1) {
                        rlLogo.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void decompression() {
        // When the free-space check fails, a toast is shown and the activity closes after 3 s,
        // before any asset is read.
        if (!FileUtils.checkFreeSpace(2048)) {
            Toast.makeText(UnzipActivity.this, "SD卡资源空间不足，请先释放内存", Toast.LENGTH_LONG).show();
            handler.sendEmptyMessageDelayed(FINISH, 3000);
            return;
        }
        final AssetManager assetManager = getResources().getAssets();
        // If list() throws, list stays this empty array rather than null, the loop finds nothing
        // and the APK-only path runs.
        String list[] = new String[0];
        try {
            list = assetManager.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (list == null) {
            Toast.makeText(UnzipActivity.this, "数据资源不存在，请联系客服", Toast.LENGTH_LONG).show();
            return;
        }
        // DATA.zip takes priority: as soon as it is met, extraction starts and the method returns,
        // so any DATA_ parts gathered earlier in the listing are ignored.
        for (final String l : list) {
            if (TextUtils.equals(l, "DATA.zip")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Extracts straight from the asset stream into the storage root and
                            // then copies the APK; an exception from extraction posts APK_FILE_404
                            // and skips the APK copy.
                            UnzipActivity.this.unZipFromAssets("DATA.zip", SD_CARD_PATH);
                            copyAssetsApkFile(UnzipActivity.this, dataCopyPath, apkName);//程序APK文件
                        } catch (Exception e) {
                            LogUtils.e("unZipFromAssets", e.getClass().getName() + ":" + e.getMessage());
                            e.printStackTrace();
                            handler.sendEmptyMessage(APK_FILE_404);
                        }
                    }
                }).start();
                return;
            } else if (l.startsWith("DATA_")) {
                mDataFileNames.add(l);
                // The path copyAssetsFile will write this part to, since it also builds targetDir
                // + fileName.
                mDataFilePaths.add(dataCopyPath + l);
            }
        }

        if (mDataFileNames.size() > 0) {//分卷压缩，拷贝后合并解压
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A part that fails to copy or merge, or an archive that fails to unzip, ends
                    // preparation through APK_FILE_404, before the APK copy marks it done.
                    for (String name : mDataFileNames) {
                        if (!UnzipActivity.this.copyAssetsFile(UnzipActivity.this, dataCopyPath, name)) {
                            handler.sendEmptyMessage(APK_FILE_404);
                            return;
                        }
                    }
                    if (!UnzipActivity.this.mergeFiles(mDataFilePaths.toArray(), dataCopyPath + "res.zip")) {
                        handler.sendEmptyMessage(APK_FILE_404);
                        return;
                    }
                    // Redraws the tip as unzipping before work starts; copyAssetsFile reset
                    // progress to 0 after the last part.
                    handler.sendEmptyMessage(UNZIP_DATA);
                    try {
                        unzipFile(dataCopyPath + "res.zip", SD_CARD_PATH);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(APK_FILE_404);
                        return;
                    }
                    // By now unZip has already deleted res.zip, leaving only the extracted files
                    // and the APK.
                    copyAssetsApkFile(UnzipActivity.this, dataCopyPath, apkName);//程序APK文件
                }
            }).start();
        } else {
            // No archive assets were found, so only the APK is copied.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copyAssetsApkFile(UnzipActivity.this, dataCopyPath, apkName);//程序APK文件
                }
            }).start();
        }

    }

    /**
     * Copies one asset into targetDir, replacing any existing file, and returns false on any
     * exception. Progress uses available() as the total: with 10240 bytes reported, three
     * 1024-byte reads give 30.
     */
    private boolean copyAssetsFile(Context act, String targetDir, String fileName) {
        File out = new File(targetDir + fileName);
        File outFileDir = new File(targetDir);
        if (!outFileDir.exists()) {
            outFileDir.mkdirs();
        }
        if (out.exists()) {
            out.delete();
        }

        InputStream is = null;
        FileOutputStream fos = null;
        long copiedBytes = 0;
        try {
            is = act.getAssets().open(fileName);
            int length = is.available();
            fos = new FileOutputStream(out);

            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1) {
                copiedBytes += byteCount;
                progress = (int) (copiedBytes * 100 / length);
                fos.write(buffer, 0, byteCount);
                handler.sendEmptyMessage(COPY_DATA);
            }
            fos.flush();// 刷新缓冲区
            is.close();
            fos.close();
            // With 3 parts, fileNO goes 1→2 after part one and 2→3 after part two; after part
            // three 3 < 3 fails, so progress resets and the unzip tip appears.
            if (fileNO < mDataFileNames.size()) {
                fileNO++;
            } else {
                progress = 0;
                handler.sendEmptyMessage(UNZIP_DATA);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            return false;
        }
        finally {
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes every entry under targetDir, creating parent folders; existing files are truncated
     * and rewritten. unZipAll is the compressed size from available(), while unZipCount counts
     * uncompressed bytes, so progress can pass 100: with 1000 and 1500 it gives 150, which the
     * handler clamps.
     */
    private void unZip(int unZipAll, ZipInputStream zipInputStream,
                       String targetDir) throws Exception {
        LogUtils.e(TAG, "unZipAll:" + unZipAll);
        long unZipCount = 0;
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            String entryName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Directory entry names end in a slash; dropping the last character gives the
                // folder path.
                entryName = entryName.substring(0, entryName.length() - 1);
                File folder = new File(targetDir + File.separator + entryName);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            } else {
                Log.e(TAG,
                        targetDir + File.separator
                                + entryName);
                File file = new File(targetDir + File.separator
                        + entryName);
                if (!file.exists()) {
                    Log.e(TAG,
                            "Create the file:" + targetDir + File.separator
                                    + entryName);
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    int len;
                    byte[] buf = new byte[1024];
                    while ((len = zipInputStream.read(buf)) != -1) {
                        unZipCount += len;
                        LogUtils.e("unZip", "unZipCount:" + unZipAll);
                        progress = (int) (unZipCount * 100 / unZipAll);
                        fos.write(buf, 0, len);
                        handler.sendEmptyMessage(UNZIP_DATA);
                        fos.flush();
                    }
                } finally {
                    fos.close();
                }
            }
        }
        // Closed here as well as in the callers' finally blocks; closing again has no effect.
        zipInputStream.close();
        progress = 100;

        // Runs after every extraction, including the DATA.zip path, where res.zip normally doesn't
        // exist and nothing is deleted.
        File resFile = new File(dataCopyPath + "res.zip");
        LogUtils.e(TAG, "resFile:" + resFile.exists());
        if (resFile.exists()) {
            resFile.delete();
        }
        Log.i(TAG, "解压完成");
    }


    /**
     * Same copy loop as copyAssetsFile but reports through messages: PREPARED_SUCCESS on
     * completion, APK_FILE_404 when the asset can't be opened. Other exceptions are only logged,
     * so the UI stays at the last progress shown.
     */
    private void copyAssetsApkFile(Context act, String targetDir, String fileName) {
        LogUtils.e(TAG, "copyAssetsApkFile");
        File out = new File(targetDir + fileName);
        File outFileDir = new File(targetDir);
        if (!outFileDir.exists()) {
            outFileDir.mkdirs();
        }
        if (out.exists()) {
            out.delete();
        }
        InputStream is = null;
        FileOutputStream fos = null;
        long copiedBytes = 0;
        try {
            is = act.getAssets().open(fileName);
            int length = is.available();
            fos = new FileOutputStream(out);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1) {
                copiedBytes += byteCount;
                fos.write(buffer, 0, byteCount);
                progress = (int) (copiedBytes * 100 / length);
                handler.sendEmptyMessage(COPY_APK);
            }
            fos.flush();// 刷新缓冲区
            // Starts the countdown; its handler also saves is_prepared.
            handler.sendEmptyMessage(PREPARED_SUCCESS);
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "FileNotFoundException:" + e.getMessage());
            handler.sendEmptyMessage(APK_FILE_404);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * available() is read before any bytes are consumed, so it gives the whole asset's size as the
     * progress total.
     */
    private void unZipFromAssets(String srcFileName, String targetDir)
            throws Exception {
        InputStream inputStream = getAssets().open(srcFileName);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            unZip(inputStream.available(), zipInputStream, targetDir);
        } finally {
            zipInputStream.close();
        }
    }


    /**
     * Reads the archive from a file path; the size logged and the total passed to unZip both come
     * from available() before reading.
     */
    public void unzipFile(String zipPath, String targetDir) throws Exception {
        InputStream inputStream = new FileInputStream(zipPath);
        Log.i(TAG, "开始解压的文件： " + zipPath
                + "\n解压的目标路径：" + targetDir + "\n解压的大小:" + inputStream.available());
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            unZip(inputStream.available(), zipInputStream, targetDir);
        } finally {
            zipInputStream.close();
        }
    }

    /**
     * Concatenates the parts in array order into outFile. An existing output is deleted first, a
     * single part is renamed instead of copied, and any empty or missing path returns false. The
     * parts are deleted only after the whole merge succeeds.
     */
    private boolean mergeFiles(Object[] files, String outFile) {
        File resultFile = new File(outFile);
        if (resultFile.exists()) {
            resultFile.delete();
        }

        if (null == files || files.length < 1 || TextUtils.isEmpty(outFile)) {
            return false;
        } else if (files.length == 1) {
            return new File((String) files[0]).renameTo(new File(outFile));
        }

        File[] filesIs = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            filesIs[i] = new File((String) files[i]);
            if (TextUtils.isEmpty((String) files[i]) || !filesIs[i].exists()
                    || !filesIs[i].isFile()) {
                return false;
            }
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // Append mode on a file just deleted, so output starts empty and grows part by part.
            fos = new FileOutputStream(resultFile, true);
            FileChannel fc = fos.getChannel();
            FileChannel blk;
            for (int i = 0; i < files.length; i++) {
                fis = new FileInputStream(filesIs[i]);
                blk = fis.getChannel();
                // Writing at fc.size() puts each part after the previous one: with parts of 3 MB
                // and 2 MB, the second goes in at 3 MB.
                fc.transferFrom(blk, fc.size(), blk.size());
                blk.close();
                fis.close();
            }
            fc.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "mergeFiles:" + e.getMessage());
            return false;
        } finally {
            try {
                if (fis != null)
                    fis.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < files.length; i++) {
            filesIs[i].delete();
        }

        return true;
    }

    private void initView() {
        rlLogo = findViewById(R.id.rl_logo);
        // Set here because onCreate runs initView before any preparation path reads dataCopyPath.
        dataCopyPath = FileUtils.getFileCachePath(this) + "/";
        progressBar = findViewById(R.id.progressBar);
        tvTips = findViewById(R.id.tv_tips);
        btnInstall = findViewById(R.id.btn_install);
        // A click installs at once; INSTALL_APP removes the pending tick, which stops the
        // countdown.
        findViewById(R.id.btn_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(INSTALL_APP);
            }
        });
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COPY_DATA:
                    // Progress can pass 100 when the total from available() falls short of the
                    // bytes actually read, so it is capped before display.
                    if (progress > 100)
                        progress = 100;
                    progressBar.setProgress(progress);
                    tvTips.setText("正在拷贝游戏数据包" + fileNO + ",请勿关闭(" + progress + "%)");
                    break;
                case UNZIP_DATA:
                    if (progress > 100)
                        progress = 100;
                    progressBar.setProgress(progress);
                    tvTips.setText("正在解压游戏数据包,请勿关闭(" + progress + "%)");
                    break;
                case FINISH:
                    finish();
                    break;
                case COPY_APK:
                    progressBar.setProgress(progress);
                    tvTips.setText("正在拷贝游戏主程序,请勿关闭(" + progress + "%)");
                    break;
                case PREPARED_SUCCESS:
                    // Saved on every tick, so a later launch skips copying even if the install
                    // never happens.
                    SPUtils.setBooleanData("is_prepared", true);
                    if (time > 0) {
                        time--;
                        btnInstall.setVisibility(View.VISIBLE);
                        tvTips.setText("资源准备完毕，请安装程序");
                        btnInstall.setText("安装游戏主程序(" + time + ")");
                        sendEmptyMessageDelayed(PREPARED_SUCCESS, 1000);
                    } else {
                        sendEmptyMessage(INSTALL_APP);
                    }
                    break;
                case INSTALL_APP:
                    // Stops further countdown ticks, whether this was reached by a click or by the
                    // countdown ending.
                    handler.removeMessages(PREPARED_SUCCESS);
                    btnInstall.setText("安装游戏主程序");
                    try {

                        FileUtils.installApp(UnzipActivity.this, dataCopyPath + apkName);
                    } catch (Exception e) {
                        // A failed install clears the flag so the next launch prepares again, and
                        // the exception text is carried in msg.obj to the tip.
                        SPUtils.setBooleanData("is_prepared", false);
                        Message message = handler.obtainMessage();
                        message.obj = e.getMessage();
                        message.what = INSTALL_FAILED;
                        sendMessage(message);
                        LogUtils.e(TAG, "INSTALL_APP:" + e.getMessage());
                    }
                    break;
                case APK_FILE_404:
                    // Any preparation failure clears the flag, empties the bar and closes the
                    // activity after 5 s.
                    SPUtils.setBooleanData("is_prepared", false);
                    progressBar.setProgress(0);
                    tvTips.setText("游戏资源或者主程序包不存在,请联系客服");
                    handler.sendEmptyMessageDelayed(FINISH, 5000);
                    break;
                case INSTALL_FAILED:
                    SPUtils.setBooleanData("is_prepared", false);
                    tvTips.setText("安装失败：请截图请联系客服--->" + msg.obj);
                    break;
            }
        }
    };


    /**
     * Matches the trimmed name against top-level asset names; an IOException while listing counts
     * as absent.
     */
    private boolean assetsFileExists(String fileName) {
        AssetManager assetManager = getAssets();
        try {
            String[] names = assetManager.list("");
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(fileName.trim())) {
                    System.out.println(fileName + "文件存在！！！！");
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("不存在！");
        return false;
    }

}
