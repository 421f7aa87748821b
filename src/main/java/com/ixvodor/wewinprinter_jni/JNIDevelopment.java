/*
 * Copies bundled native LZO library resources into temporary files and loads them with
 * System.load, one architecture after another. The constructor fills the candidate list, and
 * doAllLoadLibrary walks it in order, stopping at the first library that loads.
 */
package com.ixvodor.wewinprinter_jni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class JNIDevelopment {
    /**
     * List order is the order of attempts. A library built for another architecture fails inside
     * System.load, so the loop moves on to the next entry.
     */
    List<String> sources = new LinkedList<>();

    public JNIDevelopment() {
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_arm64-v8a.jet"); // 64位 arm 架构
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_armeabi-v7a.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_armeabi.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_mips.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_mips64.jet");
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_x86_64.jet");  // 64位x86架构
        sources.add("/com/ixvodor/wewinprinter_jni/libminiLzo_x86.jet");  // 32位x86架构
    }

    // 依次尝试从资源中加载各架构的JNI本地库，加载成功即停止
    public void doAllLoadLibrary() {
        for(String s : sources) {
            boolean loadSuccess = doLoadSingleLibrary(s);
            if(loadSuccess) {
                break;
            }
        }
    }

    public boolean doLoadSingleLibrary(String sourcePath) {
        try {
            InputStream in = JNIDevelopment.class.getResourceAsStream(sourcePath);
            if(in == null) {
                System.out.println("获取JNI路径错误！");
                return false;
            }
            // System.load needs a real file path, so the resource bytes are first copied out to a
            // temporary file.
            File f = File.createTempFile("JNI-", "Temp");
            FileOutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            try {
                System.load(f.getAbsolutePath());
            } finally {
                // The temporary file is deleted after the load attempt, whether or not the load
                // succeeded.
                f.delete();
            }
        } catch (Throwable e) {
            // Any Throwable is caught here, including the link error from a library for the wrong
            // architecture, so the method reports false instead of throwing.
            System.out.println("加载JNI本地库［" + sourcePath + "］异常，原因：" + e.getMessage());
            return false;
        }
        return true;
    }
}
