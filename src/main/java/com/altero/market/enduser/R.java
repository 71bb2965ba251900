package com.altero.market.enduser;

public final class R {

  /**
   * Attributes that can be used with a CoverFlow.
   * <p>Includes the following attributes:</p>
   * <table>
   * <colgroup align="left" />
   * <colgroup align="left" />
   * <tr><th>Attribute</th><th>Description</th></tr>
   * <tr><td><code>{@link #CoverFlow_imageHeight com.altero.market.enduser:imageHeight}</code></td><td></td></tr>
   * <tr><td><code>{@link #CoverFlow_imageReflectionRatio com.altero.market.enduser:imageReflectionRatio}</code></td><td></td></tr>
   * <tr><td><code>{@link #CoverFlow_imageWidth com.altero.market.enduser:imageWidth}</code></td><td></td></tr>
   * <tr><td><code>{@link #CoverFlow_reflectionGap com.altero.market.enduser:reflectionGap}</code></td><td></td></tr>
   * <tr><td><code>{@link #CoverFlow_withReflection com.altero.market.enduser:withReflection}</code></td><td></td></tr>
   * </table>
   * @see #CoverFlow_imageHeight
   * @see #CoverFlow_imageReflectionRatio
   * @see #CoverFlow_imageWidth
   * @see #CoverFlow_reflectionGap
   * @see #CoverFlow_withReflection
   */
  public static final class styleable {
    public static final int CoverFlow_imageHeight = 1;
    public static final int CoverFlow_imageReflectionRatio = 4;
    public static final int CoverFlow_imageWidth = 0;
    public static final int CoverFlow_reflectionGap = 3;
    public static final int CoverFlow_withReflection = 2;
    /**
     * Attributes that can be used with a CoverFlow.
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #CoverFlow_imageHeight com.altero.market.enduser:imageHeight}</code></td><td></td></tr>
     * <tr><td><code>{@link #CoverFlow_imageReflectionRatio com.altero.market.enduser:imageReflectionRatio}</code></td><td></td></tr>
     * <tr><td><code>{@link #CoverFlow_imageWidth com.altero.market.enduser:imageWidth}</code></td><td></td></tr>
     * <tr><td><code>{@link #CoverFlow_reflectionGap com.altero.market.enduser:reflectionGap}</code></td><td></td></tr>
     * <tr><td><code>{@link #CoverFlow_withReflection com.altero.market.enduser:withReflection}</code></td><td></td></tr>
     * </table>
     * @see #CoverFlow_imageHeight
     * @see #CoverFlow_imageReflectionRatio
     * @see #CoverFlow_imageWidth
     * @see #CoverFlow_reflectionGap
     * @see #CoverFlow_withReflection
     */
    public static final int[] CoverFlow = {
        0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
        0x7f010004
    };
  }

  /**
   * XML files 
   *
   */
  public static final class xml {
    public static final int internal_preference = 2130968576;
    public static final int searchable = 2130968577;
  }

  /**
   * Style resource identifiers.
   *
   */
  public static final class style {
    public static final int MarketRatingBarSmall = 2131230720;
    public static final int NotileBarWindow = 2131230721;
  }

