package com.zenmetro.android.sdk.oauth;

public final class R {
  public static final class anim {
    public static final int fade_in=2131034122;
  }
  public static final class attr {
    public static final int layoutManager=2130772153;
    public static final int reverseLayout=2130772155;
    public static final int spanCount=2130772154;
    public static final int stackFromEnd=2130772156;
  }
  public static final class color {
    public static final int colorAccent=2131492883;
    public static final int colorPrimary=2131492884;
    public static final int colorPrimaryDark=2131492885;
    public static final int color_accent=2131492886;
    public static final int color_black=2131492887;
    public static final int color_dark_accent=2131492888;
    public static final int color_green=2131492889;
    public static final int color_popup=2131492890;
    public static final int color_primaryDark=2131492891;
    public static final int color_red_caution=2131492892;
    public static final int color_white=2131492893;
  }
  public static final class dimen {
    public static final int item_touch_helper_max_drag_scroll_per_frame=2131296343;
    public static final int item_touch_helper_swipe_escape_max_velocity=2131296344;
    public static final int item_touch_helper_swipe_escape_velocity=2131296345;
  }
  public static final class drawable {
    public static final int btn_com_green=2130837589;
    public static final int btn_com_text_color_c=2130837590;
    public static final int btn_green=2130837591;
    public static final int icon_close=2130837634;
    public static final int icon_close_old=2130837635;
    public static final int icon_facebook=2130837636;
    public static final int icon_zenmetro=2130837637;
    public static final int icon_google=2130837638;
    public static final int icon_header_close=2130837639;
    public static final int icon_remove_account=2130837640;
    public static final int img_x=2130837641;
    public static final int logo_fp=2130837642;
    public static final int logo_fs=2130837643;
  }
  public static final class id {
    public static final int btn_cancel=2131558533;
    public static final int btn_close=2131558500;
    public static final int btn_delete_account=2131558537;
    public static final int btn_login=2131558502;
    public static final int btn_ok=2131558530;
    public static final int item_touch_helper_previous_elevation=2131558405;
    public static final int ivProvider=2131558535;
    public static final int iv_close=2131558496;
    public static final int ll_dialog_title=2131558531;
    public static final int none=2131558415;
    public static final int rl_account_area=2131558534;
    public static final int rl_account_list_area=2131558498;
    public static final int rl_login_webview_area=2131558504;
    public static final int root=2131558495;
    public static final int rv_listview=2131558503;
    public static final int scrollView=2131558460;
    public static final int tvLoginInfo=2131558501;
    public static final int tvLoginTitle=2131558499;
    public static final int tv_account_name=2131558536;
    public static final int tv_body=2131558529;
    public static final int tv_dialog_title=2131558532;
    public static final int tv_title=2131558528;
    public static final int webview=2131558497;
  }
  public static final class layout {
    public static final int activity_zenmetro_oauth_transfer=2130968603;
    public static final int activity_login=2130968604;
    public static final int activity_webview=2130968606;
    public static final int pop_onebutton=2130968622;
    public static final int pop_sdk_common_dialog=2130968623;
    public static final int pop_twobutton=2130968624;
    /**  account list item view
     */
    public static final int row_account_list_item=2130968625;
  }
  public static final class mipmap {
    public static final int ic_launcher=2130903040;
    public static final int ic_launcher_round=2130903041;
  }
  public static final class raw {
    public static final int zenmetro_com=2131165184;
  }
  public static final class string {
    public static final int account_service_name=2131230814;
    public static final int btn_txt_cancel=2131230772;
    public static final int btn_txt_confirm=2131230773;
    public static final int code_require_permission=2131230774;
    public static final int code_select_intent=2131230775;
    public static final int code_server_disable=2131230776;
    public static final int domain_facebook=2131230777;
    public static final int domain_zenmetro=2131230778;
    public static final int domain_google=2131230779;
    public static final int pop_txt_account_delete=2131230780;
    public static final int text_auth_token_type=2131230781;
    public static final int text_image_choose=2131230782;
    public static final int text_key_access_token=2131230783;
    public static final int text_key_email=2131230784;
    public static final int text_key_expires_at_millis=2131230785;
    public static final int text_key_nickname=2131230786;
    public static final int text_key_provider_type=2131230787;
    public static final int text_key_result=2131230788;
    public static final int text_key_transfer_token=2131230789;
    public static final int text_key_user_id=2131230790;
    public static final int text_login_button=2131230791;
    public static final int text_login_info=2131230792;
    public static final int text_login_title=2131230793;
    public static final int text_no=2131230794;
    public static final int text_server_disable=2131230795;
    public static final int text_ssl_warn=2131230796;
    public static final int text_warn_storage_permission=2131230797;
    public static final int text_yes=2131230798;
  }
  public static final class style {
    public static final int AppTheme=2131361956;
    public static final int Theme_AppTheme_NoActionBar=2131362066;
  }
  public static final class styleable {
    public static final int[] RecyclerView={
      16842948, 16842993, 2130772153, 2130772154,
      2130772155, 2130772156
    };
    public static final int RecyclerView_android_descendantFocusability=1;
    public static final int RecyclerView_android_orientation=0;
    public static final int RecyclerView_layoutManager=2;
    public static final int RecyclerView_reverseLayout=4;
    public static final int RecyclerView_spanCount=3;
    public static final int RecyclerView_stackFromEnd=5;
  };
  public static final class xml {
    public static final int authenticator=2131099648;
  }
}
