package com.ixvodor.wewinprinter_api;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

/**
 * 文件帮助类
 */
public class ixvodorPrinterFileHelper {
    /**
     * Private so that instances come only from getInstance().
     */
    private ixvodorPrinterFileHelper() {
    }

    private volatile static ixvodorPrinterFileHelper instance = null;

    /**
     * Double-checked locking: the volatile field lets threads that skip the lock see an instance
     * fully built under the lock.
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
     * 将一个字符串写入到指定文件当中（先删除）
     *
     * @param strFileName 文件名称 (例如：ddd.txt  或者  xxx/ddd.txt)
     * @param writeString 要写入的字符串
     * @return true once the content is written; false for a blank name or content, or a failed write
     */
    public boolean writeStringToFile(String strFileName, String writeString) {
        // A blank name or blank content writes nothing. A null argument throws here, outside the
        // try, so it reaches the caller.
        if (strFileName.trim().isEmpty() || writeString.trim().isEmpty()) {
            return false;
        }
        FileWriter fileWritter = null;
        try {
            String path = "";
            String fileName = "";
            //先找路径
            if (strFileName.lastIndexOf("/") >= 0) {
                path = strFileName.substring(0, strFileName.lastIndexOf("/"));
                fileName = strFileName.substring(strFileName.lastIndexOf("/") + 1);
            } else {
                fileName = strFileName;
            }
            //路径如果为空，就使用缺省路径
            if (path.trim().isEmpty()) {
                // 返回主共享/外部存储媒体的目录
                path = Environment.getExternalStorageDirectory().getPath();
            }
            File file = new File(path, fileName);
            // Deleting first means the append-mode writer below starts on an empty file, so each
            // call replaces the old content.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            // 创建 FileWriter 对象
            fileWritter = new FileWriter(file, true);
            fileWritter.write(writeString);
            fileWritter.flush();
            return true;
        } catch (Exception e) {
            // Failures, such as a missing parent directory, are printed and return false.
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
