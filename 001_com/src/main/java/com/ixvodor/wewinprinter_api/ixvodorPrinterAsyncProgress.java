/*
 * Shows a modal progress dialog while a caller's task runs on a background thread, then closes it
 * through the given handler once the task returns. A second thread polls the static showMessage
 * about every 100 ms and posts any new text to the dialog, so code inside the task can change the
 * message by assigning that field. Both public entry points hand off to indeterminateInternal and
 * differ only in their cancel settings, and each catches and prints any exception from building
 * the dialog.
 */
package com.ixvodor.wewinprinter_api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

//进度等待显示帮助类
abstract class ixvodorPrinterAsyncProgress {
    /**
     * Every dialog this class shows reads this one field. The poller copies a non-empty value,
     * resets the field to an empty string and posts the copy, so only the latest value written
     * between two polls reaches the dialog. A null value makes the poller's isEmpty call throw,
     * and its outer catch then ends that poller.
     */
    public static String showMessage = "";

    /**
     * 显示不可以关闭的进度提示框
     *
     * @param context          当前活动窗体
     * @param handler          处理器实例
     * @param initMessage      初始化显示消息内容
     * @param action           异步执行线程函数任务
     * @param dismissColseTask 窗体关闭事件执行任务
     */
    public static void progressRingNotCancel(Context context, final Handler handler, String initMessage, final Runnable action, final DialogInterface.OnDismissListener dismissColseTask) {
        // Passes no cancel listener and false, so neither the back key nor an outside touch closes
        // the dialog. It goes away only when the task finishes and a handler was given.
        try {
            indeterminateInternal(context, handler, initMessage, action, dismissColseTask, null, false);
        } catch (Exception e) {
            System.out.println("创建禁止关闭进度框异常，原因：" + e.getMessage());
        }
    }

    /**
     * 显示可以关闭的进度提示框
     *
     * @param context          当前活动窗体
     * @param handler          处理器实例
     * @param initMessage      初始化显示消息内容
     * @param action           异步执行线程函数任务
     * @param dismissColseTask 窗体关闭事件执行任务
     * @param cancelTask       取消事件执行任务
     * @param canCancel        是否允许进度框被取消
     */
    public static void progressRingCanCancel(Context context, final Handler handler, final String initMessage, final Runnable action, final DialogInterface.OnDismissListener dismissColseTask, final DialogInterface.OnCancelListener cancelTask, boolean canCancel) {
        try {
            // When canCancel is false the cancel listener is still registered, but the user cannot
            // trigger it. A cancel closes the dialog and stops the poller, but the task thread
            // keeps running and still posts its dismiss, which then finds the dialog no longer
            // showing.
            indeterminateInternal(context, handler, initMessage, action, dismissColseTask, cancelTask, canCancel);
        } catch (Exception e) {
            System.out.println("创建可以关闭进度框异常，原因：" + e.getMessage());
        }
    }

    /**
     * 显示进度提示框的核心实现
     *
     * @param context          当前活动窗体
     * @param handler          处理器实例
     * @param initMessage      初始化显示消息内容
     * @param action           异步执行线程函数任务
     * @param dismissColseTask 窗体关闭事件执行任务
     * @param cancelTask       取消事件执行任务
     * @param canCancel        是否允许进度框被取消
     */
    private static void indeterminateInternal(Context context, final Handler handler, String initMessage, final Runnable action, final DialogInterface.OnDismissListener dismissColseTask, DialogInterface.OnCancelListener cancelTask, boolean canCancel) {
        // The dialog is built and shown directly on the calling thread, so these entry points are
        // to be called from the UI thread.
        final ProgressDialog dialog = createProgressDialog(context, initMessage);
        dialog.setCancelable(canCancel);
        dialog.setCanceledOnTouchOutside(canCancel);
        //设置窗体关闭事件
        if (dismissColseTask != null) {
            dialog.setOnDismissListener(dismissColseTask);
        }
        //设置取消事件
        if (cancelTask != null) {
            dialog.setOnCancelListener(cancelTask);
        }
        // Showing the dialog before starting the threads matters: the poller loops only while
        // isShowing() is true, so if it started first it could exit at once.
        dialog.show();
        //显示内容异步更新
        final ProgressDialog tempDialogForShowInfo = dialog;
        new Thread() {
            public void run() {
                try {
                    Looper.prepare();
                    while (tempDialogForShowInfo != null && tempDialogForShowInfo.isShowing() == true) {
                        if (!showMessage.isEmpty() && showMessage.length() != 0) {
                            final String tempShowMessage = showMessage;
                            showMessage = "";
                            // With a null handler the text is still taken and cleared but never
                            // shown.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            tempDialogForShowInfo.setMessage(tempShowMessage);
                                            Thread.sleep(100);
                                        } catch (Exception ex) {
                                            System.out.println("设置进度框显示内容异常，原因：" + ex.getMessage());
                                        }

                                    }
                                });
                            }
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Quitting before loop() makes loop() return right away, so the thread ends
                    // instead of blocking on its message queue.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                } catch (Exception ex) {
                    System.out.println("进度框异步更新显示内容异常，原因：" + ex.getMessage());
                }

            }
        }.start();
        //执行后台线程任务
        final ProgressDialog tempDialog = dialog;
        new Thread() {
            public void run() {
                try {
                    Looper.prepare();
                    if (action != null) {
                        try {
                            // A failing task is caught and printed here so that the dismiss below
                            // is still posted.
                            action.run();
                        } catch (Exception ex) {
                            System.out.println("进度框异步执行线程异常，原因：" + ex.getMessage());
                        }
                    }
                    // Without a handler nothing here dismisses the dialog. It stays until the user
                    // cancels it, if that is allowed, or other code dismisses it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    // Skips the dismiss when the user has already cancelled. A
                                    // dismiss here fires the dismissColseTask listener.
                                    if (tempDialog != null && tempDialog.isShowing() == true) {
                                        tempDialog.dismiss();
                                    }
                                } catch (Exception ex) {
                                    System.out.println("自动关闭进度框异常，原因：" + ex.getMessage());
                                }
                            }
                        });
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                } catch (Exception ex) {
                    System.out.println("进度框异步执行线程异常，原因：" + ex.getMessage());
                }

            }
        }.start();
    }

    /**
     * 创建显示进度提示框实例
     *
     * @param context     当前活动的窗体
     * @param showMessage 初始化显示提示内容
     * @return 返回实例化的进度提示框实例
     */
    private static ProgressDialog createProgressDialog(Context context, String showMessage) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(false);
        dialog.setMessage(showMessage);

        return dialog;
    }
}
