/*
 * Encodes a bitmap as lossless PNG, either into a Base64 string or into a file.
 */
package com.ixvodor.wewinprinter_utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

//位图的编码与保存帮助类
public class ixvodorPrinterBitmapHelper {

    //位图按PNG编码后转为Base64文本（不换行）
    public static String Bitmap2Base64String(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP yields one line with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    //位图按PNG保存到指定路径，失败时只输出原因
    public static void savePic(Bitmap bitmap, String absolutePath) {
        // Try-with-resources closes the file even when compress throws; failures are only printed,
        // and the caller gets no result.
        try (FileOutputStream out = new FileOutputStream(absolutePath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("保存图片失败，原因：" + e.getMessage());
        }
    }
}
