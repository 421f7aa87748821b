/*
 * Shows a modal progress dialog built entirely in code, runs a caller's task on a background
 * thread, and closes the dialog when the task ends. The three public entry points only choose
 * which bottom buttons may appear and then share one builder. The builder stores the texts in
 * static fields, builds the views into static references, shows the dialog and starts two threads.
 * One thread polls while the dialog is showing and posts updates through the caller's handler that
 * copy the static texts into the views, so a caller changes what is shown by assigning the public
 * text fields. The other thread runs the task and, however it ends, posts the dismiss through the
 * same handler; button state changes go through refreshProgressButton, and because every view is
 * static only the dialog built last is reached.
 */
package com.ixvodor.wewinprinter_utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All state here is static, so each new dialog overwrites the handler, the button flags and the
 * view references left by the previous one, and later calls act only on the newest dialog.
 */
public class ixvodorPrinterAsyncProgress {
    /**
     * Texts the polling thread copies into the views; a caller may reassign these while the task
     * runs and the dialog picks up the change within about 100 ms. Title and message are compared
     * with equals called on the stored value, so they must stay non-null for their updates to
     * apply.
     */
    public static String showTitle="";
    public static String showMessage="";
    public static String showRemark="";
    public static String showIntro="";
    /**
     * Handler from the latest public call; every view change made from another thread is posted to
     * it. When it is null, polling only sleeps, refreshes from other threads do nothing and the
     * task thread posts no dismiss.
     */
    private static Handler handler;

    /**
     * Views of the last dialog built, assigned in createProgressRingDialog and read by the polling
     * runnables and the button methods, which therefore need a dialog to have been built first.
     */
    static TextView titleView;
    static LinearLayout contentLayout;
    static TextView contentView;
    static TextView remarkView;
    static TextView introView;
    /**
     * Bottom strip in which the pause button and the cancel/continue row sit in the same centered
     * slot; its height switches between wrap content and buttonLayoutHeight.
     */
    private static RelativeLayout buttonLayout;
    /**
     * Fixed strip height used while no button is visible, set while building to 13% of the screen
     * width; 0 until the first dialog is built.
     */
    private static int buttonLayoutHeight=0;
    /**
     * Horizontal row holding the cancel and continue buttons, shown in the paused state.
     */
    private static LinearLayout hiddenLayout;
    private static Button pauseButton;
    private static View lineTitleEndView;
    /**
     * Which buttons the dialog may show. The public entry points set them before building, because
     * the builder, the click handlers and refreshProgressRingDialog all read them.
     */
    private static boolean showPauseButton=false;
    private static boolean showCancelButton=false;
    private static boolean showRestoreButton=false;

    /**
     * Shows the dialog with all three button flags off, so the bottom strip never shows a button;
     * cancelable alone decides whether the back key and outside touches cancel it. A failure while
     * building is caught and printed, and the caller receives no signal of it.
     */
    public static void progressRingNotButton(Context context, Handler _handler,String title, String message, final String remarkMessage,
                                             final String introMessage, final Runnable runnable, final DialogInterface.OnDismissListener dismissListener,
                                             final DialogInterface.OnCancelListener cancelListener,
                                             final Runnable pauseButtonRunnable,final Runnable cancelButtonRunnable,
                                             final Runnable restoreButtonRunnable, final boolean cancelable){
        try {
            // The handler and flags must be stored before indeterminateInternal runs, since the
            // builder reads the flags to set the buttons' first visibility.
            handler=_handler;
            showPauseButton=false;
            showCancelButton=false;
            showRestoreButton=false;
            indeterminateInternal(context,handler,title, message,remarkMessage,introMessage,runnable,dismissListener,cancelListener,pauseButtonRunnable,restoreButtonRunnable,cancelable);
        } catch (Exception ex){
            System.out.println("创建禁止关闭进度框异常，原因："+ex.getMessage());
        }
    }

