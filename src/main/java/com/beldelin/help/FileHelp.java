/*
 * File chores on the app's private storage: two work folders under the internal files directory,
 * recursive deletion, text reads and writes, plain copies, and a two-step decode of a download. In
 * that decode, DecodeFile checks the size and gunzips the file, then UnzipFile takes the first
 * file out of the resulting zip. Every byte transfer goes through copy, which leaves opening and
 * closing the streams to its callers.
 */
package com.beldelin.help;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelp {
    public static String GetPatchPath(Context context) {
        return dir(context, "sopatch");
    }

    public static String GetTmpPath(Context context) {
        return dir(context, "sotmp");
    }

    private static String dir(Context context, String name) {
        File f = new File(context.getFilesDir(), name);
        // A failed mkdirs is only logged and the path is still returned, so callers find out only
        // when they write there.
        if (!f.isDirectory() && !f.mkdirs()) {
            Log.i(LogHelper.LogTag, "mkdir err:" + f.getAbsolutePath());
        }
        return f.getAbsolutePath();
    }

    /**
     * Empties the folder but keeps it. listFiles gives null for a missing path or a plain file,
     * which makes this a no-op.
     */
    public static void CleanPath(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                DelDir(f.getAbsolutePath());
            }
        }
    }

    /**
     * Recurses through CleanPath so a folder's children go before the folder's own delete, which
     * refuses non-empty folders. Delete results are not checked.
     */
    public static void DelDir(String path) {
        File f = new File(path);
        if (f.isDirectory()) {
            CleanPath(path);
        }
        f.delete();
    }

    public static String GetStringFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.i(LogHelper.LogTag, "read err:" + e);
            return null;
        }
    }

    public static void CopyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    // in: the downloaded gzip stream, which must be length bytes long; out: its content (a zip).
    public static void DecodeFile(File in, long length, File out) throws IOException {
        // The size is checked before any decompression, so a download of, say, 1000 bytes when
        // 1024 were expected throws and leaves out unwritten.
        if (in.length() != length) {
            throw new IOException(in.getName() + " is " + in.length() + " bytes, expected " + length);
        }
        try (InputStream f = new FileInputStream(in); InputStream gz = new GZIPInputStream(f); OutputStream o = new FileOutputStream(out)) {
            copy(gz, o);
        }
    }

    // Writes the first file the zip holds to out.
    public static void UnzipFile(File zip, File out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Directory entries are skipped. The first file entry is written and the rest of the
            // archive is ignored.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    try (OutputStream o = new FileOutputStream(out)) {
                        // Reading a ZipInputStream stops at the end of the current entry, so only
                        // that entry's bytes reach out.
                        copy(in, o);
                    }
                    return;
                }
            }
        }
        // Reached for an empty zip or one that holds only folders.
        throw new IOException("no file in " + zip.getName());
    }

    public static boolean WriteTextToFile(File file, String text) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.i(LogHelper.LogTag, "write err:" + e);
            return false;
        }
    }

    /**
     * Streams everything in 8 KB chunks until end of stream and closes neither stream.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
    }
}
