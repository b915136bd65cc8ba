/*
 * Resolves the app's internal and external files directories and passes them, with a version
 * string, to the native InitPatch.
 */
package com.beldelin.mypatch;

import android.content.Context;
import android.util.Log;

import com.beldelin.help.LogHelper;

import java.io.File;

public class MypatchHelper {
    public void Init(String version,Context context){
        //Remember to call load so! 这里不再调用 loadlibrary
        File file_dir = context.getFilesDir();
        String appdir;
        String app_ext_dir;

        if(file_dir==null) {
            appdir = "";
            Log.i(LogHelper.LogTag,"appdir is null");
        }
        else{
            appdir = file_dir.getAbsolutePath();
        }

        file_dir = context.getExternalFilesDir("");
        // Without an external directory the internal path stands in, so InitPatch gets a value for
        // extdir in every case.
        if(file_dir == null){
            app_ext_dir = appdir;
            Log.i(LogHelper.LogTag,"app_Ext_dir is null");
        }else{
            app_ext_dir = file_dir.getAbsolutePath();
        }
        Log.i(LogHelper.LogTag,"appdir is "+appdir + " extdir:" +app_ext_dir);
        InitPatch(version,appdir,app_ext_dir);
    }

    /**
     * Both methods are implemented in native code and throw UnsatisfiedLinkError if their library
     * is not loaded.
     */
    public native String GetCpuArch();
    public native void InitPatch(String version,String appdir,String extdir);
}
