/*
 * Builds a confirmation dialog entirely in code: a rounded white panel holding a blue title bar
 * with an optional warning icon, a grey message, an OK button and an optional Cancel button. The
 * title, message and button captions fall back to Chinese or English defaults, chosen once in the
 * constructor from the language helper. The view tree is built in onCreate, so the title, message,
 * callbacks and cancel-button flag must be set before the first show. Each button runs its
 * callback and then dismisses the dialog.
 */
package com.ixvodor.wewinprinter_api;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterLanguageHelper;

import java.io.InputStream;

//消息框、对话框显示帮助类
class ixvodorPrinterDialogHelper extends Dialog {
    //上下文实例
    Context context=null;
    //当前语言环境是否为中文
    private boolean isChinese = false;

    public ixvodorPrinterDialogHelper(Context context) {
        super(context);
        this.context = context;
        // The language is read once here, so a later language change does not affect this
        // instance's defaults.
        isChinese = ixvodorPrinterLanguageHelper.getInstance().isChineseLanguage();
    }

    //窗口标题内容
    private String titleString = "";
    /**
     * A blank or whitespace-only title is replaced by the default and stored, so later calls
     * return the default too. A null title makes trim throw.
     */
    public String getTitleString() {
        //设置默认值
        if (titleString.trim().length() == 0)
            titleString = (isChinese == true ? "提示" : "Info");
        return titleString;
    }
    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    //窗口内容
    private String contentString = "";
    /**
     * Defaults the same way as the title: blank text becomes a localized confirmation question,
     * and null is not accepted.
     */
    public String getContentString() {
        //设置默认值
        if (contentString.trim().length() == 0)
            contentString = (isChinese == true ? "您确定继续吗？" : "Are you sure you continue?");
        return contentString;
    }

    public void setContentString(String contentString) {
        this.contentString = contentString;
    }

   //确定按钮回调事件
    private Runnable confirmRunnable = null;

    public Runnable getConfirmRunnable() {
        return confirmRunnable;
    }

    /**
     * Runs on the UI thread from the OK click, before the dialog closes. If null, OK only closes
     * the dialog.
     */
    public void setConfirmRunnable(Runnable confirmRunnable) {
        this.confirmRunnable = confirmRunnable;
    }

    //取消按钮回调事件
    private Runnable cancelRunnable = null;

    public Runnable getCancelRunnable() {
        return cancelRunnable;
    }

    /**
     * Runs only from the Cancel button. Closing by the back key or an outside touch does not call
     * it.
     */
    public void setCancelRunnable(Runnable cancelRunnable) {
        this.cancelRunnable = cancelRunnable;
    }

    //是否显示取消按钮
    private boolean showCancelButton = false;

    public boolean isShowCancelButton() {
        return showCancelButton;
    }

