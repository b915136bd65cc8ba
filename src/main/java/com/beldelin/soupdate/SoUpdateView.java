/*
 * Checks for and installs a newer native library before handing off to the main game screen. It
 * reads settings from the app manifest and the local config.txt, fetches the remote config.txt,
 * and compares version numbers. If the remote version is higher, it fetches the file list,
 * downloads patch.dat and the gzip'd libil2cpp into a temp folder, then installs them into a
 * versioned patch folder. Each network and download callback posts its next step with
 * runOnUiThread, and the steps pass data through the instance fields. Every exit, whether success,
 * skip or failure, ends in closeView.
 */
package com.beldelin.soupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldelin.help.FileHelp;
import com.beldelin.help.LogHelper;
import com.beldelin.help.WebHelp;
import com.beldelin.mypatch.MypatchHelper;
import com.beldelin.smsy.MainActivity;
import com.beldelin.smsy.R;

import java.io.File;
import java.util.ArrayList;

public class SoUpdateView extends Activity {
    Activity m_activity;
    ProgressBar m_progress;
    TextView m_progressInfo;
    /**
     * Starts as the manifest's smsy.sovercode, is replaced by the local config.txt version if that
     * file exists, and is then compared with the remote So_ver.
     */
    long _so_ver = 0;
    /**
     * Base URL from smsy.config_url; the remote config, the file list and both download items are
     * resolved against it.
     */
    String _res_url = "";
    /**
     * True only when the smsy.sohotload meta-data is exactly the string "true".
     */
    boolean _so_enable = false;
    String _area_id = "";
    /**
     * Becomes part of the compressed library's file name in download().
     */
    String _cpu_arch = "";

    ResConfigInfo _res_config = new ResConfigInfo();
    FileListInfo _filelist = new FileListInfo();
    DownloadManager _download = new DownloadManager();

