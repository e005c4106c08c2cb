/*
 * Shows a full-screen, dimmed dialog with a title, a scrolling body and one OK button, all taken
 * from constructor arguments. The constructor only stores them. onCreate inflates
 * pop_sdk_common_dialog, binds the views and fills them, then posts a task that limits the scroll
 * area's height once layout has measured it.
 */
package com.zenmetro.android.sdk.oauth.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenmetro.android.sdk.oauth.R;

/**
 * Custom layout을 사용하는 확인 버튼 하나짜리 dialog. 본문은 스크롤됨.
 */

public class ScrollDialog extends Dialog {

  private TextView titleView;
  private TextView bodyView;
  private Button okButton;

  private View.OnClickListener okListener;
  private String title;
  private String body;
  private String buttonText;

  public ScrollDialog(Context context, String title, String body, String buttonText, View.OnClickListener okListener) {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
    this.title = title;
    this.body = body;
    this.buttonText = buttonText;
    this.okListener = okListener;
  }

  /**
   * Converts dp to pixels by multiplying by the display density; at density 2.0, 300dp gives
   * 600px.
   */
  public static float dpToPx(Context context, float valueInDp) {
    return context.getResources().getDisplayMetrics().density * valueInDp;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    params.dimAmount = 0.3f;
    getWindow().setAttributes(params);
    setContentView(R.layout.pop_sdk_common_dialog);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  //hides status bar

    // Views must be bound before the setters below, which dereference the bound fields and would
    // throw if run first.
    bindViews();
    setTitleText(title);
    setBodyText(body);
    applyButtonText();
    bindOkListener(okListener);

    // Get the ScrollView container.
    scrollView = (ScrollView) findViewById(R.id.scrollView);

    // Posting defers the check until after the first layout pass, when getHeight() holds the
    // wrapped height; read synchronously here it would still be zero.
    scrollView.post(new Runnable() {

      @Override
      public void run() {
        // Caps the height at 300dp once the wrapped height is known.
        int maxHeight = (int) dpToPx(scrollView.getContext(), 300f);  // = 300dp
        int height = scrollView.getHeight(); // Height after 'wrap'.
        // This only shrinks, never grows: at density 2.0 a wrapped height of 800px becomes 600px,
        // while 500px is left as is. The cast requires the ScrollView's parent to be a
        // LinearLayout.
        if (height > maxHeight) {
          LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
          // Sets the height in pixels.
          params.height = maxHeight;
          scrollView.setLayoutParams(params);
        }
      }
    });
  }

  // 높이가 300dp를 넘지 않도록 제한되는 scrollview
  private ScrollView scrollView;


  /**
   * A null buttonText keeps the label defined in the layout.
   */
  private void applyButtonText(){
    if(buttonText!=null)
      okButton.setText(buttonText);
  }

  private void bindOkListener(View.OnClickListener okListener) {
    if(okListener!=null)
      okButton.setOnClickListener(okListener);
  }

  private void setTitleText(String title) {
    titleView.setText(title);
  }

  private void bindViews(){
    titleView = (TextView) findViewById(R.id.tv_title);
    bodyView = (TextView) findViewById(R.id.tv_body);
    okButton = (Button) findViewById(R.id.btn_ok);
  }

  private void setBodyText(String text) {
    bodyView.setText(text);
  }
}
