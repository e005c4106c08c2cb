/*
 * Shows a full-screen, dimmed dialog with a title, body and OK/Cancel buttons from the
 * pop_twobutton layout. The constructor stores the strings, both listeners and the context.
 * onCreate binds the views, fills the text, applies optional button texts and colors and attaches
 * the listeners. It then sets the button labels from resources chosen by the library's current
 * language type.
 */
package com.zenmetro.android.sdk.oauth.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetro.android.sdk.oauth.R;
import com.zenmetro.android.sdk.oauth.common.LocaleHelper;
import com.zenmetro.android.sdk.oauth.live.ZenmetroOAuthLibrary;

/**
 * Custom layout을 사용하는 확인/취소 버튼 두 개짜리 dialog.
 */

public class TwoButtonDialog extends Dialog {

    private TextView titleView;
    private TextView bodyView;
    private Button okButton;
    private Button cancelButton;

    private View.OnClickListener okListener;
    private View.OnClickListener cancelListener;
    private String title;
    private String body;
    private String okText;
    private String cancelText;
    private Integer okTextColor;
    private Integer cancelTextColor;

    /**
     * Kept for the resource lookup in applyLocaleTexts.
     */
    private Context context;

    public TwoButtonDialog(Context context, String title, String body, View.OnClickListener okListener, View.OnClickListener cancelListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.title = title;
        this.body = body;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;
        getWindow().setAttributes(params);
        setContentView(R.layout.pop_twobutton);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  //hides status bar
        bindViews();

        setTitleText(title);
        setBodyText(body);
        applyButtonTexts();
        applyButtonColors();
        bindButtonListeners(okListener, cancelListener);

        // This runs last, so the localized confirm and cancel labels overwrite any text set by
        // applyButtonTexts.
        applyLocaleTexts(ZenmetroOAuthLibrary.getInstance().getLangType());
    }

    private void applyLocaleTexts(String language){
        Resources res =  LocaleHelper.getLocalizedResources(context, language);
        okButton.setText(res.getString(R.string.btn_txt_confirm));
        cancelButton.setText(res.getString(R.string.btn_txt_cancel));
    }


    private void applyButtonTexts(){
        // Custom texts apply only as a pair; if either is null, both buttons keep their layout
        // labels.
        if(okText!=null && cancelText!=null) {
            okButton.setText(okText);
            cancelButton.setText(cancelText);
        }
    }

    private void bindButtonListeners(View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // Each non-null listener is bound to its own button; when both are null, neither button
        // gets a click handler.
        if(okListener!=null && cancelListener!=null){
            okButton.setOnClickListener(okListener);
            cancelButton.setOnClickListener(cancelListener);
        } else if (okListener!=null && cancelListener==null){
            okButton.setOnClickListener(okListener);
        } else if (okListener==null && cancelListener!=null){
            cancelButton.setOnClickListener(cancelListener);
        }
    }

    private void setTitleText(String title) {
        // A title that is null, empty or only whitespace, such as "  " (trimmed length 0), leaves
        // the separate title header as the layout defines it. Any other title makes
        // ll_dialog_title and tv_dialog_title visible and fills tv_dialog_title.
        if(title!=null && title.trim().length() > 0){
            LinearLayout layout = (LinearLayout)findViewById(R.id.ll_dialog_title);
            layout.setVisibility(View.VISIBLE);

            TextView tv = (TextView)findViewById(R.id.tv_dialog_title);
            tv.setVisibility(View.VISIBLE);
            tv.setText(title);

        }
        // tv_title gets the same title in every case, null included.
        titleView.setText(title);
    }

    private void applyButtonColors(){
        // A null color means the button keeps the color from the layout; a non-null value is
        // passed to setTextColor as a color int.
        if(okTextColor!=null) okButton.setTextColor(okTextColor);
        if(cancelTextColor!=null) cancelButton.setTextColor(cancelTextColor);
    }

    private void setBodyText(String text) {
        bodyView.setText(text);
    }

    private void bindViews(){
        titleView = (TextView)findViewById(R.id.tv_title);
        bodyView = (TextView)findViewById(R.id.tv_body);
        okButton = (Button)findViewById(R.id.btn_ok);
        cancelButton = (Button)findViewById(R.id.btn_cancel);
    }

}