    MypatchHelper m_patch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_activity = this;
        super.onCreate(savedInstanceState);
        m_patch = new MypatchHelper();
        System.loadLibrary("main");
        _cpu_arch = m_patch.GetCpuArch();
        Log.i(LogHelper.LogTag, String.format("SoUpdateView crate:%s", _cpu_arch));
        setContentView(R.layout.so_loading);
        m_progress = findViewById(R.id.number_progress_bar);
        m_progressInfo = findViewById(R.id.number_progress_bar_text);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Each callback posts its work with runOnUiThread, so view updates, install and closeView
        // run on the UI thread whichever thread calls it.
        _download.listener = new DownloadListener() {

            @Override
            public void OnStart() {

            }

            @Override
            public void OnLoading(final long total_size, final long load_size, final String filename) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, 5 MB loaded of 20 MB gives 0.25 * 100 = 25.
                        int percent = (int) (((float) load_size / (float) total_size) * 100.0);
                        m_progress.setProgress(percent);
                        // Sizes are shown in MiB with two decimals, so 5242880 bytes prints as
                        // 5.00M.
                        m_progressInfo.setText(String.format("%.2fM/%.2fM %s", load_size / (1024.f * 1024.f), total_size / (1024.f * 1024.f), filename));
                    }
                });
            }

            @Override
            public void OnDone() {
                Log.i(LogHelper.LogTag, String.format("download ok！"));
                m_activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The install result is only logged; closeView runs either way, so the
                        // game starts even if install fails.
                        if (install()) {
                            Log.i(LogHelper.LogTag, String.format("install so ok:"));
                        } else {
                            Log.e(LogHelper.LogTag, "install err");
                        }
                        closeView();
                    }
                });
            }

            @Override
            public void OnCancel() {
                Log.i(LogHelper.LogTag, String.format("download OnCancel:"));
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeView();
                    }
                });

            }

            @Override
            public void OnErr(final Exception err) {
                Log.i(LogHelper.LogTag, "download err:" + Log.getStackTraceString(err));
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeView();
                    }
                });
            }
        };
        // Starts the chain init, get_config, init_config, get_filelist, initFilelist, download,
        // and then OnDone, which calls install.
        init();
    }


    /**
     * Every end of the update flow comes here; finish() takes this screen off the back stack once
     * MainActivity has started.
     */
    void closeView() {
        Intent it = new Intent(this, MainActivity.class);
        // The launch's deep link and push extras are handed on to the game.
        it.setData(getIntent().getData());
        it.putExtras(getIntent());
        startActivity(it);
        finish();
    }

    /**
     * resolve_xml must run first: it sets _res_url and the manifest _so_ver, which the local
     * config.txt then overrides. If either read fails, the update is skipped.
     */
    private void init() {
        String PatchPath = FileHelp.GetPatchPath(this);
        File config = new File(PatchPath, "config.txt");
        if (!resolve_xml()) {
            Log.i(LogHelper.LogTag, String.format("check config err2"));
            closeView();
            return;
        }
        if (config.exists()) {
            try {
                String line = FileHelp.GetStringFromFile(config);
                if (line != null) {
                    // install writes config.txt as a single "ver=N" line, so "ver=12" splits into
                    // "ver" and "12", and _so_ver becomes 12.
                    String[] words = line.split("=");
                    _so_ver = Long.parseLong(words[1].trim());
                    Log.i(LogHelper.LogTag, "get local config ver:" + _so_ver);
                }
            } catch (Exception e) {
                Log.i(LogHelper.LogTag, Log.getStackTraceString(e));
                closeView();
                return;
            }
        }
        get_config();
    }

    void get_config() {
        String url = String.format("%s/config.txt", _res_url);
        WebHelp.GetFromWeb(url, new HttpCallbackListener() {
            @Override
            public void onFinish(final String text) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init_config(text);
                    }
                });
            }

            @Override
            public void onErr(final String text) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeView();
                    }
                });
            }
        });
    }

    void init_config(String text) {
        // _res_config fills So_ver, So_tag and filelist_version from the remote text for this
        // area; a false result ends the flow.
        if (!_res_config.Init(_area_id, text)) {
            Log.i(LogHelper.LogTag, String.format("resolve config.txt err"));
            closeView();
            return;
        }

        // The download starts only when the remote version is strictly greater: remote 12 with
        // local 12 stops here, while remote 13 goes on.
        if (_res_config.So_ver <= _so_ver) {
            Log.i(LogHelper.LogTag, String.format("remote ver:%d local ver:%d ,local is newer!", _res_config.So_ver, _so_ver));
            closeView();
            return;
        }
        get_filelist();
    }

    void get_filelist() {
        // The file list's name carries the filelist_version from the remote config, giving
        // <base>/share_assets/android/filelist.txt.<version>.VERSION.
        String url = String.format("%s/share_assets/android/filelist.txt.%s.VERSION", _res_url, _res_config.filelist_version);

        WebHelp.GetFromWeb(url, new HttpCallbackListener() {
            @Override
            public void onFinish(final String text) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initFilelist(text);
                    }
                });
            }

            @Override
            public void onErr(final String text) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeView();
                    }
                });
            }
        });
    }

    void initFilelist(String text) {
        if (!_filelist.Init(text)) {
            Log.i(LogHelper.LogTag, "resolve filelist.txt err");
            closeView();
            return;
        }
        download();
    }

    FileItemInfo _patchFile_info;
    FileItemInfo _soFile_info;

    /**
     * Clears the temp folder, then looks up both files in the list by names built from the CPU
     * architecture and So_tag. For example, arch A and tag T give lib_A_libil2cpp_T.so.gz and
     * patch_T.dat. If either file is not listed, the flow closes without downloading.
     */
    boolean download() {
        String TmpPath = FileHelp.GetTmpPath(this);
        FileHelp.CleanPath(TmpPath);
        String soCompressFile = String.format("lib_%s_libil2cpp_%s.so.gz", _cpu_arch, _res_config.So_tag);
        String patchFile = String.format("patch_%s.dat", _res_config.So_tag);

        _patchFile_info = _filelist.getItem(patchFile);
        if (_patchFile_info == null) {
            Log.i(LogHelper.LogTag, String.format("get %s info err", patchFile));
            closeView();
            return false;
        }

        // Kept in a field because install() later passes its file_len to DecodeFile.
        _soFile_info = _filelist.getItem(soCompressFile);
        if (_soFile_info == null) {
            Log.i(LogHelper.LogTag, String.format("get %s info err", soCompressFile));
            closeView();
            return false;
        }
        // Both files are saved under fixed names in the temp folder, and install() reads them back
        // by those names.
        DownloadItem patch = new DownloadItem(_patchFile_info, _res_url, TmpPath, "patch.dat");
        DownloadItem so = new DownloadItem(_soFile_info, _res_url, TmpPath, "libil2cpp.so.gz");

        ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
        list.add(patch);
        list.add(so);
        // Both items go to one StartDownload call, and the listener's OnDone then runs install.
        _download.StartDownload(list);

        return true;

    }

    /**
     * Wipes the whole patch folder first, removing older versions and the old config.txt. It then
     * builds <patch>/<So_ver>/ holding patch.dat and libil2cpp.so. config.txt is written last, so
     * it names a version only after that version's files are in place. On an exception the patch
     * folder is wiped again, which leaves no local config, and the next launch falls back to the
     * manifest version.
     */
    boolean install() {
        String PatchPath = FileHelp.GetPatchPath(this);
        FileHelp.CleanPath(PatchPath);
        String TmpPath = FileHelp.GetTmpPath(this);

        File patch_dir = new File(PatchPath, String.valueOf(_res_config.So_ver));
        File patch_dat_out = new File(PatchPath, _res_config.So_ver + "/patch.dat");
        File so_out = new File(PatchPath, _res_config.So_ver + "/libil2cpp.so");
        File so_zip = new File(PatchPath, _res_config.So_ver + "/libil2cpp.zip");
        File so_gz_in = new File(TmpPath, "libil2cpp.so.gz");
        File patch_dat_in = new File(TmpPath, "patch.dat");
        File config = new File(PatchPath, "config.txt");
        try {
            Log.i(LogHelper.LogTag, "installso:makdir:" + patch_dir.getAbsolutePath());

            patch_dir.mkdir();

            Log.i(LogHelper.LogTag, "installso:copy patchdat:" + patch_dat_out.getAbsolutePath());

            FileHelp.CopyFile(patch_dat_in, patch_dat_out);

            Log.i(LogHelper.LogTag, "installso:decode so");
            // Decoding uses the file length from the file list and writes an intermediate zip,
            // which is unzipped into libil2cpp.so and then deleted.
            FileHelp.DecodeFile(so_gz_in, _soFile_info.file_len, so_zip);

            Log.i(LogHelper.LogTag, "installso:unzip so");
            FileHelp.UnzipFile(so_zip, so_out);

            Log.i(LogHelper.LogTag, "installso:write cofig_text");
            so_zip.delete();
            // For example, So_ver 13 gives "ver=13", the same format init() splits on '='.
            String cofig_text = String.format("ver=%d", _res_config.So_ver);
            if (FileHelp.WriteTextToFile(config, cofig_text)) {
                Log.i(LogHelper.LogTag, "installso:install ok:");
                return true;
            } else {
                return false;
            }


        } catch (Exception e) {
            Log.i(LogHelper.LogTag, "install err:" + Log.getStackTraceString(e));
            FileHelp.CleanPath(PatchPath);
            return false;
        }
    }


    /**
     * Reads the app's manifest meta-data. It returns false when there is no meta-data, when
     * smsy.sohotload, smsy.sovercode or smsy.config_url is missing, or on any exception.
     */
    private boolean resolve_xml() {
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (app != null && app.metaData != null && !app.metaData.isEmpty()) {
                Object v_sohotload = app.metaData.get("smsy.sohotload");
                Object v_so_ver = app.metaData.get("smsy.sovercode");
                Object v_config_url = app.metaData.get("smsy.config_url");
                Object v_area_id = app.metaData.get("smsy.area_id");
                if (v_sohotload == null || v_so_ver == null || v_config_url == null) {
                    return false;
                }
                _so_enable = v_sohotload.toString().equals("true");
                _area_id = v_area_id.toString();
                _res_url = v_config_url.toString();
                // Sets the baseline version before init() checks the local config.txt.
                _so_ver = Long.parseLong(v_so_ver.toString());
                Log.i(LogHelper.LogTag, String.format(" _area_id:%s _res_url:%s _so_ver:%d _so_enable:%s ", _area_id, _res_url, _so_ver, _so_enable));
                // The fields are filled even when this is false, but init() then skips the update.
                return _so_enable;
            }

        } catch (Exception e) {
            Log.i(LogHelper.LogTag, " check_ver error:" + Log.getStackTraceString(e));

        }
        return false;
    }


}
