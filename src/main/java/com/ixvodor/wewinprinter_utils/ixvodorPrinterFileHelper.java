package com.ixvodor.wewinprinter_utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

public class ixvodorPrinterFileHelper {

    // 单例实例
    private volatile static ixvodorPrinterFileHelper instance;

    private ixvodorPrinterFileHelper() {
    }

    /**
     * Double-checked locking: volatile ensures the second check sees a fully built instance.
     */
    public static ixvodorPrinterFileHelper getInstance() {
        if (instance == null) {
            synchronized (ixvodorPrinterFileHelper.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterFileHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 写入字符串到指定文件
     *
     * @param strFileName 文件名称,可传存储的绝对路径，此时不传默认，形如：/A/B/xxx.txt
     *                    也可仅传文件名称，形如：xxx.txt - 此时默认存储在SD卡根路径下
     * @param writeString 写入文件的内容
     * @return true once the content is written; false for a blank name or content, or a failed write
     */
    public boolean writeStringToFile(String strFileName, String writeString) {
        // Null arguments are not guarded and throw before the try. A blank name or blank content
        // writes nothing.
        if (strFileName.trim().isEmpty() || writeString.trim().isEmpty()) {
            return false;
        }
        FileWriter fileWritter = null;
        try {
            String path = "";
            String fileName = "";
            // The name is split at the last '/'. "/A/B/x.txt" gives the folder "/A/B"; "x.txt" or
            // "/x.txt" leaves the folder empty, so the file goes to the external storage root.
            if (strFileName.lastIndexOf("/") >= 0) {
                path = strFileName.substring(0, strFileName.lastIndexOf("/"));
                fileName = strFileName.substring(strFileName.lastIndexOf("/") + 1);
            } else {
                fileName = strFileName;
            }
            if (path.trim().isEmpty()) {
                //路径为空，就存储在SD卡根路径下
                path = Environment.getExternalStorageDirectory().getPath();
            }
            File file = new File(path, fileName);
            // Deleting first means the append-mode writer starts empty, so each call replaces the
            // file's previous content. Missing folders are not created, so such a name returns false.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fileWritter = new FileWriter(file, true);
            fileWritter.write(writeString);
            fileWritter.flush();
            return true;
        } catch (Exception e) {
            System.out.println("生成文件失败，原因：" + e.getMessage());
            return false;
        } finally {
            try {
                if (fileWritter != null) {
                    fileWritter.flush();
                    fileWritter.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