  /**
   * String resource identifiers.
   */
  public static final class string {
    public static final int app_name = 2131165184;
    public static final int app_version = 2131165185;
    public static final int main_title = 2131165186;
    public static final int permdesc_read_accounts = 2131165192;
    public static final int permdesc_read_contents = 2131165188;
    public static final int permdesc_write_accounts = 2131165194;
    public static final int permdesc_write_contents = 2131165190;
    public static final int permlab_read_accounts = 2131165191;
    public static final int permlab_read_contents = 2131165187;
    public static final int permlab_write_accounts = 2131165193;
    public static final int permlab_write_contents = 2131165189;
    public static final int free = 2131165281;
    public static final int installed = 2131165279;
    public static final int updatable = 2131165280;
    public static final int uninstall_doing = 2131165244;
    public static final int uninstall_done = 2131165243;
    public static final int label_error = 2131165230;
    public static final int uninstall_failed = 2131165245;
    public static final int statue_download_failed = 2131165246;
    public static final int subject_downloading = 2131165241;
    public static final int subject_user = 2131165242;
    public static final int appstatue_download_failed = 2131165236;
    public static final int appstatus_downloaded = 2131165235;
    public static final int appstatus_downloading = 2131165234;
    public static final int appstatus_wait_download = 2131165233;
    public static final int appstatus_wait_install = 2131165237;
    public static final int appstatus_install_failed = 2131165239;
    public static final int appstatus_installed = 2131165238;
    public static final int appstatus_uninstalled = 2131165240;
    public static final int status_wait_install = 2131165249;
    public static final int status_install_failed = 2131165247;
    public static final int status_install_completed = 2131165248;
    public static final int msg_confirm_uninstall = 2131165253;
    public static final int msg_confirm_update = 2131165252;
    public static final int msg_waiting = 2131165250;
    public static final int msg_requesting = 2131165251;
    public static final int msg_logout_success = 2131165254;
    public static final int error_msg_invalid_login = 2131165257;
    public static final int error_msg_repeatpassword_notsame = 2131165256;
    public static final int error_msg_black_field = 2131165255;
    public static final int hint_login = 2131165197;
    public static final int hint_nickname = 2131165198;
    public static final int hint_password = 2131165199;
    public static final int hint_password_repeat = 2131165200;
    public static final int hint_search = 2131165195;
    public static final int hint_user = 2131165196;
    public static final int label_login_account = 2131165220;
    public static final int label_dont_have_account = 2131165217;
    public static final int label_have_account = 2131165218;
    public static final int label_create_account = 2131165219;
    public static final int error_msg_invalid_email = 2131165258;
    public static final int error_msg_short_passwd = 2131165259;
    public static final int error_msg_invalid_nickname = 2131165260;
    public static final int error_msg_commit = 2131165261;
    public static final int error_msg_network = 2131165262;
    public static final int error_msg_server = 2131165263;
    public static final int error_msg_network_handle = 2131165264;
    public static final int title_confirm_update = 2131165265;
    public static final int title_confirm_uninstall = 2131165266;
    public static final int title_attention = 2131165267;
    public static final int title_error = 2131165268;
    public static final int title_about = 2131165269;
    public static final int title_help = 2131165270;
    public static final int title_feedback = 2131165271;
    public static final int title_welcome = 2131165272;
    public static final int title_app_permission = 2131165273;
    public static final int title_app_no_permission = 2131165274;
    public static final int label_nickname_sample = 2131165225;
    public static final int label_login = 2131165221;
    public static final int label_login_agreement = 2131165222;
    public static final int label_register = 2131165223;
    public static final int label_register_agreement = 2131165224;
    public static final int label_signing = 2131165226;
    public static final int label_communicting = 2131165227;
    public static final int label_my_rating = 2131165202;
    public static final int label_rating_it = 2131165201;
    public static final int label_my_comment = 2131165204;
    public static final int label_post_comment = 2131165203;
    public static final int label_rating_0 = 2131165206;
    public static final int label_rating_1 = 2131165207;
    public static final int label_rating_2 = 2131165208;
    public static final int label_rating_3 = 2131165209;
    public static final int label_rating_4 = 2131165210;
    public static final int label_rating_5 = 2131165211;
    public static final int label_rating_6 = 2131165212;
    public static final int label_rating_7 = 2131165213;
    public static final int label_rating_8 = 2131165214;
    public static final int label_rating_9 = 2131165215;
    public static final int label_rating_10 = 2131165216;
    public static final int label_rating_unknow = 2131165205;
    public static final int loading = 2131165275;
    public static final int no_connection = 2131165276;
    public static final int no_data = 2131165277;
    public static final int unknow_permission_group = 2131165278;
    public static final int label_no_network = 2131165228;
    public static final int label_need_network = 2131165229;
    public static final int label_server_error = 2131165232;
    public static final int label_connect_failed = 2131165231;
    public static final int try_alert = 2131165312;
    public static final int unit_byte = 2131165306;
    public static final int unit_gb = 2131165309;
    public static final int unit_kb = 2131165307;
    public static final int unit_mb = 2131165308;
    public static final int version_size = 2131165310;
    public static final int btn_app = 2131165315;
    public static final int btn_back = 2131165284;
    public static final int btn_buy = 2131165290;
    public static final int btn_canceldownload = 2131165295;
    public static final int btn_cancelinstall = 2131165296;
    public static final int btn_complete = 2131165285;
    public static final int btn_create = 2131165282;
    public static final int btn_daren = 2131165316;
    public static final int btn_game = 2131165314;
    public static final int btn_install = 2131165291;
    public static final int btn_launch = 2131165287;
    public static final int btn_login = 2131165288;
    public static final int btn_networksetting = 2131165313;
    public static final int btn_next = 2131165283;
    public static final int btn_qq = 2131165322;
    public static final int btn_refund = 2131165292;
    public static final int btn_retry = 2131165286;
    public static final int btn_sina = 2131165321;
    public static final int btn_try = 2131165311;
    public static final int btn_uninstall = 2131165293;
    public static final int btn_uninstallandrefund = 2131165294;
    public static final int btn_update = 2131165289;
    public static final int label_appsearch = 2131165317;
    public static final int label_download = 2131165319;
    public static final int label_feature = 2131165318;
    public static final int label_publish = 2131165320;
    public static final int weibo_text = 2131165323;
    public static final int label_wb_subject = 2131165324;
    public static final int label_wb_title = 2131165325;
    public static final int label_wb_desc = 2131165326;
    public static final int menu_search = 2131165297;
    public static final int menu_my = 2131165298;
    public static final int menu_system_update = 2131165299;
    public static final int menu_login = 2131165300;
    public static final int menu_logout = 2131165301;
    public static final int menu_home = 2131165302;
    public static final int menu_feedback = 2131165303;
    public static final int menu_help = 2131165304;
    public static final int menu_about = 2131165305;
  }

