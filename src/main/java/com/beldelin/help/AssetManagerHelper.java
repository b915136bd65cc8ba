/*
 * Reads files packed in the app's assets through the AssetManager that init takes from the
 * activity, so init must run first. Each reader opens and closes its own stream and turns any
 * failure into a plain result: null bytes, an empty offset or false.
 */
package com.beldelin.help;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AssetManagerHelper {
    private AssetManager assets;

    public void init(Activity activity) {
        assets = activity.getAssets();
    }

    /**
     * Copies the whole asset into memory. Before init the missing manager fails inside the try, so
     * the result is null, the same as for a missing file.
     */
    public byte[] getBytes(String path) {
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileHelp.copy(in, out);
            return out.toByteArray();
        } catch (Exception e) {
            Log.i(LogHelper.LogTag, "getBytes err:" + e);
            return null;
        }
    }

    // Where an uncompressed asset starts inside the APK; "" when it is compressed or missing.
    public String GetFileOffset(String path) {
        try (AssetFileDescriptor fd = assets.openFd(path)) {
            // openFd fails on compressed assets, and the catch turns that into "".
            return String.valueOf(fd.getStartOffset());
        } catch (Exception e) {
            Log.i(LogHelper.LogTag, "GetFileOffset err:" + e);
            return "";
        }
    }

    public boolean isFileExists(String path) {
        // The stream is opened only to prove the asset exists and is closed at once.
        try (InputStream in = assets.open(path)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