    /**
     * Read once in initView, so changing it after the dialog was first shown does not alter the
     * built layout.
     */
    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    /**
     * Dialog calls this on the first show, which is why all setters must be applied before then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the content behind to half brightness. The FLAG_DIM_BEHIND flag below turns the
        // dimming on, and alpha 1 keeps the dialog itself opaque.
        lp.dimAmount = 0.5f;
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Must come before setContentView, which initView calls, because the platform rejects
        // window feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        initView();
    }

    /**
     * Builds a vertical body holding the title, content and button rows in that order, and sets it
     * as the dialog's content.
     */
    private void initView() {
        //消息主体窗体外边框容器
        //背景框下边角圆角，背景色为白色
        GradientDrawable bodyDrawable = new GradientDrawable();
        bodyDrawable.setShape(GradientDrawable.RECTANGLE); // 层—矩形
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left. Setting all of them to 16 rounds every corner of the body.
        bodyDrawable.setCornerRadii(new float[]{16, 16, 16, 16, 16, 16, 16, 16});
        bodyDrawable.setColor(Color.WHITE);
        bodyDrawable.setStroke(2,Color.parseColor("#DFEDF0"));
        final LinearLayout llayoutBody = new LinearLayout(context);
        final LinearLayout.LayoutParams layoutParamsBody = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llayoutBody.setOrientation(LinearLayout.VERTICAL);
        llayoutBody.setLayoutParams(layoutParamsBody);
        // Minimums are in pixels, so the body is at least 300 by 350 pixels even for short text.
        llayoutBody.setMinimumWidth(300);
        llayoutBody.setMinimumHeight(350);
        llayoutBody.setAlpha(1);
        llayoutBody.setBackgroundDrawable(bodyDrawable);
        //消息标题容器
        //背景框上边角圆角，背景色为天蓝色
        GradientDrawable titleDrawable = new GradientDrawable();
        titleDrawable.setShape(GradientDrawable.RECTANGLE); // 层—矩形
        // Only the first two pairs are 16, so the title bar rounds its top corners and keeps
        // square bottom corners that sit flush on the body.
        titleDrawable.setCornerRadii(new float[]{16, 16, 16, 16, 0, 0, 0, 0});
        titleDrawable.setColor(Color.parseColor("#A4E2F1"));
        titleDrawable.setStroke(2,Color.parseColor("#DFEDF0"));
        final LinearLayout llayoutTitle = new LinearLayout(context);
        final LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weights of 1, 3 and 1 on the title, content and button rows set how any spare body
        // height is shared among them.
        layoutParamsTitle.weight = 1;
        llayoutTitle.setLayoutParams(layoutParamsTitle);
        llayoutTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        llayoutTitle.setOrientation(LinearLayout.HORIZONTAL);
        llayoutTitle.setBackgroundDrawable(titleDrawable);
        //添加图标到标题栏中
        try {
            // The icon is loaded through the class loader, not from Android resources. If it is
            // missing, the stream is null and the title shows text only; any load error is
            // ignored.
            InputStream imgInputStream = this.getClass().getClassLoader().
                    getResourceAsStream("com/ixvodor/wewinprinter_resource/dialog_alert_warning.png");
            if (imgInputStream != null) {
                final ImageView imgView = new ImageView(context);
                final LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsImage.gravity = Gravity.CENTER;
                imgView.setLayoutParams(layoutParamsImage);
                imgView.setPadding(10, 5, 10, 5);
                Bitmap bitmap = BitmapFactory.decodeStream(imgInputStream);
                imgView.setImageBitmap(bitmap);
                llayoutTitle.addView(imgView);
                //资源及时释放
                try {
                    imgInputStream.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
        }
        //添加文字到标题栏中
        final TextView txtView = new TextView(context);
        final LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsText.gravity = Gravity.CENTER;
        txtView.setLayoutParams(layoutParamsText);
        txtView.setGravity(Gravity.CENTER);
        txtView.setPadding(0, 10, 45, 10);
        txtView.setSingleLine(true);
        // Goes through the getter so that a blank title gets its default here.
        txtView.setText(getTitleString());
        txtView.setTextColor(Color.WHITE);
        txtView.setTextSize(17);
        txtView.setBackgroundColor(Color.TRANSPARENT);
        llayoutTitle.addView(txtView);
        //内容容器
        final LinearLayout llayoutContent = new LinearLayout(context);
        final LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsContent.setMargins(2, 10, 3, 0);
        layoutParamsContent.weight = 3;
        llayoutContent.setLayoutParams(layoutParamsContent);
        llayoutContent.setOrientation(LinearLayout.HORIZONTAL);
        llayoutContent.setBackgroundColor(Color.TRANSPARENT);
        //内容
        final TextView txtContent = new TextView(context);
        final LinearLayout.LayoutParams layoutParamsTxtContent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTxtContent.gravity = Gravity.CENTER;
        txtContent.setLayoutParams(layoutParamsTxtContent);
        txtContent.setPadding(20, 10, 20, 10);
        txtContent.setMinHeight(50);
        txtContent.setGravity(Gravity.CENTER_HORIZONTAL);
        txtContent.setText(getContentString());
        txtContent.setTextColor(Color.parseColor("#FF808080"));
        llayoutContent.addView(txtContent);
        //按钮容器
        final LinearLayout llayoutButton = new LinearLayout(context);
        final LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsButton.weight = 1;
        llayoutButton.setLayoutParams(layoutParamsButton);
        llayoutButton.setGravity(Gravity.CENTER);
        llayoutButton.setBackgroundColor(Color.TRANSPARENT);
        llayoutButton.setPadding(0, 15, 0, 0);
        //按钮样式
        final GradientDrawable buttonDrawable = new GradientDrawable();
        buttonDrawable.setShape(GradientDrawable.RECTANGLE); // 层—矩形
        buttonDrawable.setCornerRadii(new float[]{16, 16, 16, 16, 16, 16, 16, 16});
        buttonDrawable.setColor(Color.parseColor("#A4E2F1"));
        buttonDrawable.setStroke(2,Color.parseColor("#DFEDF0"));
        //确定按钮
        final Button button_ok = new Button(context);
        final LinearLayout.LayoutParams paramsButton1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsButton1.gravity = Gravity.CENTER;
        paramsButton1.setMargins(10, 0, 15, 8);
        button_ok.setLayoutParams(paramsButton1);
        button_ok.setBackgroundDrawable(buttonDrawable);
        button_ok.setMaxLines(1);
        button_ok.setMaxHeight(38);
        button_ok.setText(isChinese == true ? "确定" : "OK");
        button_ok.setTextSize(17);
        button_ok.setTextColor(Color.WHITE);
        // The callback runs before dismiss on the UI thread, so long work in it delays the close.
        button_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //执行回调事件
                if (getConfirmRunnable() != null) {
                    getConfirmRunnable().run();
                }
                //关闭
                dismiss();
            }
        });
        llayoutButton.addView(button_ok);
        //取消按钮
        final Button button_cancel = new Button(context);
        final LinearLayout.LayoutParams paramsButton2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsButton2.gravity = Gravity.CENTER;
        paramsButton2.setMargins(15, 0, 10, 8);
        button_cancel.setLayoutParams(paramsButton2);
        button_cancel.setBackgroundDrawable(buttonDrawable);
        button_cancel.setMaxLines(1);
        button_cancel.setMaxHeight(38);
        button_cancel.setText(isChinese == true ? "取消" : "Cancel");
        button_cancel.setTextSize(17);
        button_cancel.setTextColor(Color.WHITE);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //取消回调
                if (getCancelRunnable() != null) {
                    getCancelRunnable().run();
                }
                dismiss();
            }
        });
        // GONE also removes the button from the layout, so OK is centered alone. With VISIBLE,
        // both buttons share the centered row.
        if (isShowCancelButton() == false) {
            button_cancel.setVisibility(View.GONE);
        } else {
            button_cancel.setVisibility(View.VISIBLE);
        }
        llayoutButton.addView(button_cancel);
        //初始化消息主体窗体容器
        llayoutBody.addView(llayoutTitle);
        llayoutBody.addView(llayoutContent);
        llayoutBody.addView(llayoutButton);
        //显示
        setContentView(llayoutBody);
    }
}