  /**
   * Menu resource identifiers.
   * 
   *
   */
  public static final class menu {
    public static final int main_menu = 2131296256;
  }

  /**
   * Layout resource identifiers.
   * 
   *
   */
  public static final class layout {
    public static final int action_item = 2130903040;
    public static final int activity_app_permission = 2130903041;
    public static final int activity_appinfo = 2130903042;
    public static final int activity_list = 2130903043;
    public static final int activity_login = 2130903044;
    public static final int activity_main = 2130903045;
    public static final int activity_oauth = 2130903046;
    public static final int activity_register = 2130903047;
    public static final int activity_signing = 2130903048;
    public static final int activity_tab = 2130903049;
    public static final int activity_uninstall = 2130903050;
    public static final int appdetail_item = 2130903051;
    public static final int application_item = 2130903052;
    public static final int button_bar_appinfo = 2130903053;
    public static final int button_bar_login = 2130903054;
    public static final int catagory_item = 2130903055;
    public static final int comment_item = 2130903056;
    public static final int confirm_button_bar = 2130903057;
    public static final int download_progress = 2130903058;
    public static final int full_screen_loading_indicator = 2130903059;
    public static final int load_list = 2130903060;
    public static final int more_item = 2130903061;
    public static final int processed_item = 2130903062;
    public static final int splash = 2130903063;
    public static final int status_bar_latest_event_content = 2130903064;
    public static final int status_bar_ongoing_event_progress_bar = 2130903065;
    public static final int strip = 2130903066;
    public static final int subject_item = 2130903067;
    public static final int tab_indicator = 2130903068;
    public static final int title = 2130903069;
    public static final int title_2line = 2130903070;
    public static final int title_appinfo = 2130903071;
    public static final int title_banners = 2130903072;
    public static final int title_login = 2130903073;
    public static final int title_main = 2130903074;
    public static final int title_normal_banners = 2130903075;
  }

