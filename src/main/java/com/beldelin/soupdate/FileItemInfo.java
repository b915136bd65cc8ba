/*
 * Holds one parsed file-list entry: path, version field, byte length and the lookup key
 * FileListInfo derives.
 */
package com.beldelin.soupdate;

public class FileItemInfo {
    // example "sopatch/arm64-v8a/libbase.so.r21d/libbase.so,2c67bf82092a1dd654dbad94347a4e57,1180904"
    public String file_path; // sopatch/arm64-v8a/libbase.so.r21d/libbase.so
    public String file_ver;//2c67bf82092a1dd654dbad94347a4e57
    public long file_len;//1180904
    public String file_name_ext;// example libbase.so
}
