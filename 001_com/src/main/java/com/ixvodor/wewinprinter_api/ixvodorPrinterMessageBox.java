/*
 * Shows messages to the user on Android, either as modal dialogs built with
 * ixvodorPrinterDialogHelper or as toasts placed by gravity. showAlertBox and showConfirmBox both
 * build their dialog through createMessageDialog. They differ in whether a cancel button shows and
 * whether back or an outside tap may close the box. The ToastMessage overloads map the two enums
 * to Toast durations and Gravity constants, and the int-duration overload keeps its toast in a
 * static field so a Timer can show it again after a delay. Every public method catches any
 * exception and prints it instead of throwing.
 */
package com.ixvodor.wewinprinter_api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 消息框帮助类
 * 功能：显示Toast、Dialog对话框
 */
class ixvodorPrinterMessageBox {
    /**
     * Picks Toast.LENGTH_SHORT or Toast.LENGTH_LONG in the enum-based ToastMessage overload.
     */
    public enum timeType {
        longTime,
        shortTime
    }

    /**
     * Each constant maps to the Gravity constant of the same name in the ToastMessage switches.
     */
    public enum positionType {
        center,
        center_horizontal,
        center_vertical,
        left,
        right,
        bottom,
        fill,
        fill_horizontal,
        fill_vertical
    }

    /**
     * Shared by the int-duration ToastMessage overload and ExecToast: the timer shows again
     * whatever toast this field holds when it fires, so a newer call made before then changes
     * which toast is shown again.
     */
    private static Toast toast = null;//定义一个Toast用来全局控制显示、隐藏功能