    /**
     * Allows pause, cancel and continue. The dialog is never cancelable by the back key or an
     * outside touch, so it closes only through the cancel button or the dismiss posted after the
     * task.
     */
    public static void progressRingShowAllButton(Context context,Handler _handler,String title, String message, final String remarkMessage,
                                                 final String introMessage, final Runnable runnable, final DialogInterface.OnDismissListener dismissListener,
                                                 final DialogInterface.OnCancelListener cancelListener,
                                                 final Runnable pauseButtonRunnable,final Runnable restoreButtonRunnable){
        try {
            handler=_handler;
            showPauseButton=true;
            showCancelButton=true;
            showRestoreButton=true;
            indeterminateInternal(context,handler,title, message,remarkMessage,introMessage,runnable,dismissListener,cancelListener,pauseButtonRunnable,restoreButtonRunnable,false);
        } catch (Exception ex){
            System.out.println("创建可以关闭进度框异常，原因："+ex.getMessage());
        }
    }

    /**
     * Allows only the cancel button and passes null for the pause and continue actions; like the
     * all-button variant it cannot be cancelled by the back key or an outside touch.
     */
    public static void progressRingShowCancelButton(Context context,Handler _handler,String title, String message, final String remarkMessage,
                                                    final String introMessage, final Runnable runnable, final DialogInterface.OnDismissListener dismissListener,
                                                    final DialogInterface.OnCancelListener cancelListener){
        try {
            handler=_handler;
            showPauseButton=false;
            showCancelButton=true;
            showRestoreButton=false;
            indeterminateInternal(context,handler,title, message,remarkMessage,introMessage,runnable,dismissListener,cancelListener,null,null,false);
        } catch (Exception ex){
            System.out.println("创建可以关闭进度框异常，原因："+ex.getMessage());
        }
    }