  /**
   * ID resources identifiers.
   */
  public static final class id {
    public static final int action_item = 2131361792;
    public static final int android_logo = 2131361889;
    public static final int appIcon = 2131361875;
    public static final int app_title_left = 2131361888;
    public static final int application_item = 2131361829;
    public static final int author = 2131361833;
    public static final int backbutton = 2131361848;
    public static final int btn_search = 2131361886;
    public static final int btnindcator = 2131361883;
    public static final int button1 = 2131361879;
    public static final int button2 = 2131361880;
    public static final int button3 = 2131361881;
    public static final int button4 = 2131361878;
    public static final int buttons_spacer_left = 2131361837;
    public static final int buttons_spacer_right = 2131361847;
    public static final int buybutton = 2131361840;
    public static final int cancelbutton = 2131361849;
    public static final int canceldownloadbutton = 2131361846;
    public static final int cancelinstallbutton = 2131361842;
    public static final int category_item = 2131361852;
    public static final int category_name = 2131361855;
    public static final int comment_body = 2131361860;
    public static final int comment_item = 2131361857;
    public static final int completebutton = 2131361851;
    public static final int count = 2131361854;
    public static final int createbutton = 2131361807;
    public static final int current_action = 2131361865;
    public static final int description = 2131361877;
    public static final int download_progress_bar_view = 2131361835;
    public static final int download_progress_stub = 2131361834;
    public static final int downloading_status = 2131361863;
    public static final int error_footer = 2131361870;
    public static final int error_msg = 2131361871;
    public static final int error_panel = 2131361817;
    public static final int expander = 2131361853;
    public static final int full_screen_loading_indicator = 2131361864;
    public static final int home = 2131361798;
    public static final int icon = 2131361873;
    public static final int indicator = 2131361884;
    public static final int info_button_bar = 2131361836;
    public static final int info_description = 2131361824;
    public static final int info_downloads_count_label = 2131361822;
    public static final int info_ratings_count_label = 2131361823;
    public static final int info_screenshot1 = 2131361827;
    public static final int info_screenshot2 = 2131361828;
    public static final int info_screenshot_layout = 2131361826;
    public static final int info_version_size = 2131361825;
    public static final int installbutton = 2131361841;
    public static final int label_error_msg = 2131361818;
    public static final int launchbutton = 2131361838;
    public static final int list_area = 2131361866;
    public static final int loading_more = 2131361868;
    public static final int loading_msg = 2131361869;
    public static final int main_view = 2131361799;
    public static final int menu_about = 2131361898;
    public static final int menu_feedback = 2131361895;
    public static final int menu_help = 2131361897;
    public static final int menu_home = 2131361891;
    public static final int menu_login = 2131361893;
    public static final int menu_logout = 2131361894;
    public static final int menu_my = 2131361892;
    public static final int menu_search = 2131361890;
    public static final int menu_system_update = 2131361896;
    public static final int more_item = 2131361867;
    public static final int nav_area = 2131361802;
    public static final int nextbutton = 2131361806;
    public static final int nickname = 2131361812;
    public static final int nonetwork_panel = 2131361815;
    public static final int okbutton = 2131361861;
    public static final int password = 2131361805;
    public static final int password_repeat = 2131361813;
    public static final int permission_desc = 2131361796;
    public static final int permission_list = 2131361797;
    public static final int permissions_section = 2131361795;
    public static final int price_or_state = 2131361831;
    public static final int processed_item = 2131361872;
    public static final int progress_area = 2131361819;
    public static final int progress_bar = 2131361862;
    public static final int progress_bar_indeterminate = 2131361821;
    public static final int progress_text = 2131361876;
    public static final int qqbutton = 2131361810;
    public static final int rating = 2131361832;
    public static final int refundbutton = 2131361843;
    public static final int retrybutton = 2131361850;
    public static final int settingbutton = 2131361816;
    public static final int signing_panel = 2131361814;
    public static final int sinabutton = 2131361809;
    public static final int spam_icon = 2131361859;
    public static final int status_text = 2131361820;
    public static final int subcategory_name = 2131361856;
    public static final int subject_item = 2131361882;
    public static final int text = 2131361874;
    public static final int thumbnail = 2131361830;
    public static final int thumbnail_spacer = 2131361887;
    public static final int time = 2131361858;
    public static final int title = 2131361803;
    public static final int title1 = 2131361793;
    public static final int title2 = 2131361800;
    public static final int title3 = 2131361801;
    public static final int title_appinfo = 2131361794;
    public static final int title_area = 2131361885;
    public static final int trybutton = 2131361808;
    public static final int uninstallandrefundbutton = 2131361845;
    public static final int uninstallbutton = 2131361844;
    public static final int updatebutton = 2131361839;
    public static final int user = 2131361804;
    public static final int web = 2131361811;
  }

