package com.prinovik.v1x;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131099711;

    public static int def_btn = 2131099739;

    public static int def_color = 2131099740;

    public static int def_color2 = 2131099741;

    public static int def_tint = 2131099742;

    public static int ic_banner_background = 2131099791;

    public static int ic_launcher_background = 2131099792;

    public static int purple_200 = 2131100454;

    public static int purple_500 = 2131100455;

    public static int purple_700 = 2131100456;

    public static int teal_200 = 2131100469;

    public static int teal_700 = 2131100470;

    public static int white = 2131100473;

    private color() {}
  }

  public static final class drawable {
    public static int appearance = 2131230893;

    public static int bookmark = 2131230980;

    public static int bookmark_off = 2131230981;

    public static int bookmarks_section = 2131230982;

    public static int clear_log = 2131230991;

    public static int close = 2131230992;

    public static int delete = 2131231012;

    public static int devices = 2131231018;

    public static int done = 2131231019;

    public static int done_green = 2131231020;

    public static int down = 2131231021;

    public static int error = 2131231022;

    public static int eye_off = 2131231023;

    public static int eye_on = 2131231024;

    public static int film = 2131231025;

    public static int font = 2131231026;

    public static int font_size = 2131231027;

    public static int home = 2131231030;

    public static int ic_banner_foreground = 2131231032;

    public static int ic_launcher_background = 2131231036;

    public static int ic_launcher_foreground = 2131231037;

    public static int ic_stat_notification = 2131231046;

    public static int info = 2131231047;

    public static int iptv = 2131231048;

    public static int language = 2131231049;

    public static int left = 2131231050;

    public static int loading = 2131231051;

    public static int loading_20dp = 2131231052;

    public static int loading_fail = 2131231053;

    public static int loading_fail_20dp = 2131231054;

    public static int logo = 2131231055;

    public static int m3u_streamer = 2131231067;

    public static int match_schedule = 2131231068;

    public static int menu = 2131231079;

    public static int messenger = 2131231080;

    public static int minimize = 2131231081;

    public static int mode_simple = 2131231082;

    public static int move = 2131231083;

    public static int new_section = 2131231122;

    public static int placeholder = 2131231135;

    public static int player = 2131231136;

    public static int player_mxplayer = 2131231137;

    public static int player_usp = 2131231138;

    public static int player_vlc = 2131231139;

    public static int player_webvideocastplayer = 2131231140;

    public static int player_wuffyplayer = 2131231141;

    public static int player_xmtvplayer = 2131231142;

    public static int preferences = 2131231143;

    public static int premium = 2131231144;

    public static int profil = 2131231145;

    public static int qs = 2131231146;

    public static int question = 2131231147;

    public static int refresh = 2131231148;

    public static int remove_ads = 2131231149;

    public static int resize = 2131231150;

    public static int right = 2131231151;

    public static int search = 2131231152;

    public static int section = 2131231153;

    public static int shortcut = 2131231154;

    public static int splash_logo = 2131231155;

    public static int startup_poster = 2131231156;

    public static int sync = 2131231157;

    public static int tags = 2131231158;

    public static int theme = 2131231160;

    public static int theme_1_dark_background = 2131231161;

    public static int tv = 2131231164;

    public static int up = 2131231165;

    public static int video = 2131231166;

    public static int warn = 2131231167;

    public static int watch = 2131231168;

    public static int watch_later = 2131231169;

    public static int zoom = 2131231170;

    private drawable() {}
  }

  public static final class id {
    public static int card_log_container = 2131361972;

    public static int content = 2131361996;

    public static int cycler_log_container = 2131362008;

    public static int img_image_center = 2131362107;

    public static int img_image_left_1 = 2131362108;

    public static int img_image_left_2 = 2131362109;

    public static int img_image_right_1 = 2131362110;

    public static int img_image_right_2 = 2131362111;

    public static int img_log_clear = 2131362112;

    public static int img_log_close = 2131362113;

    public static int img_log_maximize = 2131362114;

    public static int img_log_minimize = 2131362115;

    public static int img_log_resize = 2131362116;

    public static int img_web_close = 2131362117;

    public static int img_web_goback = 2131362118;

    public static int img_web_resize = 2131362119;

    public static int level = 2131362138;

    public static int ll_centred = 2131362146;

    public static int ll_root = 2131362147;

    public static int lnc_log_bar = 2131362148;

    public static int lnc_web_bar = 2131362149;

    public static int log_rl_root = 2131362150;

    public static int msg = 2131362190;

    public static int rl_app_root = 2131362291;

    public static int rl_place_ui_container_view_layout_4 = 2131362292;

    public static int rl_web_container = 2131362293;

    public static int time = 2131362394;

    public static int title = 2131362395;

    public static int tv_text_bottom = 2131362410;

    public static int tv_text_top = 2131362411;

    public static int v_checkbox = 2131362417;

    public static int v_cycler = 2131362418;

    public static int v_input = 2131362419;

    public static int v_progress = 2131362420;

    public static int v_progress_line = 2131362421;

    public static int v_radio = 2131362422;

    public static int v_switch = 2131362423;

    public static int web_rl_root = 2131362434;

    public static int webview_web = 2131362435;

    private id() {}
  }

  public static final class layout {
    public static int activity_win = 2131558428;

    public static int item_ads_adcolony_banner = 2131558461;

    public static int item_ads_adcolony_mrec = 2131558462;

    public static int item_ads_applovin_banner = 2131558463;

    public static int item_ads_applovin_mrec = 2131558464;

    public static int item_control_check = 2131558465;

    public static int item_control_cycler = 2131558466;

    public static int item_control_input = 2131558467;

    public static int item_control_progress = 2131558468;

    public static int item_control_radio = 2131558469;

    public static int item_control_switch = 2131558470;

    public static int item_default = 2131558471;

    public static int item_empty = 2131558472;

    public static int item_header_footer = 2131558473;

    public static int item_poster = 2131558474;

    public static int item_spliter = 2131558475;

    public static int item_spliter_title = 2131558476;

    public static int item_web = 2131558477;

    public static int log_item_layout = 2131558478;

    public static int log_panel = 2131558479;

    public static int notif_large = 2131558550;

    public static int notif_small = 2131558551;

    public static int web_panel = 2131558562;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_banner = 2131755008;

    public static int ic_launcher = 2131755009;

    public static int ic_launcher_round = 2131755010;

    public static int ic_stat_notification = 2131755011;

    public static int splash_logo = 2131755012;

    public static int theme_1_dark_background = 2131755013;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131951698;

    public static int title_v1x_plugin_fastlive = 2131951863;

    private string() {}
  }

  public static final class style {
    public static int ScrollbarRecyclerView = 2132017527;

    public static int Theme_prinovik_v1x = 2132017813;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132148224;

    public static int data_extraction_rules = 2132148225;

    public static int file_provider_paths = 2132148226;

    public static int network_security_config = 2132148228;

    private xml() {}
  }
}