    /**
     * Switches the bottom buttons between the running and paused states. On the main thread the
     * views change at once; from any other thread the change is posted to the stored handler, and
     * with no handler the call does nothing. No button is visible until the first call after the
     * dialog is shown.
     */
    public static void refreshProgressButton(final boolean isPaused){
        if(Looper.getMainLooper() == Looper.myLooper()){//如果是主线程，直接在主线程更新
            refreshProgressRingDialog(isPaused);
        } else {
            if(handler!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshProgressRingDialog(isPaused);
                    }
                });
            }
        }
    }

    /**
     * Hides the pause button, the cancel/continue row and the divider above them, and holds the
     * strip at buttonLayoutHeight so the card keeps its bottom space without buttons. It reads the
     * static views directly, so a dialog must already be built; off the main thread with no
     * handler nothing happens.
     */
    public static void hiddenProgressButton() {
        if(Looper.getMainLooper() == Looper.myLooper()){//如果是主线程，直接在主线程更新
            //不显示按钮
            hiddenLayout.setVisibility(View.GONE);//没有子按钮
            pauseButton.setVisibility(View.GONE);//暂停按钮
            lineTitleEndView.setVisibility(View.GONE);//分割线

            //调整高度为显示内容空间，底部按钮不显示
            buttonLayout.getLayoutParams().height=buttonLayoutHeight;
        } else {
            if(handler!=null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //不显示按钮
                        hiddenLayout.setVisibility(View.GONE);//没有子按钮
                        pauseButton.setVisibility(View.GONE);//暂停按钮
                        lineTitleEndView.setVisibility(View.GONE);//分割线

                        //调整高度为显示内容空间，底部按钮不显示
                        buttonLayout.getLayoutParams().height=buttonLayoutHeight;
                    }
                });
            }
        }
    }

    /**
     * Shared builder for the public entry points: it records the texts for polling, builds and
     * shows the dialog, hides every button, then starts the polling thread and the task thread and
     * returns without waiting for the task. The dialog is shown on the calling thread.
     */
    @SuppressLint("RtlHardcoded")
    private static void indeterminateInternal(final Context context, final Handler handler, final String title, final String message, final String remarkMessage,
                                              final String introMessage, final Runnable runnable, final DialogInterface.OnDismissListener dismissListener,
                                              final DialogInterface.OnCancelListener cancelListener,
                                              final Runnable pauseButtonRunnable, final Runnable restoreButtonRunnable, final boolean cancelable){
        // Storing the texts first means the first poll finds them equal to what the builder put in
        // the views and leaves those views alone.
        showTitle=title;
        showMessage=message;
        showRemark=remarkMessage;
        showIntro=introMessage;

        final Dialog dialog= createProgressRingDialog(context,title,message,remarkMessage,introMessage,pauseButtonRunnable,restoreButtonRunnable);
        // These flags govern only the back key and touches outside the window; the cancel button
        // calls cancel() directly, which still works when both are false.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        // Listeners are set only when given. The dismiss listener also fires when the task
        // thread's posted dismiss closes the dialog.
        if(dismissListener!=null) dialog.setOnDismissListener(dismissListener);
        if(cancelListener!=null) dialog.setOnCancelListener(cancelListener);
        dialog.show();

        //不显示按钮
        hiddenProgressButton();

        //异步更新显示内容
        new Thread(){
            // Polls about every 100 ms while the dialog shows, posting four update runnables per
            // pass. Each compares its static text with the view's current text and touches the
            // view only on a difference.
            public void run() {
                try {
                    //设置异步操作的looper
                    Looper.prepare();
                    // isShowing is read from this background thread; once the dialog is dismissed
                    // or cancelled the loop ends and polling stops.
                    while(dialog!=null && dialog.isShowing()){
                        // Without a handler nothing can be posted, so the loop only sleeps until
                        // the dialog closes.
                        if(handler==null){
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            //更新标题
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(titleView!=null){
                                            // A null showTitle makes this equals throw; the catch
                                            // only prints the message and the title keeps its old
                                            // text.
                                            if(!showTitle.equals(titleView.getText().toString())) {
                                                titleView.setText(showTitle);
                                            }
                                        }
                                    } catch (Exception ex){
                                        System.out.println("显示进度框标题异常，原因："+ex.getMessage());
                                    }
                                }
                            });
                            //更新内容
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(contentView!=null){
                                            // A message that became empty hides its view. A new
                                            // non-empty one is centered when its measured width
                                            // fits the content row and left-aligned when it will
                                            // wrap.
                                            if(!showMessage.equals(contentView.getText().toString())) {
                                                contentView.setText(showMessage);
                                                if (showMessage.isEmpty()){
                                                    contentView.setVisibility(View.GONE);
                                                } else {
                                                    contentView.setVisibility(View.VISIBLE);
                                                    //调整内容和备注的排列
                                                    LinearLayout.LayoutParams contentLayoutParams=(LinearLayout.LayoutParams)contentLayout.getLayoutParams();
                                                    // Uses the row's measured width, which is 0 before
                                                    // the first layout pass. With a measured width of
                                                    // 672 and margins of 15 and 15 the usable width is
                                                    // 642, so a message measuring 700 px is
                                                    // left-aligned.
                                                    int contentLayoutWidth=contentLayout.getMeasuredWidth() - (contentLayoutParams.leftMargin + contentLayoutParams.rightMargin);
                                                    float textWidth=contentView.getPaint().measureText(showMessage);
                                                    if(textWidth<= contentLayoutWidth) {
                                                        contentView.setGravity(Gravity.CENTER);
                                                    } else {
                                                        contentView.setGravity(Gravity.LEFT);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ex){
                                        System.out.println("显示进度框内容异常，原因："+ex.getMessage());
                                    }
                                }
                            });
                            //更新备注
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(remarkView!=null){
                                        // The view's text is the receiver here, so a null
                                        // showRemark counts as a change and reaches setText
                                        // instead of throwing.
                                        if(!remarkView.getText().toString().equals(showRemark)) {
                                            try {
                                                remarkView.setText(showRemark);
                                                //调整内容和备注的排列
                                                float textWidth=0f,remarkWidth=0f;
                                                // The row decision uses the current message width
                                                // too, so message and remark are laid out together.
                                                if(showMessage!=null && !showMessage.isEmpty()) textWidth=contentView.getPaint().measureText(showMessage);
                                                if(showRemark!=null && !showRemark.isEmpty()) {
                                                    remarkView.setVisibility(View.VISIBLE);
                                                    remarkWidth=remarkView.getPaint().measureText(showRemark);
                                                } else {
                                                    remarkView.setVisibility(View.GONE);
                                                }

                                                LinearLayout.LayoutParams contentLayoutParams=(LinearLayout.LayoutParams)contentLayout.getLayoutParams();
                                                int contentLayoutWidth=contentLayout.getMeasuredWidth() - (contentLayoutParams.leftMargin + contentLayoutParams.rightMargin);
                                                // With message 400 px, remark 200 px and a usable
                                                // width of 642, the sum 600 fits, so they share one
                                                // row with 20 px before the remark. A 300 px remark
                                                // gives 700 and moves the remark to its own line
                                                // with 20 px above.
                                                if (textWidth + remarkWidth <= contentLayoutWidth) {//说明能放下，则同行显示
                                                    contentLayout.setOrientation(LinearLayout.HORIZONTAL);
                                                    remarkView.setPadding(20,0,0,0);
                                                } else {//说明放不下，则换行显示
                                                    contentLayout.setOrientation(LinearLayout.VERTICAL);
                                                    remarkView.setPadding(0,20,0,0);
                                                }
                                            } catch (Exception ex){
                                                System.out.println("显示进度框备注异常，原因："+ex.getMessage());
                                            }
                                        }
                                    }
                                }
                            });
                            //更新介绍
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(introView!=null){
                                        if(!introView.getText().toString().equals(showIntro)) {
                                            try {
                                                introView.setText(showIntro);

                                                LinearLayout.LayoutParams contentLayoutParams=(LinearLayout.LayoutParams)contentLayout.getLayoutParams();
                                                // With an intro, the intro view carries the bottom
                                                // spacing through the margin set while building, so
                                                // the content row's bottom margin drops to 0.
                                                // Without one, the content row takes back a margin
                                                // of 10% of the screen width, 108 px on a 1080 px
                                                // screen.
                                                if(showIntro!=null && !showIntro.isEmpty()){
                                                    introView.setVisibility(View.VISIBLE);
                                                    //调整内容的排列
                                                    int contentLayoutWidth=contentLayout.getMeasuredWidth() - (contentLayoutParams.leftMargin + contentLayoutParams.rightMargin);
                                                    float textWidth=introView.getPaint().measureText(showIntro);
                                                    // Same rule as for the message: centered when the
                                                    // intro fits on one line, left-aligned when it
                                                    // wraps.
                                                    if(textWidth<= contentLayoutWidth) {
                                                        introView.setGravity(Gravity.CENTER);
                                                    } else {
                                                        introView.setGravity(Gravity.LEFT);
                                                    }

                                                    contentLayoutParams.bottomMargin=0;
                                                    contentLayout.setLayoutParams(contentLayoutParams);
                                                } else {
                                                    introView.setVisibility(View.GONE);

                                                    // The screen width is read again on each change, so
                                                    // when no window manager is found it is 0 and the
                                                    // restored margin is 0.
                                                    int windowWidth= getScreenWidth(context);
                                                    contentLayoutParams.bottomMargin=Math.round(windowWidth*0.1f);
                                                    contentLayout.setLayoutParams(contentLayoutParams);
                                                }
                                            } catch (Exception ex){
                                                System.out.println("显示进度框介绍异常，原因："+ex.getMessage());
                                            }
                                        }
                                    }
                                }
                            });
                            // The pause paces the loop; each pass posts all four updates again
                            // even when nothing changed.
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The looper is quit first, so this returns at once and the thread ends.
                    Looper.myLooper().quit();
                    Looper.loop();
                } catch (Exception ex){
                    System.out.println("进度框异步更新显示内容异常，原因："+ex.getMessage());
                }
            }
        }.start();

        //异步执行指定方法
        new Thread(){
            // Runs the caller's task off the main thread. The finally block posts the dismiss even
            // when the task throws; the exception then reaches the outer catch and is printed. A
            // null task closes the dialog almost at once.
            public void run() {
                try {
                    //设置异步操作的looper
                    Looper.prepare();
                    //执行指定方法
                    try {
                        if(runnable!=null) {
                            runnable.run();
                        }
                    } finally {
                        //取消进度框
                        if(handler!=null){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(dialog!=null){
                                            // Skips the dismiss when the user already cancelled,
                                            // so the dismiss listener is not fired a second time
                                            // by this path.
                                            if(dialog.isShowing()){
                                                dialog.dismiss();
                                            }
                                        }
                                    } catch (Exception ex){
                                        System.out.println("自动关闭进度框异常，原因："+ex.getMessage());
                                    }
                                }
                            });
                        }
                    }
                    // After the dismiss has been posted, the looper is quit, so this returns at
                    // once and the thread ends.
                    Looper.myLooper().quit();
                    Looper.loop();
                } catch (Exception ex){
                    System.out.println("进度框异步执行线程异常，原因："+ex.getMessage());
                }
            }
        }.start();
    }

    /**
     * Builds the dialog and its whole view tree in code and stores in the static fields the views
     * the other methods change. The card is vertical: title, a divider, a content row holding
     * message and remark, the intro, a second divider, then the bottom strip where the pause
     * button and the cancel/continue row share one centered slot. Sizes scale with the screen
     * width, and the dialog is returned unshown.
     */
    @SuppressLint("RtlHardcoded")
    private static Dialog createProgressRingDialog(final Context context, final String title, final String message,
                                                   final String remarkMessage,final String introMessage,
                                                   final Runnable pauseButtonRunnable, final Runnable restoreButtonRunnable) {
        int screenWidth;

        //1、创建dialog
        final Dialog dialog = new Dialog(context,3);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        //设置窗口大小
        screenWidth=ixvodorPrinterAsyncProgress.getScreenWidth(context);
        // The window is 65% of the screen width, so 1080 px gives 702 px. When the width is 0
        // because no window manager was found, the window wraps its content instead.
        lp.width=screenWidth>0?Math.round(screenWidth*0.65f):WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
        //背景变暗
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount=0.6f;
        window.setAttributes(lp);
        // An empty drawable replaces the theme's window background, so only the card background
        // set on the layout below is drawn.
        window.setBackgroundDrawable(new BitmapDrawable());
        // requestFeature must come before setContentView, which is called at the end of this
        // method.
        window.requestFeature(Window.FEATURE_NO_TITLE); //无标题

        //2、创建窗口背景
        LinearLayout linearLayout=new LinearLayout(context);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        //窗口背景
        InputStream resourceInputStream=ixvodorPrinterAsyncProgress.class.getResourceAsStream("/com/ixvodor/wewinprinter_resource/dialog_alert_background.png");
        if(resourceInputStream!=null) {
            Drawable background = Drawable.createFromStream(resourceInputStream, null);
            linearLayout.setBackgroundDrawable(background);
            try {
                resourceInputStream.close();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        //水平居中
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        //Padding边距
        linearLayout.setPadding(5, 5, 5, 5);
        //设置
        linearLayout.setLayoutParams(linearLayoutParams);

        //3、创建标题信息
        //标题布局
        LinearLayout titleLayout=new LinearLayout(context);
        // The title layout holds everything above the bottom strip: title, dividers, content row
        // and intro.
        LinearLayout.LayoutParams titleLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.setMargins(0,15,5,0);
        titleLayout.setLayoutParams(titleLayoutParams);
        titleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(titleLayout);
        //标题
        titleView = new TextView(context);
        LinearLayout.LayoutParams titleViewParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        titleViewParams.gravity = Gravity.CENTER;
        titleViewParams.setMargins(0, 10, 0, 35);
        titleView.setLayoutParams(titleViewParams);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.setTextSize(17);
        titleView.setGravity(Gravity.CENTER);
        titleLayout.addView(titleView);
        // A null or empty title leaves the view empty; polling later copies showTitle into it.
        if(title!=null && !title.isEmpty()){
            titleView.setText(title);
        }
        //分隔线
        View lineTitleStartView = new View(context);
        LinearLayout.LayoutParams lineTitleStartViewParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
        lineTitleStartView.setLayoutParams(lineTitleStartViewParams);
        lineTitleStartView.setBackgroundColor(Color.parseColor("#dddddc"));
        titleLayout.addView(lineTitleStartView);
        //内容布局
        contentLayout=new LinearLayout(context);
        LinearLayout.LayoutParams contentLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Top margin is 10% of the screen width, 108 px on a 1080 px screen.
        contentLayoutParams.setMargins(15,Math.round(screenWidth*0.10f),15,0);
        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.addView(contentLayout);
        //内容
        float contentLayoutWidth=lp.width-(contentLayoutParams.leftMargin+contentLayoutParams.rightMargin);
        contentView = new TextView(context);
        LinearLayout.LayoutParams contentParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        contentView.setLayoutParams(contentParams);
        contentView.setTextColor(Color.parseColor("#333333"));
        contentView.setTextSize(16);
        contentView.setId(generateViewId());
        contentView.setGravity(Gravity.CENTER);
        float messageWidth=0f,remarkMessageWidth=0f;
        // Only non-empty text is measured and set; otherwise the width stays 0 and the view is
        // gone.
        if(message!=null && !message.isEmpty()) {
            messageWidth=contentView.getPaint().measureText(message);
            contentView.setText(message);
        } else {
            contentView.setVisibility(View.GONE);
        }
        contentLayout.addView(contentView);
        //备注
        remarkView = new TextView(context);
        remarkView.setTextColor(Color.parseColor("#999999"));
        remarkView.setTextSize(14);
        remarkView.setGravity(Gravity.CENTER);
        remarkView.setId(generateViewId());
        LinearLayout.LayoutParams remarkContentViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        if(remarkMessage!=null && !remarkMessage.isEmpty()) {
            remarkMessageWidth=remarkView.getPaint().measureText(remarkMessage);
            remarkView.setText(remarkMessage);
        } else {
            remarkView.setVisibility(View.GONE);
        }
        // With message 400 px and remark 200 px against 672 they fit and share a row, with 20 px
        // left padding on the remark; a wider pair stacks with 20 px top padding instead.
        if (messageWidth + remarkMessageWidth <= contentLayoutWidth) {//说明能放下，则同行显示
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            remarkView.setPadding(20,0,0,0);
        } else {//说明放不下，则换行显示
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            remarkView.setPadding(0,20,0,0);
        }
        remarkView.setLayoutParams(remarkContentViewParams);
        contentLayout.addView(remarkView);
        //介绍
        introView = new TextView(context);
        RelativeLayout.LayoutParams introViewParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Side margins match the content row and the bottom margin is 10% of the screen width, the
        // spacing the content row gives up when an intro is present.
        introViewParams.setMargins(contentLayoutParams.leftMargin,0,contentLayoutParams.rightMargin,Math.round(screenWidth*0.10f));
        introView.setLayoutParams(introViewParams);
        introView.setPadding(0,20,0,0);
        introView.setTextColor(Color.parseColor("#333333"));
        introView.setTextSize(14);
        introView.setGravity(Gravity.CENTER);
        // The content row's bottom margin is 0 with an intro and 10% of the screen width without
        // one, the same split the polling update keeps.
        if(introMessage!=null && !introMessage.isEmpty()) {
            introView.setText(introMessage);
            contentLayoutParams.bottomMargin=0;
            contentLayout.setLayoutParams(contentLayoutParams);
        } else {
            introView.setVisibility(View.GONE);
            contentLayoutParams.bottomMargin=Math.round(screenWidth*0.10f);
            contentLayout.setLayoutParams(contentLayoutParams);
        }
        titleLayout.addView(introView);
        //分隔线
        lineTitleEndView = new View(context);
        LinearLayout.LayoutParams lineTitleEndViewParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
        lineTitleEndView.setLayoutParams(lineTitleEndViewParams);
        lineTitleEndView.setBackgroundColor(Color.parseColor("#dddddc"));
        titleLayout.addView(lineTitleEndView);

        //4、创建底部按钮
        //按钮布局
        buttonLayout=new RelativeLayout(context);
        LinearLayout.LayoutParams buttonLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity=Gravity.CENTER;
        buttonLayout.setLayoutParams(buttonLayoutParams);
        buttonLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(buttonLayout);
        // Strip height while no button is visible: 13% of the screen width, 140 px on a 1080 px
        // screen (1080 * 0.13 = 140.4, rounded).
        buttonLayoutHeight=Math.round(screenWidth*0.13f);
        //底部按钮-取消
        hiddenLayout=new LinearLayout(context);
        Button cancelButton =new Button(context);
        Button restoreButton =new Button(context);
        pauseButton =new Button(context);
        //根据标志
        if(ixvodorPrinterAsyncProgress.showPauseButton){
            ixvodorPrinterAsyncProgress.hiddenLayout.setVisibility(View.GONE);
        } else {
            ixvodorPrinterAsyncProgress.pauseButton.setVisibility(View.GONE);
            if(ixvodorPrinterAsyncProgress.showCancelButton || ixvodorPrinterAsyncProgress.showRestoreButton){
                ixvodorPrinterAsyncProgress.hiddenLayout.setVisibility(View.VISIBLE);
            } else {
                ixvodorPrinterAsyncProgress.hiddenLayout.setVisibility(View.GONE);
            }
        }
        if(!ixvodorPrinterAsyncProgress.showCancelButton) { cancelButton.setVisibility(View.GONE); }
        if(!ixvodorPrinterAsyncProgress.showRestoreButton) { restoreButton.setVisibility(View.GONE); }

        RelativeLayout.LayoutParams hiddenLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        hiddenLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);//居中显示
        hiddenLayout.setLayoutParams(hiddenLayoutParams);
        hiddenLayout.setGravity(Gravity.CENTER);
        hiddenLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.addView(hiddenLayout);

        // One params object is shared by both row buttons; weight 1 on each splits the row evenly
        // between the visible ones.
        LinearLayout.LayoutParams hiddenButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        hiddenButtonParams.weight=1;
        hiddenButtonParams.setMargins(0,5,0,5);
        //按钮-取消
        cancelButton.setLayoutParams(hiddenButtonParams);
        cancelButton.setBackgroundColor(Color.TRANSPARENT);
        cancelButton.setMaxLines(2);
        // The label follows the language reported by ixvodorPrinterLanguageHelper; the same text
        // is used for both Chinese variants.
        cancelButton.setText(ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage()
                ?(ixvodorPrinterLanguageHelper.getInstance().isTraditionalChineseLanguage() ? "取消" : "取消")
                : "Cancel");
        cancelButton.setTextColor(Color.parseColor("#999999"));
        cancelButton.setTextSize(18);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // The button hides itself before cancelling, and cancel() fires the cancel
                // listener and closes the dialog, which ends polling. The task thread keeps
                // running until its task returns, and its posted dismiss then finds the dialog
                // closed.
                cancelButton.setClickable(false);
                cancelButton.setVisibility(View.GONE);
                cancelButton.setClickable(true);
                dialog.cancel();
            }
        });
        hiddenLayout.addView(cancelButton);
        //按钮之间的分隔线
        View lineButtonView = new View(context);
        LinearLayout.LayoutParams lineButtonViewParams=new LinearLayout.LayoutParams(1,LinearLayout.LayoutParams.MATCH_PARENT);
        lineButtonView.setLayoutParams(lineButtonViewParams);
        lineButtonView.setBackgroundColor(Color.parseColor("#dddddc"));
        hiddenLayout.addView(lineButtonView);
        //按钮-继续
        restoreButton.setLayoutParams(hiddenButtonParams);
        restoreButton.setBackgroundColor(Color.TRANSPARENT);
        restoreButton.setMaxLines(2);
        restoreButton.setText(ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage()
                ?(ixvodorPrinterLanguageHelper.getInstance().isTraditionalChineseLanguage() ? "繼續" : "继续")
                : "Continue");
        restoreButton.setTextColor(Color.parseColor("#007aff"));
        restoreButton.setTextSize(18);
        restoreButton.setGravity(Gravity.CENTER);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                restoreButton.setClickable(false);
                // The continue action runs on the main thread inside the click; afterwards the
                // strip returns to the running state, with the row hidden and pause shown if
                // allowed.
                restoreButtonRunnable.run();
                ixvodorPrinterAsyncProgress.hiddenLayout.setVisibility(View.GONE);
                restoreButton.setClickable(true);
                if(ixvodorPrinterAsyncProgress.showPauseButton) {
                    ixvodorPrinterAsyncProgress.pauseButton.setVisibility(View.VISIBLE);
                }
            }
        });
        hiddenLayout.addView(restoreButton);
        //暂停按钮（居中显示）
        RelativeLayout.LayoutParams pauseButtonParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        pauseButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);//居中显示
        pauseButtonParams.setMargins(0,5,0,5);
        pauseButton.setLayoutParams(pauseButtonParams);
        pauseButton.setBackgroundColor(Color.TRANSPARENT);
        pauseButton.setMaxLines(2);
        pauseButton.setText(ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage()
                ?(ixvodorPrinterLanguageHelper.getInstance().isTraditionalChineseLanguage() ? "暫停" : "暂停")
                : "Pause");
        pauseButton.setTextColor(Color.parseColor("#007aff"));
        pauseButton.setTextSize(18);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                ixvodorPrinterAsyncProgress.pauseButton.setClickable(false);
                // The pause action runs on the main thread; then the button hides and the
                // cancel/continue row shows if either button is allowed, otherwise the strip is
                // left with no visible button.
                pauseButtonRunnable.run();
                ixvodorPrinterAsyncProgress.pauseButton.setVisibility(View.GONE);
                ixvodorPrinterAsyncProgress.pauseButton.setClickable(true);
                if(ixvodorPrinterAsyncProgress.showCancelButton || ixvodorPrinterAsyncProgress.showRestoreButton){
                    ixvodorPrinterAsyncProgress.hiddenLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        buttonLayout.addView(pauseButton);

        //5、把窗口添加至dialog
        dialog.setContentView(linearLayout);

        return dialog;
    }

    /**
     * 设置按钮状态
     * @param isPaused  false：显示暂停按钮；true：显示继续和取消按钮
     */
    private static void refreshProgressRingDialog(final boolean isPaused){
        // Does nothing until a dialog has been built. The divider is shown in both states, undoing
        // hiddenProgressButton.
        if(pauseButton!=null && hiddenLayout!=null && lineTitleEndView!=null){
            //分割线
            lineTitleEndView.setVisibility(View.VISIBLE);

            int layoutHeight= LinearLayout.LayoutParams.WRAP_CONTENT;
            // Paused: pause hides, and the row shows when cancel or continue is allowed; otherwise
            // the strip is held at buttonLayoutHeight so the card keeps its bottom space. Running:
            // pause shows and the row hides when pause is allowed; otherwise the fixed height
            // applies again.
            if(isPaused) {
                //不显示暂停按钮
                pauseButton.setVisibility(View.GONE);
                if(ixvodorPrinterAsyncProgress.showCancelButton || ixvodorPrinterAsyncProgress.showRestoreButton) {
                    //显示继续和取消按钮
                    hiddenLayout.setVisibility(View.VISIBLE);
                } else {
                    //调整高度为显示内容空间，底部按钮不显示
                    layoutHeight= buttonLayoutHeight;
                }
            } else {
                if(ixvodorPrinterAsyncProgress.showPauseButton){
                    //显示暂停按钮
                    pauseButton.setVisibility(View.VISIBLE);
                    //不显示继续和取消按钮
                    hiddenLayout.setVisibility(View.GONE);
                } else {
                    //调整高度为显示内容空间，底部按钮不显示
                    layoutHeight= buttonLayoutHeight;
                }
            }

            // Wrap content lets the strip size itself to the visible button; the fixed height is
            // used only when no button is shown.
            if(layoutHeight== LinearLayout.LayoutParams.WRAP_CONTENT){
                buttonLayout.getLayoutParams().height=LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                buttonLayout.getLayoutParams().height=layoutHeight;
            }
        }
    }

    /**
     * Width in pixels of the default display. Returns 0 when no window manager is available;
     * createProgressRingDialog then lets the window wrap content, and every margin computed as 10%
     * of the width becomes 0.
     */
    static int getScreenWidth(final Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager==null) return 0;
        Display display = windowManager.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Counter shared by every dialog in the process, starting at 1.
     */
    private static AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * Reads the counter, computes the next value and retries when another thread moved the counter
     * first, so concurrent callers get distinct ids until the counter wraps. At 16777215 the next
     * value would be 16777216, above the limit, so 1 is stored and 16777215 is returned.
     */
    private static int generateViewId() {
        for(;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if(newValue > 16777215) {
                newValue = 1;
            }
            if(sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