    /**
     * 弹出提示框
     *
     * @param title               标题
     * @param message             信息
     * @param param               上下文参数
     * @param confirmRunnable     确定线程
     * @param cancelRunnable      取消执行线程
     * @param isCanBackDismissBox 是否可以后退消失弹窗
     */
    public static void showAlertBox(Context param, String title, String message, Runnable confirmRunnable, final Runnable cancelRunnable, boolean isCanBackDismissBox) {
        try {
            // Built with no cancel button and no cancel runnable, so cancelRunnable is reached
            // only through the cancel listener below.
            Dialog alertDialog = createMessageDialog(param, title, message, confirmRunnable, null, false);
            alertDialog.setCancelable(isCanBackDismissBox);
            alertDialog.setCanceledOnTouchOutside(isCanBackDismissBox);
            // When dismissal is disabled no listener is set, and cancelRunnable never runs.
            if (isCanBackDismissBox) {
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancelRunnable != null) {
                            // The caller's cancel action runs before the dialog closes.
                            cancelRunnable.run();
                        }
                        dialog.dismiss();
                    }
                });
            }

            alertDialog.show();
        } catch (Exception ex) {
            System.out.println("弹出提示框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 弹出确认框
     *
     * @param title           标题
     * @param message         信息
     * @param param           上下文参数
     * @param confirmRunnable 确定线程
     * @param cancelRunnable  取消执行线程
     */
    public static void showConfirmBox(Context param, String title, String message, Runnable confirmRunnable, Runnable cancelRunnable) {
        try {
            Dialog alertDialog = createMessageDialog(param, title, message, confirmRunnable, cancelRunnable, true);
            // Neither back nor an outside tap closes this box, so the user must choose confirm or
            // cancel.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } catch (Exception ex) {
            System.out.println("弹出确认框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 创建消息弹窗
     *
     * @param param            参数
     * @param title            标题
     * @param message          消息
     * @param confirmRunnable  确定线程
     * @param cancelRunnable   取消线程
     * @param isShowCancelBtn  是否显示取消按钮
     * @return Dialog消息弹窗
     */
    private static Dialog createMessageDialog(Context param, String title, String message, Runnable confirmRunnable, Runnable cancelRunnable, boolean isShowCancelBtn) {
        ixvodorPrinterDialogHelper builder = new ixvodorPrinterDialogHelper(param);
        // A null or empty title or message is not passed on to the helper.
        if (title != null && title.length() > 0) {
            builder.setTitleString(title);
        }
        if (message != null && message.length() > 0) {
            builder.setContentString(message);
        }
        if (confirmRunnable != null) {
            builder.setConfirmRunnable(confirmRunnable);
        }
        // The cancel runnable is passed even when null, unlike the confirm runnable, which is set
        // only when present.
        builder.setShowCancelButton(isShowCancelBtn);
        builder.setCancelRunnable(cancelRunnable);
        return builder;
    }

    /**
     * 弹出系统Toast消息框
     *
     * @param textMessage 显示消息
     * @param param       显示对象参数
     * @param timeType    消息显示时间类型
     * @param showType    消息显示方式
     */
    public static void ToastMessage(java.lang.CharSequence textMessage, Context param, timeType timeType, positionType showType) {
        try {
            // This starting value is overwritten on every path through the switch below, because
            // its default branch catches any constant not listed.
            int showType_gravity_left_bottom = 80;
            int duration = Toast.LENGTH_SHORT;
            // A null timeType or showType makes its switch throw NullPointerException, which the
            // catch below prints.
            switch (timeType) {
                case shortTime:
                    duration = Toast.LENGTH_SHORT;
                    break;
                case longTime:
                default:
                    duration = Toast.LENGTH_LONG;
                    break;
            }
            switch (showType) {
                case center:
                    showType_gravity_left_bottom = Gravity.CENTER;
                    break;
                case center_horizontal:
                    showType_gravity_left_bottom = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical:
                    showType_gravity_left_bottom = Gravity.CENTER_VERTICAL;
                    break;
                case left:
                    showType_gravity_left_bottom = Gravity.LEFT;
                    break;
                case right:
                    showType_gravity_left_bottom = Gravity.RIGHT;
                    break;
                case bottom:
                    showType_gravity_left_bottom = Gravity.BOTTOM;
                    break;
                case fill:
                    showType_gravity_left_bottom = Gravity.FILL;
                    break;
                case fill_horizontal:
                    showType_gravity_left_bottom = Gravity.FILL_HORIZONTAL;
                    break;
                case fill_vertical:
                    showType_gravity_left_bottom = Gravity.FILL_VERTICAL;
                    break;
                default:
                    showType_gravity_left_bottom = Gravity.CENTER;
            }
            // A local toast is used here, so the static field and the timer are left as they were.
            Toast toast = Toast.makeText(param, textMessage, duration);
            toast.setGravity(showType_gravity_left_bottom, 0, 0);
            toast.show();
        } catch (Exception ex) {
            System.out.println("弹出Toast框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 弹出系统Toast消息框
     *
     * @param textMessage 显示消息
     * @param param       显示对象参数
     * @param timeType    消息显示时间类型
     */
    public static void ToastMessage(java.lang.CharSequence textMessage, Context param, timeType timeType) {
        //默认显示在屏幕正中间
        ToastMessage(textMessage, param, timeType, positionType.center);
    }

    /**
     * 弹出系统Toast消息框
     *
     * @param textMessage 显示消息
     * @param param       显示对象参数
     * @param showType    消息显示方式
     */
    public static void ToastMessage(java.lang.CharSequence textMessage, Context param, positionType showType) {
        //默认长时间显示
        ToastMessage(textMessage, param, timeType.longTime, showType);
    }

    /**
     * 显示系统Toast消息框，默认显示在屏幕正中间
     *
     * @param textMessage 显示消息
     * @param param       显示对象参数
     */
    public static void ToastMessage(java.lang.CharSequence textMessage, Context param) {
        //默认长时间显示
        ToastMessage(textMessage, param, timeType.longTime, positionType.center);
    }

    /**
     * 弹出Toast框
     *
     * @param textMessage 显示消息
     * @param param       显示对象参数
     * @param showTime    显示时间
     * @param showType    显示位置
     */
    public static void ToastMessage(java.lang.CharSequence textMessage, Context param, int showTime, positionType showType) {
        try {
            // As in the enum overload, the switch always replaces this value.
            int showType_gravity_left_bottom = 80;
            switch (showType) {
                case center:
                    showType_gravity_left_bottom = Gravity.CENTER;
                    break;
                case center_horizontal:
                    showType_gravity_left_bottom = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical:
                    showType_gravity_left_bottom = Gravity.CENTER_VERTICAL;
                    break;
                case left:
                    showType_gravity_left_bottom = Gravity.LEFT;
                    break;
                case right:
                    showType_gravity_left_bottom = Gravity.RIGHT;
                    break;
                case bottom:
                    showType_gravity_left_bottom = Gravity.BOTTOM;
                    break;
                case fill:
                    showType_gravity_left_bottom = Gravity.FILL;
                    break;
                case fill_horizontal:
                    showType_gravity_left_bottom = Gravity.FILL_HORIZONTAL;
                    break;
                case fill_vertical:
                    showType_gravity_left_bottom = Gravity.FILL_VERTICAL;
                    break;
                default:
                    showType_gravity_left_bottom = Gravity.CENTER;
            }
            // The toast always starts as a long toast; showTime only sets when ExecToast shows it
            // again.
            toast = Toast.makeText(param, textMessage, Toast.LENGTH_LONG);
            toast.setGravity(showType_gravity_left_bottom, 0, 0);
            toast.show();
            // For example, showTime 3000 shows the toast again 3000 ms after this call.
            ExecToast(showTime);
        } catch (Exception ex) {
            System.out.println("弹出自定义Toast框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 执行Toast显示时间
     *
     * @param showTime 显示时间
     */
    private static void ExecToast(int showTime) {
        // Each call makes a new Timer, with its own thread, and cancels it after its single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    toast.show();
                } finally {
                    // Cancelling in finally ends the timer thread even when show throws.
                    timer.cancel();
                }
            }
        }, showTime);
    }
}