  /**
   * Drawable resource identifiers.
   * 
   *
   */
  public static final class drawable {
    public static final int all = 2130837504;
    public static final int all_checked = 2130837505;
    public static final int all_text = 2130837506;
    public static final int all_text_checked = 2130837507;
    public static final int app_info_bg = 2130837508;
    public static final int banner_icon_bg = 2130837509;
    public static final int bg = 2130837510;
    public static final int bottombar_portrait_565 = 2130837511;
    public static final int btn_all = 2130837512;
    public static final int btn_all_text = 2130837513;
    public static final int btn_daren = 2130837514;
    public static final int btn_daren_text = 2130837515;
    public static final int btn_framed_image = 2130837516;
    public static final int btn_game = 2130837517;
    public static final int btn_game_text = 2130837518;
    public static final int btn_soft = 2130837519;
    public static final int btn_soft_text = 2130837520;
    public static final int btn_square = 2130837521;
    public static final int btn_square_normal = 2130837522;
    public static final int btn_square_pressed = 2130837523;
    public static final int btn_square_search_big = 2130837524;
    public static final int btn_square_search_small = 2130837525;
    public static final int btn_square_selected = 2130837526;
    public static final int btn_strip = 2130837527;
    public static final int btn_strip_divider = 2130837528;
    public static final int btn_strip_down = 2130837529;
    public static final int btn_strip_mark = 2130837530;
    public static final int btn_strip_mark_off = 2130837531;
    public static final int btn_strip_mark_on = 2130837532;
    public static final int btn_strip_normal = 2130837533;
    public static final int btn_strip_pressed = 2130837534;
    public static final int btn_strip_publish = 2130837535;
    public static final int btn_strip_selected = 2130837536;
    public static final int btn_strip_sys = 2130837537;
    public static final int button_dark = 2130837538;
    public static final int button_dark_focus = 2130837539;
    public static final int button_dark_normal = 2130837540;
    public static final int button_dark_press = 2130837541;
    public static final int daren = 2130837542;
    public static final int daren_checked = 2130837543;
    public static final int daren_text = 2130837544;
    public static final int daren_text_checked = 2130837545;
    public static final int down = 2130837546;
    public static final int down_selected = 2130837547;
    public static final int expander_ic_minimized = 2130837548;
    public static final int game = 2130837549;
    public static final int game_checked = 2130837550;
    public static final int game_text = 2130837551;
    public static final int game_text_checked = 2130837552;
    public static final int header = 2130837553;
    public static final int ic_btn_back = 2130837554;
    public static final int ic_btn_next = 2130837555;
    public static final int ic_def_app = 2130837556;
    public static final int ic_def_category = 2130837557;
    public static final int ic_dialog_rate = 2130837558;
    public static final int ic_feedback_spam_off = 2130837559;
    public static final int ic_key_permission = 2130837560;
    public static final int ic_list_bg = 2130837561;
    public static final int ic_list_bg_over = 2130837562;
    public static final int ic_list_divider = 2130837563;
    public static final int ic_list_selector = 2130837564;
    public static final int ic_market_star_empty = 2130837565;
    public static final int ic_market_star_fill = 2130837566;
    public static final int ic_market_star_half = 2130837567;
    public static final int ic_menu_feedback = 2130837568;
    public static final int ic_menu_home = 2130837569;
    public static final int ic_menu_login = 2130837570;
    public static final int ic_menu_logout = 2130837571;
    public static final int ic_menu_my_downloads = 2130837572;
    public static final int ic_menu_security_setting = 2130837573;
    public static final int ic_menu_system_update = 2130837574;
    public static final int ic_network_error = 2130837575;
    public static final int ic_search_square_button = 2130837576;
    public static final int icon = 2130837577;
    public static final int market_android_logo = 2130837578;
    public static final int qqweibo = 2130837579;
    public static final int screenshot_frame_highlight = 2130837580;
    public static final int screenshot_frame_normal = 2130837581;
    public static final int screenshot_frame_pressed = 2130837582;
    public static final int search_big = 2130837583;
    public static final int search_big_over = 2130837584;
    public static final int search_small = 2130837585;
    public static final int search_small_over = 2130837586;
    public static final int small_ratingbar = 2130837587;
    public static final int soft = 2130837588;
    public static final int soft_checked = 2130837589;
    public static final int soft_text = 2130837590;
    public static final int soft_text_checked = 2130837591;
    public static final int soft_ui_bg = 2130837592;
    public static final int splash = 2130837593;
    public static final int stat_download = 2130837594;
    public static final int stat_sys_download_anim0 = 2130837595;
    public static final int stat_sys_download_anim1 = 2130837596;
    public static final int stat_sys_download_anim2 = 2130837597;
    public static final int stat_sys_download_anim3 = 2130837598;
    public static final int stat_sys_download_anim4 = 2130837599;
    public static final int stat_sys_download_anim5 = 2130837600;
    public static final int stat_sys_install_complete = 2130837601;
    public static final int title_banner_bg = 2130837602;
    public static final int title_bar = 2130837603;
    public static final int title_main_bg = 2130837604;
    public static final int title_strip_bg = 2130837605;
    public static final int title_strip_normal_bg = 2130837606;
    public static final int titlebar_new_bg = 2130837607;
    public static final int tj = 2130837608;
    public static final int tj_selected = 2130837609;
    public static final int transparent = 2130837610;
    public static final int update = 2130837611;
    public static final int update_selected = 2130837612;
    public static final int weibo = 2130837613;
  }

