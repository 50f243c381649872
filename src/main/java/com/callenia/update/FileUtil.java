package com.callenia.update;

import android.os.Environment;

import java.io.File;

public class FileUtil {
    public static String jjhgamePath = Environment.getExternalStorageDirectory() + "/jjhgame/";

    public static void createDir(String path) {
        new File(path).mkdirs();
    }
}
