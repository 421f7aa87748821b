/*
 * Builds alert and confirm dialogs in code and shows toasts. Both dialog entry points call
 * createMessageDialog, which sizes the window from getScreenWidth. It then stacks a title, a
 * divider, a message/remark/intro area, a second divider and a button row. Each entry point then
 * sets its own cancel behaviour and shows the dialog. Exceptions are printed, not thrown. The
 * toast overloads with a timeType end in the four-argument enum version. The overload that takes
 * an int shows a long toast and uses ExecToast to cancel it after that many milliseconds.
 */
package com.ixvodor.wewinprinter_utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 消息框类
 *
 */
public class ixvodorPrinterMessageBox {

    /**
     * 显示弹出提示框
     *
     * @param context         视图上下文
     * @param title           标题
     * @param message         消息
     * @param remark          备注
     * @param intro           说明
     * @param confirmRunnable 确认事件
     * @param cancelRunnable  取消事件
     * @param canCancel       是否可以取消(true-可以、false-不可以)
     */
    public static void showAlertBox(Context context, String title, String message, String remark, String intro, Runnable confirmRunnable, final Runnable cancelRunnable, boolean canCancel) {
        // The dialog is built without a cancel button or cancel callback, so only confirmRunnable
        // is wired to a button. cancelRunnable runs only through the cancel listener, from the
        // back key or an outside touch, and only when canCancel is true. With canCancel false it
        // is never called.
        try {
            Dialog dialog = createMessageDialog(context, title, message, remark, intro, confirmRunnable, null, false);
            dialog.setCancelable(canCancel);
            dialog.setCanceledOnTouchOutside(canCancel);
            if (canCancel) {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (cancelRunnable != null) {
                            cancelRunnable.run();
                        }
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        } catch (Exception ex) {
            System.out.println("弹出提示框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 显示确认框
     *
     * @param context         视图上下文
     * @param title           标题
     * @param message         消息
     * @param remark          备注
     * @param intro           说明
     * @param confirmRunnable 确认事件
     * @param cancelRunnable  取消事件
     */
    public static void showConfirmBox(Context context, String title, String message, String remark, String intro, Runnable confirmRunnable, Runnable cancelRunnable) {
        // Back key and outside touches are turned off, so the dialog closes only through its two
        // buttons. The cancel button runs cancelRunnable and the confirm button runs
        // confirmRunnable.
        try {
            Dialog dialog = createMessageDialog(context, title, message, remark, intro, confirmRunnable, cancelRunnable, true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception ex) {
            System.out.println("弹出确认框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 创建信息框
     *
     * @param context        视图上下文
     * @param title          标题
     * @param message        消息
     * @param remark         备注
     * @param intro          说明
     * @param confirmRunnable     确认事件
     * @param cancelRunnable 取消事件
     */
    @SuppressLint("RtlHardcoded")
    private static Dialog createMessageDialog(Context context, String title, String message, String remark, String intro, Runnable confirmRunnable, Runnable cancelRunnable, boolean showCancelButton) {
        final Dialog dialog = new Dialog(context, 3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int screenWidth = getScreenWidth(context);
        // The window takes 65% of the screen width. For example, 1080 gives Math.round(702.0) =
        // 702 pixels. When getScreenWidth returns 0, the width falls back to WRAP_CONTENT.
        lp.width = screenWidth > 0 ? Math.round(screenWidth * 0.65f) : WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.alpha = 1.0f;
        // Assigning replaces every existing window flag, leaving only the dim-behind flag, so the
        // 0.6 dimAmount below takes effect.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.6f;
        window.setAttributes(lp);
        // A BitmapDrawable with no bitmap draws nothing, so the window shows only the layout's own
        // background image.
        window.setBackgroundDrawable(new BitmapDrawable());
        // Android requires requestFeature before content is added, which is why this comes before
        // setContentView at the end of the method.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The background image is read from the classpath. If the resource is missing, the stream
        // is null and the layout keeps no background rather than failing.
        InputStream is = ixvodorPrinterAsyncProgress.class
                .getResourceAsStream("/com/ixvodor/wewinprinter_resource/dialog_alert_background.png");
        if (is != null) {
            linearLayout.setBackgroundDrawable(Drawable.createFromStream(is, null));
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(5, 5, 5, 5);
        linearLayout.setLayoutParams(params);

        LinearLayout linearLayoutMessage = new LinearLayout(context);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(0, 15, 5, 0);
        linearLayoutMessage.setLayoutParams(messageParams);
        linearLayoutMessage.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayoutMessage.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(linearLayoutMessage);

        TextView textViewTitle = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        titleParams.setMargins(0, 10, 0, 35);
        textViewTitle.setLayoutParams(titleParams);
        textViewTitle.setTextColor(Color.parseColor("#333333"));
        textViewTitle.setTextSize(17);
        textViewTitle.setGravity(Gravity.CENTER);
        linearLayoutMessage.addView(textViewTitle);
        textViewTitle.setText(title);

        // A one-pixel grey line under the title.
        View lineTitleStartView = new View(context);
        LinearLayout.LayoutParams lineTitleStartViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lineTitleStartView.setLayoutParams(lineTitleStartViewParams);
        lineTitleStartView.setBackgroundColor(Color.parseColor("#dddddc"));
        linearLayoutMessage.addView(lineTitleStartView);

        RelativeLayout relativeLayoutContent = new RelativeLayout(context);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top and bottom margins scale with screen width. For example, 1080 gives 108 pixels
        // above and below the content. With a width of 0 they become 0.
        contentParams.setMargins(15, Math.round(screenWidth * 0.1f), 15, Math.round(screenWidth * 0.1f));
        relativeLayoutContent.setLayoutParams(contentParams);
        relativeLayoutContent.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayoutMessage.addView(relativeLayoutContent);
        // This width decides whether message and remark share a line. For example, 702 − 15 − 15 =
        // 672. In the WRAP_CONTENT fallback it is −2 − 30 = −32, so even two empty texts (0 ≤ −32
        // fails) put the remark below.
        float contentLayoutWidth = lp.width - contentParams.leftMargin - contentParams.rightMargin;

        TextView textViewMessage = new TextView(context);
        RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        messageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewMessage.setLayoutParams(messageLayoutParams);
        textViewMessage.setTextColor(Color.parseColor("#333333"));
        textViewMessage.setTextSize(16);
        // The RelativeLayout rules below refer to views by id, so the message and the remark each
        // need a distinct id.
        textViewMessage.setId(generateViewId());
        textViewMessage.setGravity(Gravity.CENTER);
        relativeLayoutContent.addView(textViewMessage);

        // The message is measured with the paint already set to 16sp. A null message keeps length
        // 0 and is hidden. An empty message measures 0 and is hidden too.
        float messageLineLength = 0;
        if (message != null) {
            textViewMessage.setText(message);
            messageLineLength = textViewMessage.getPaint().measureText(message);
            if (message.isEmpty()) {
                textViewMessage.setVisibility(View.GONE);
            }
        } else {
            textViewMessage.setVisibility(View.GONE);
        }
        float remarkLineLength = 0;
        TextView textViewRemark = new TextView(context);
        textViewRemark.setTextColor(Color.parseColor("#999999"));
        textViewRemark.setTextSize(14);
        textViewRemark.setGravity(Gravity.CENTER);
        textViewRemark.setId(generateViewId());
        RelativeLayout.LayoutParams remarkLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (remark != null) {
            // The remark is measured with its 14sp size already applied, before its text is set,
            // because its placement rule must be chosen before it is added to the layout.
            remarkLineLength = textViewRemark.getPaint().measureText(remark);
        }
        // 消息与备注能放在同一行时并排显示，否则备注换行显示
        if (messageLineLength + remarkLineLength <= contentLayoutWidth) {
            remarkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            remarkLayoutParams.addRule(RelativeLayout.RIGHT_OF, textViewMessage.getId());
            textViewRemark.setPadding(35, 0, 0, 0);
        } else {
            remarkLayoutParams.addRule(RelativeLayout.BELOW, textViewMessage.getId());
            textViewRemark.setPadding(0, 20, 0, 0);
        }
        textViewRemark.setLayoutParams(remarkLayoutParams);
        relativeLayoutContent.addView(textViewRemark);
        // Measuring here gives the same value as before, so the comparison for the intro matches
        // the choice made for the remark.
        if (remark != null) {
            textViewRemark.setText(remark);
            remarkLineLength = textViewRemark.getPaint().measureText(remark);
            if (remark.isEmpty()) {
                textViewRemark.setVisibility(View.GONE);
            }
        } else {
            textViewRemark.setVisibility(View.GONE);
        }
        TextView textViewIntro = new TextView(context);
        RelativeLayout.LayoutParams introLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The intro goes under whichever view ends lowest. That is the message when the remark
        // sits beside it, and otherwise the remark.
        if (messageLineLength + remarkLineLength <= contentLayoutWidth) {
            introLayoutParams.addRule(RelativeLayout.BELOW, textViewMessage.getId());
        } else {
            introLayoutParams.addRule(RelativeLayout.BELOW, textViewRemark.getId());
        }
        introLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textViewIntro.setLayoutParams(introLayoutParams);
        textViewIntro.setPadding(0, 20, 0, 0);
        textViewIntro.setTextColor(Color.parseColor("#333333"));
        textViewIntro.setTextSize(14);
        textViewIntro.setGravity(Gravity.CENTER);
        relativeLayoutContent.addView(textViewIntro);
        if (intro != null) {
            textViewIntro.setText(intro);
            if (intro.isEmpty()) {
                textViewIntro.setVisibility(View.GONE);
            }
        } else {
            textViewIntro.setVisibility(View.GONE);
        }
        // A second grey line separating the content from the buttons.
        View lineTitleEndView = new View(context);
        LinearLayout.LayoutParams lineTitleEndViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);

        lineTitleEndView.setLayoutParams(lineTitleEndViewParams);
        lineTitleEndView.setBackgroundColor(Color.parseColor("#dddddc"));
        linearLayoutMessage.addView(lineTitleEndView);

        LinearLayout buttonLayout = new LinearLayout(context);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayout.setLayoutParams(buttonLayoutParams);
        buttonLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(buttonLayout);

        final Button buttonCancel = new Button(context);
        final Button buttonConfirm = new Button(context);
        // Both buttons share these params. Width MATCH_PARENT with weight 1 splits the row evenly,
        // and a GONE cancel button leaves the confirm button the whole row.
        LinearLayout.LayoutParams btnParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParms.weight = 1.0f;
        btnParms.setMargins(0, 5, 0, 5);
        buttonCancel.setLayoutParams(btnParms);
        buttonCancel.setBackgroundColor(Color.TRANSPARENT);
        buttonCancel.setMaxLines(2);
        // The label comes from the language helper: Chinese text when the language is Chinese,
        // otherwise English.
        buttonCancel.setText(ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage() ? ixvodorPrinterLanguageHelper.getInstance().isTraditionalChineseLanguage() ? "取消" : "取消" : "Cancel");
        buttonCancel.setTextColor(Color.parseColor("#999999"));
        buttonCancel.setTextSize(18);
        buttonCancel.setGravity(Gravity.CENTER);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning off clicks first keeps a second tap, while the dialog is closing, from
                // running the callback twice.
                buttonCancel.setClickable(false);
                if (cancelRunnable != null) {
                    cancelRunnable.run();
                }
                // cancel() rather than dismiss() fires any cancel listener set on the dialog
                // before it closes.
                dialog.cancel();
            }
        });
        // Alert boxes hide this button, so they show only the confirm button.
        if (!showCancelButton) {
            buttonCancel.setVisibility(View.GONE);
        } else {
            buttonCancel.setVisibility(View.VISIBLE);
        }
        buttonLayout.addView(buttonCancel);
        // The vertical divider is added only when two buttons share the row.
        if (showCancelButton) {
            View lineButtonView = new View(context);
            LinearLayout.LayoutParams lineButtonViewParams = new LinearLayout.LayoutParams(
                    1, ViewGroup.LayoutParams.MATCH_PARENT);

            lineButtonView.setLayoutParams(lineButtonViewParams);
            lineButtonView.setBackgroundColor(Color.parseColor("#dddddc"));
            buttonLayout.addView(lineButtonView);
        }
        buttonConfirm.setLayoutParams(btnParms);
        buttonConfirm.setBackgroundColor(Color.TRANSPARENT);
        buttonConfirm.setMaxLines(2);
        buttonConfirm.setText(ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage() ? ixvodorPrinterLanguageHelper.getInstance().isTraditionalChineseLanguage() ? "確認" : "确认" : "Confirm");
        buttonConfirm.setTextColor(Color.parseColor("#007aff"));
        buttonConfirm.setTextSize(18);
        buttonConfirm.setGravity(Gravity.CENTER);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same guard against double taps as the cancel button.
                buttonConfirm.setClickable(false);
                if (confirmRunnable != null) {
                    confirmRunnable.run();
                }
                // dismiss() closes the dialog without firing a cancel listener, so the cancel
                // callback cannot run after a confirm.
                dialog.dismiss();
            }
        });
        buttonLayout.addView(buttonConfirm);
        dialog.setContentView(linearLayout);
        return dialog;
    }

    /**
     * 获取屏幕宽度
     *
     * @param context 视图上下文
     */
    private static int getScreenWidth(Context context) {
        // Returns the default display width in pixels, or 0 when the window service is
        // unavailable. The 0 sends createMessageDialog to its WRAP_CONTENT fallback.
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return 0;
        }
        Display display = manager.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Shared counter for generateViewId, starting at 1.
     */
    private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns the current counter value and stores the next one. For example, the first call
     * returns 1 and leaves 2. If another thread changes the counter between get and compareAndSet,
     * the swap fails and the loop retries with the fresh value, so no two calls return the same id
     * until it wraps.
     */
    private static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) {
                newValue = 1; // Roll over to 1, not 0.
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Where a toast appears. center has no case of its own and reaches Gravity.CENTER through the
     * default branch.
     */
    public enum positionType {
        center, // 居中
        center_horizontal, // 水平方向居中
        center_vertical, // 垂直方向居中
        left, // 靠左
        right, // 靠右
        bottom, // 底部
        fill, // 填满
        fill_horizontal, // 水平方向填满
        fill_vertical; // 垂直方向填满
    }

    /**
     * shortTime maps to Toast.LENGTH_SHORT, and any other value to LENGTH_LONG.
     */
    public enum timeType {
        longTime, shortTime
    }

    /**
     * Maps the two enums to a Toast duration and a gravity, then shows the toast with zero x and y
     * offsets.
     */
    public static void ToastMessage(CharSequence message, Context context,
                                    timeType time, positionType position) {
        try {
            int showTime = 0;
            // Only shortTime is matched; longTime falls to the long default.
            switch (time) {
                case shortTime: // 短时间
                    showTime = Toast.LENGTH_SHORT;
                    break;
                default: // 默认长时间
                    showTime = Toast.LENGTH_LONG;
                    break;
            }
            int showPosition = 0;
            // center and any unmatched value fall to Gravity.CENTER.
            switch (position) {
                case center_horizontal:// 水平方向居中
                    showPosition = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical:// 垂直方向居中
                    showPosition = Gravity.CENTER_VERTICAL;
                    break;
                case left:// 靠左
                    showPosition = Gravity.LEFT;
                    break;
                case right:// 靠右
                    showPosition = Gravity.RIGHT;
                    break;
                case bottom:// 底部
                    showPosition = Gravity.BOTTOM;
                    break;
                case fill:// 填满
                    showPosition = Gravity.FILL;
                    break;
                case fill_horizontal:// 水平方向填满
                    showPosition = Gravity.FILL_HORIZONTAL;
                    break;
                case fill_vertical:// 垂直方向填满
                    showPosition = Gravity.FILL_VERTICAL;
                    break;
                default:
                    showPosition = Gravity.CENTER;
                    break;
            }
            Toast toast = Toast.makeText(context, message, showTime);
            toast.setGravity(showPosition, 0, 0);
            toast.show();
        } catch (Exception ex) {
            System.out.println("弹出Toast框异常，原因：" + ex.getMessage());
        }
    }

    /**
     * The shorter overloads fill in the missing arguments, long duration and centered position,
     * and delegate to the four-argument enum version.
     */
    public static void ToastMessage(CharSequence message, Context context, timeType time) {
        ToastMessage(message, context, time, positionType.center);
    }

    public static void ToastMessage(CharSequence message, Context context, positionType position) {
        ToastMessage(message, context, timeType.longTime, position);
    }

    public static void ToastMessage(CharSequence message, Context context) {
        ToastMessage(message, context, timeType.longTime, positionType.center);
    }

    /**
     * Shows the toast for a chosen number of milliseconds. It is created as a long toast and cut
     * off by ExecToast, so showTime is meant to be shorter than the long duration.
     */
    public static void ToastMessage(CharSequence message, Context context,
                                    int showTime, positionType position) {
        try {
            int showPosition = 0;
            switch (position) {
                case center_horizontal:// 水平方向居中
                    showPosition = Gravity.CENTER_HORIZONTAL;
                    break;
                case center_vertical:// 垂直方向居中
                    showPosition = Gravity.CENTER_VERTICAL;
                    break;
                case left:// 靠左
                    showPosition = Gravity.LEFT;
                    break;
                case right:// 靠右
                    showPosition = Gravity.RIGHT;
                    break;
                case bottom:// 底部
                    showPosition = Gravity.BOTTOM;
                    break;
                case fill:// 填满
                    showPosition = Gravity.FILL;
                    break;
                case fill_horizontal:// 水平方向填满
                    showPosition = Gravity.FILL_HORIZONTAL;
                    break;
                case fill_vertical:// 垂直方向填满
                    showPosition = Gravity.FILL_VERTICAL;
                    break;
                default:
                    showPosition = Gravity.CENTER;
                    break;
            }
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(showPosition, 0, 0);
            toast.show();
            // The toast is already showing when the timer is scheduled. A negative showTime makes
            // Timer.schedule throw IllegalArgumentException, which the catch prints, and the toast
            // then runs its normal long duration.
            ExecToast(toast, showTime);
        } catch (Exception ex) {
            System.out.println("弹出自定义Toast框异常，原因：" + ex.getMessage());
        }
    }

    // 到达指定时间后关闭Toast
    private static void ExecToast(final Toast toast, int time) {

        // Each call makes its own Timer. The task cancels the toast and then the Timer itself, so
        // the Timer's background thread ends after its single run.
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override

            public void run() {

                toast.cancel();
                timer.cancel();

            }

        }, time);

    }
}