  /**
   * Dimension resources identifiers.
   * 
   *
   */
  public static final class dimen {
    public static final int search_button_touch_padding = 2131099648;
    public static final int spam_icon_touch_padding = 2131099649;
    public static final int title_width = 2131099650;
    public static final int max_title_text_size = 2131099651;
    public static final int max_slim_title_text_size = 2131099652;
    public static final int title_margin_top = 2131099653;
    public static final int max_title_with_subcategory_text_size = 2131099654;
    public static final int subcategory_width = 2131099655;
    public static final int max_subcategory_text_size = 2131099656;
    public static final int asset_info_image_width = 2131099657;
    public static final int asset_info_image_height = 2131099658;
    public static final int asset_info_horizontal_padding = 2131099659;
    public static final int asset_fat_thumbnail_bottom_padding = 2131099660;
    public static final int fat_button_height = 2131099661;
    public static final int fat_button_text_size = 2131099662;
    public static final int fat_button_top_padding = 2131099663;
    public static final int fat_button_bottom_padding = 2131099664;
    public static final int fat_label_text_size = 2131099665;
    public static final int smart_button_minimum_text_size = 2131099666;
  }

  /**
   * Color resources identifiers.
   * 
   *
   */
  public static final class color {
    public static final int shadow_title = 2131034112;
    public static final int primary_title = 2131034113;
    public static final int secondary_title = 2131034114;
    public static final int foreground_update = 2131034115;
    public static final int foreground_update_title = 2131034117;
    public static final int foreground_normal = 2131034116;
    public static final int foreground_normal_title = 2131034118;
    public static final int permission = 2131034119;
    public static final int background_blue = 2131034120;
  }

  /**
   * Attribute resource identifiers.
   */
  public static final class attr {
    public static final int imageHeight = 2130771969;
    public static final int imageReflectionRatio = 2130771972;
    public static final int imageWidth = 2130771968;
    public static final int reflectionGap = 2130771971;
    public static final int withReflection = 2130771970;
  }
}
