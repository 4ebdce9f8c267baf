package at.orf.android;

public final class R {

private R() {
}

public static final class attr {

private attr() {
}

public static int isb_clear_default_padding = 2130969294;

public static int isb_indicator_color = 2130969295;

public static int isb_indicator_content_layout = 2130969296;

public static int isb_indicator_text_color = 2130969297;

public static int isb_indicator_text_size = 2130969298;

public static int isb_indicator_top_content_layout = 2130969299;

public static int isb_max = 2130969300;

public static int isb_min = 2130969301;

public static int isb_only_thumb_draggable = 2130969302;

public static int isb_progress = 2130969303;

public static int isb_progress_value_float = 2130969304;

public static int isb_r2l = 2130969305;

public static int isb_seek_smoothly = 2130969306;

public static int isb_show_indicator = 2130969307;

public static int isb_show_thumb_text = 2130969308;

public static int isb_show_tick_marks_type = 2130969309;

public static int isb_show_tick_texts = 2130969310;

public static int isb_thumb_adjust_auto = 2130969311;

public static int isb_thumb_color = 2130969312;

public static int isb_thumb_drawable = 2130969313;

public static int isb_thumb_size = 2130969314;

public static int isb_thumb_text_color = 2130969315;

public static int isb_tick_marks_color = 2130969316;

public static int isb_tick_marks_drawable = 2130969317;

public static int isb_tick_marks_ends_hide = 2130969318;

public static int isb_tick_marks_size = 2130969319;

public static int isb_tick_marks_swept_hide = 2130969320;

public static int isb_tick_texts_array = 2130969321;

public static int isb_tick_texts_color = 2130969322;

public static int isb_tick_texts_size = 2130969323;

public static int isb_tick_texts_typeface = 2130969324;

public static int isb_ticks_count = 2130969325;

public static int isb_track_background_color = 2130969326;

public static int isb_track_background_size = 2130969327;

public static int isb_track_progress_color = 2130969328;

public static int isb_track_progress_size = 2130969329;

public static int isb_track_rounded_corners = 2130969330;

public static int isb_track_second_background_color = 2130969331;

public static int isb_user_seekable = 2130969332;
}

public static final class color {

private color() {
}

public static int backgroundGrey = 2131099677;

public static int black = 2131099682;

public static int blue = 2131099683;

public static int colorAccent = 2131099698;

public static int colorLight2Primary = 2131099699;

public static int colorLightPrimary = 2131099700;

public static int colorPrimary = 2131099701;

public static int colorPrimaryDark = 2131099702;

public static int colorPrimaryLight = 2131099703;

public static int colorPrimaryText = 2131099704;

public static int colorPrimaryTextTransparent = 2131099705;

public static int colorSecondaryText = 2131099706;

public static int coverOverlay = 2131099718;

public static int green = 2131099809;

public static int grey = 2131099810;

public static int ic_launcher_background = 2131099813;

public static int itemComedy = 2131099814;

public static int itemContribution = 2131099815;

public static int itemDefault = 2131099816;

public static int itemMusic = 2131099817;

public static int itemNews = 2131099818;

public static int itemSport = 2131099819;

public static int itemTraffic = 2131099820;

public static int itemWeather = 2131099821;

public static int lightGrey = 2131099822;

public static int light_grey = 2131099823;

public static int onDemandBackgroundGrey = 2131100652;

public static int orange = 2131100653;

public static int red = 2131100663;

public static int very_light_grey = 2131100678;

public static int white = 2131100679;

public static int whiteTransparent = 2131100680;

public static int white_alpha_0 = 2131100681;

public static int white_alpha_50 = 2131100682;

public static int white_alpha_80 = 2131100683;

public static int windowBackground = 2131100684;
}

public static final class dimen {

private dimen() {
}

public static int action_bar_height = 2131165265;

public static int design_bottom_navigation_active_text_size = 2131165284;

public static int detail_border_width = 2131165329;

public static int font_size_16 = 2131165431;

public static int font_size_18 = 2131165432;

public static int font_size_20 = 2131165433;

public static int font_size_22 = 2131165434;

public static int font_size_24 = 2131165435;

public static int font_size_26 = 2131165436;

public static int font_size_28 = 2131165437;

public static int font_size_32 = 2131165438;

public static int font_size_33 = 2131165439;

public static int font_size_35 = 2131165440;

public static int font_size_38 = 2131165441;

public static int font_size_48 = 2131165442;

public static int font_size_52 = 2131165443;

public static int font_size_56 = 2131165444;

public static int font_size_76 = 2131165445;

public static int font_size_84 = 2131165446;

public static int min_height_edittext = 2131166109;

public static int on_demand_menu_width = 2131166322;
}

public static final class drawable {

private drawable() {
}

public static int alarm = 2131230841;

public static int arrow_back = 2131230842;

public static int bg = 2131230845;

public static int bg_settings_box = 2131230846;

public static int bg_transparent_grey_border = 2131230847;

public static int border = 2131230848;

public static int bottom_nav_color = 2131230849;

public static int btn_add = 2131230850;

public static int btn_delete = 2131230855;

public static int btn_microphone_blue = 2131230856;

public static int btn_microphone_red = 2131230857;

public static int btn_pause_blue = 2131230858;

public static int btn_play_blue = 2131230859;

public static int button_default = 2131230864;

public static int cam_border = 2131230865;

public static int checkbox_day_checked = 2131230866;

public static int checkbox_day_unchecked = 2131230867;

public static int default_art = 2131230887;

public static int favorites = 2131231002;

public static int gradient_radial = 2131231005;

public static int ic_action_ok = 2131231006;

public static int ic_album = 2131231007;

public static int ic_arrow_back = 2131231008;

public static int ic_arrow_back_red = 2131231010;

public static int ic_arrow_forward = 2131231012;

public static int ic_backward_10sec_28px = 2131231013;

public static int ic_backward_60sec_28px = 2131231014;

public static int ic_chevron_right_blue_24dp = 2131231021;

public static int ic_clear_white_24dp = 2131231023;

public static int ic_delete = 2131231025;

public static int ic_favorite_3x = 2131231028;

public static int ic_favorite_filled_3x = 2131231029;

public static int ic_featured = 2131231030;

public static int ic_forward = 2131231031;

public static int ic_forward_10sec_28px = 2131231032;

public static int ic_forward_60sec_28px = 2131231033;

public static int ic_info = 2131231034;

public static int ic_info_outline = 2131231035;

public static int ic_launcher_background = 2131231037;

public static int ic_launcher_foreground = 2131231038;

public static int ic_live = 2131231039;

public static int ic_logo = 2131231040;

public static int ic_more = 2131231044;

public static int ic_music_note_yellow_18dp = 2131231050;

public static int ic_notification = 2131231051;

public static int ic_playable = 2131231052;

public static int ic_privacy = 2131231053;

public static int ic_recommended = 2131231054;

public static int ic_rewind = 2131231055;

public static int ic_seven_days = 2131231057;

public static int ic_share_3x = 2131231058;

public static int ic_share_filled_3x = 2131231059;

public static int ic_share_small = 2131231060;

public static int ic_start = 2131231061;

public static int ic_stop = 2131231062;

public static int ic_stories = 2131231063;

public static int ic_studio = 2131231064;

public static int ic_tab_news = 2131231065;

public static int ic_tab_news_selected = 2131231066;

public static int ic_tab_ondemand = 2131231067;

public static int ic_tab_ondemand_selected = 2131231068;

public static int ic_tab_player = 2131231069;

public static int ic_tab_player_selected = 2131231070;

public static int ic_tab_settings = 2131231071;

public static int ic_tab_settings_selected = 2131231072;

public static int ic_tab_today = 2131231073;

public static int ic_tab_today_selected = 2131231074;

public static int ic_thumbs_down_3x = 2131231075;

public static int ic_thumbs_down_filled_3x = 2131231076;

public static int ic_thumbs_up_3x = 2131231077;

public static int ic_thumbs_up_filled_3x = 2131231078;

public static int isb_indicator_rounded_corners = 2131231079;

public static int isb_indicator_square_corners = 2131231080;

public static int layout_edit_video_border_error = 2131231081;

public static int layout_edit_video_border_success = 2131231082;

public static int logo = 2131231083;

public static int message = 2131231106;

public static int mini_player_border = 2131231107;

public static int moderator_border = 2131231108;

public static int oe3_white = 2131231160;

public static int picture_in_picture_alt_24px = 2131231161;

public static int player_item_divider = 2131231162;

public static int player_item_favorites_divider = 2131231163;

public static int podcasts = 2131231164;

public static int push = 2131231166;

public static int round_blue_button = 2131231167;

public static int round_green_button = 2131231168;

public static int search = 2131231169;

public static int seekbar_thumb = 2131231170;

public static int seven_days_day_background = 2131231171;

public static int sleeptimer = 2131231172;

public static int star = 2131231173;

public static int tab_news = 2131231174;

public static int tab_on_demand = 2131231175;

public static int tab_player = 2131231176;

public static int tab_settings = 2131231177;

public static int tab_video_news = 2131231178;

public static int thick_border = 2131231180;

public static int traffic = 2131231183;

public static int trim_arrow_down = 2131231184;

public static int trim_arrow_up = 2131231185;
}

public static final class font {

private font() {
}

public static int orf_universal_tx_a_bd = 2131296256;

public static int orf_universal_tx_a_bdit = 2131296257;

public static int orf_universal_tx_a_cdbd = 2131296258;

public static int orf_universal_tx_a_cdbdit = 2131296259;

public static int orf_universal_tx_a_cdit = 2131296260;

public static int orf_universal_tx_a_cdmd = 2131296261;

public static int orf_universal_tx_a_cdmdit = 2131296262;

public static int orf_universal_tx_a_cdrg = 2131296263;

public static int orf_universal_tx_a_it = 2131296264;

public static int orf_universal_tx_a_md = 2131296265;

public static int orf_universal_tx_a_mdit = 2131296266;

public static int orf_universal_tx_a_rg = 2131296267;

public static int orf_universal_tx_a_smcdbd = 2131296268;

public static int orf_universal_tx_a_smcdbdit = 2131296269;

public static int orf_universal_tx_a_smcdit = 2131296270;

public static int orf_universal_tx_a_smcdmd = 2131296271;

public static int orf_universal_tx_a_smcdmdit = 2131296272;

public static int orf_universal_tx_a_smcdrg = 2131296273;

public static int orf_universalsc_tx_a_cdbd = 2131296274;

public static int orf_universalsc_tx_a_cdmd = 2131296275;

public static int orf_universalsc_tx_a_cdrg = 2131296276;
}

public static final class id {

private id() {
}

public static int about = 2131361806;

public static int about_dest = 2131361807;

public static int acceptAllCookiesButton = 2131361810;

public static int actionButton = 2131361845;

public static int action_back = 2131361849;

public static int action_copy_xml = 2131361859;

public static int action_favorites = 2131361861;

public static int action_live_dest_to_alarm_dest = 2131361863;

public static int action_live_dest_to_infoFragment = 2131361864;

public static int action_more_dest_to_about_dest = 2131361870;

public static int action_more_dest_to_alarmFragment = 2131361871;

public static int action_more_dest_to_favoritesFragment = 2131361872;

public static int action_more_dest_to_messageToOe3Fragment = 2131361873;

public static int action_more_dest_to_podcastsFragment = 2131361874;

public static int action_more_dest_to_pushTopicsFragment = 2131361875;

public static int action_more_dest_to_sleep_timer_dest = 2131361876;

public static int action_more_dest_to_trafficMapFragment = 2131361877;

public static int action_next = 2131361878;

public static int action_on_demand_dest_to_search_dest = 2131361879;

public static int action_open_spotify = 2131361880;

public static int action_podcasts_dest_to_podcasts_detail_dest = 2131361881;

public static int action_push_dest_self = 2131361882;

public static int action_push_dest_to_last_push_message_desc = 2131361883;

public static int action_settings_dest_to_push_dest = 2131361884;

public static int action_settings_dest_to_webview_dest = 2131361885;

public static int action_share = 2131361886;

public static int action_traffic_list = 2131361888;

public static int action_traffic_map_dest_to_trafficListFragment = 2131361889;

public static int action_trim_done = 2131361890;

public static int activateButton = 2131361892;

public static int activated = 2131361893;

public static int alarm_dest = 2131361901;

public static int alarm_info = 2131361902;

public static int alarm_switch = 2131361903;

public static int app_version = 2131361914;

public static int arrow = 2131361916;

public static int auto_play_switch = 2131361925;

public static int back = 2131361928;

public static int batteryButton = 2131361931;

public static int battery_detail_text = 2131361932;

public static int battery_info_text = 2131361933;

public static int battery_layout = 2131361934;

public static int bottom_nav_view = 2131361941;

public static int broadcast_cover_title = 2131361946;

public static int broadcast_moderator = 2131361947;

public static int broadcast_title = 2131361948;

public static int btnCall = 2131361949;

public static int btnGetImage = 2131361950;

public static int btnGetVideo = 2131361951;

public static int btnPause = 2131361952;

public static int btnPlay = 2131361953;

public static int btnRecord = 2131361954;

public static int btnRemove = 2131361955;

public static int btnSend = 2131361956;

public static int checkbox_background = 2131362012;

public static int checkbox_day_name = 2131362013;

public static int circular_bubble = 2131362017;

public static int clear = 2131362018;

public static int compress_video = 2131362026;

public static int container = 2131362029;

public static int content = 2131362035;

public static int control_layout = 2131362039;

public static int cookieSettings = 2131362040;

public static int copy_right = 2131362042;

public static int cover = 2131362045;

public static int custom = 2131362048;

public static int date = 2131362052;

public static int day_container = 2131362054;

public static int day_date = 2131362055;

public static int day_name = 2131362056;

public static int deactivated = 2131362057;

public static int delete_button = 2131362062;

public static int description = 2131362065;

public static int district = 2131362099;

public static int divider = 2131362100;

public static int done = 2131362102;

public static int duration = 2131362112;

public static int edited_layout = 2131362120;

public static int edited_size = 2131362121;

public static int edited_time = 2131362122;

public static int edited_title = 2131362123;

public static int edtEmail = 2131362124;

public static int edtFirstname = 2131362125;

public static int edtLastName = 2131362126;

public static int edtYourMessage = 2131362127;

public static int end_time = 2131362134;

public static int error_msg = 2131362138;

public static int fast_forward_button = 2131362193;

public static int fast_rewind_button = 2131362194;

public static int favorite = 2131362195;

public static int favorites_dest = 2131362196;

public static int forward_button = 2131362214;

public static int friday = 2131362216;

public static int gdpr = 2131362219;

public static int gdpr_radio_group = 2131362220;

public static int gdpr_social = 2131362221;

public static int highlight = 2131362241;

public static int icon = 2131362248;

public static int image = 2131362255;

public static int imprint = 2131362273;

public static int indicator_arrow = 2131362279;

public static int indicator_container = 2131362280;

public static int infoButton1 = 2131362282;

public static int infoButton2 = 2131362283;

public static int info_container = 2131362284;

public static int info_dest = 2131362285;

public static int info_text = 2131362286;

public static int interpret = 2131362287;

public static int isb_progress = 2131362291;

public static int items_frame = 2131362294;

public static int last_push_message_desc = 2131362298;

public static int linearLayout2 = 2131362313;

public static int listView = 2131362315;

public static int live_button = 2131362329;

public static int live_cam_frame = 2131362330;

public static int live_dest = 2131362331;

public static int llPictureScrollView = 2131362332;

public static int llTrimVideoScrollView = 2131362333;

public static int llVideoScrollView = 2131362334;

public static int loading = 2131362335;

public static int loadingPanel = 2131362336;

public static int map_view = 2131362340;

public static int marketing_cookies_switch = 2131362341;

public static int message = 2131362369;

public static int message_dest = 2131362370;

public static int min_15 = 2131362372;

public static int min_30 = 2131362373;

public static int min_45 = 2131362374;

public static int min_60 = 2131362375;

public static int mini_player_container = 2131362377;

public static int mini_player_root = 2131362378;

public static int mobile_navigation_xml = 2131362379;

public static int moderator_fragment = 2131362380;

public static int moderator_frame = 2131362381;

public static int moderator_image = 2131362382;

public static int monday = 2131362383;

public static int monospace = 2131362384;

public static int more_dest = 2131362391;

public static int mp_broadcast_title = 2131362393;

public static int mp_live_button = 2131362394;

public static int mp_title_live = 2131362395;

public static int my_nav_host_fragment = 2131362419;

public static int name = 2131362420;

public static int no_permission_layout = 2131362438;

public static int no_search_results = 2131362439;

public static int none = 2131362440;

public static int normal = 2131362441;

public static int on_demand_dest = 2131362449;

public static int only_once = 2131362451;

public static int original_layout = 2131362469;

public static int original_size = 2131362470;

public static int original_time = 2131362471;

public static int original_title = 2131362472;

public static int oval = 2131362475;

public static int parentView = 2131362482;

public static int play_button = 2131362490;

public static int play_pause_button = 2131362491;

public static int play_video_button = 2131362492;

public static int playing = 2131362493;

public static int podcasts_dest = 2131362494;

public static int podcasts_detail_dest = 2131362495;

public static int progressBar = 2131362503;

public static int progressBarHolder = 2131362504;

public static int progress_bar = 2131362505;

public static int push = 2131362510;

public static int push_dest = 2131362511;

public static int radio_group = 2131362513;

public static int readGdpr = 2131362515;

public static int rectangle = 2131362516;

public static int recycler_view = 2131362518;

public static int retry_button = 2131362521;

public static int rewind_button = 2131362523;

public static int root_layout = 2131362530;

public static int rounded_rectangle = 2131362532;

public static int sans = 2131362535;

public static int saturday = 2131362537;

public static int saveButton = 2131362538;

public static int search = 2131362558;

public static int search_dest = 2131362563;

public static int search_input = 2131362566;

public static int seek_bar = 2131362571;

public static int serif = 2131362578;

public static int settings_dest = 2131362579;

public static int share = 2131362580;

public static int sleep_timer_dest = 2131362590;

public static int socialMediaSettings = 2131362596;

public static int square = 2131362607;

public static int square_relative_layout = 2131362608;

public static int start_time = 2131362618;

public static int stories_dest = 2131362623;

public static int story_image = 2131362624;

public static int story_tag = 2131362625;

public static int street = 2131362626;

public static int studio_dest = 2131362637;

public static int subscribe = 2131362640;

public static int sunday = 2131362641;

public static int swipeRefreshLayout = 2131362644;

public static int swipe_refresh = 2131362645;

public static int tab_layout = 2131362653;

public static int text = 2131362670;

public static int thursday = 2131362790;

public static int time = 2131362791;

public static int title = 2131362792;

public static int toggle_pip = 2131362796;

public static int toolbar = 2131362799;

public static int toolbar_title = 2131362800;

public static int traffic_list_dest = 2131362805;

public static int traffic_map_dest = 2131362806;

public static int tuesday = 2131362818;

public static int txtAudio = 2131362819;

public static int txtAudioDescription = 2131362820;

public static int txtMessage = 2131362821;

public static int txtTitle = 2131362822;

public static int txtYourMessage = 2131362823;

public static int txtYourMessageTitle = 2131362824;

public static int txt_message_to_oe3_disclaimer = 2131362825;

public static int version = 2131362875;

public static int video_container = 2131362878;

public static int video_news_dest = 2131362880;

public static int video_seekbar = 2131362881;

public static int video_timeline_view = 2131362882;

public static int video_view = 2131362883;

public static int vote_down = 2131362918;

public static int vote_up = 2131362919;

public static int webView = 2131362920;

public static int web_view = 2131362921;

public static int webview_dest = 2131362922;

public static int wednesday = 2131362923;
}

public static final class integer {

private integer() {
}

public static int max_file_upload_limit = 2131427382;

public static int max_time_limit_in_millis = 2131427383;
}

public static final class layout {

private layout() {
}

public static int activity_gdpr = 2131558428;

public static int activity_main = 2131558429;

public static int activity_splash = 2131558430;

public static int activity_trim_video = 2131558431;

public static int activity_trim_video_upload = 2131558432;

public static int activity_video = 2131558433;

public static int button_playpause = 2131558434;

public static int checkbox_day = 2131558435;

public static int dialog = 2131558452;

public static int dialog_listselection = 2131558453;

public static int fragment_about = 2131558576;

public static int fragment_alarm = 2131558577;

public static int fragment_favorites = 2131558578;

public static int fragment_gdpr_cookie = 2131558579;

public static int fragment_gdpr_cookies_overview = 2131558580;

public static int fragment_gdpr_overview = 2131558581;

public static int fragment_gdpr_read = 2131558582;

public static int fragment_gdpr_social_media = 2131558583;

public static int fragment_info = 2131558584;

public static int fragment_last_push_topics = 2131558585;

public static int fragment_message_to_oe3 = 2131558586;

public static int fragment_mini_player = 2131558587;

public static int fragment_moderator = 2131558588;

public static int fragment_more = 2131558589;

public static int fragment_on_demand = 2131558590;

public static int fragment_player = 2131558591;

public static int fragment_podcast_detail = 2131558592;

public static int fragment_podcasts = 2131558593;

public static int fragment_push_topics = 2131558594;

public static int fragment_search = 2131558595;

public static int fragment_settings = 2131558596;

public static int fragment_sleeptimer = 2131558597;

public static int fragment_story = 2131558598;

public static int fragment_studio = 2131558599;

public static int fragment_traffic_list = 2131558600;

public static int fragment_traffic_map = 2131558601;

public static int fragment_video_news = 2131558602;

public static int fragment_web_view = 2131558603;

public static int inc_message_to_oe3_audio = 2131558607;

public static int inc_message_to_oe3_message = 2131558608;

public static int inc_message_to_oe3_picture = 2131558609;

public static int inc_message_to_oe3_video = 2131558610;

public static int isb_indicator = 2131558611;

public static int item_favorites = 2131558612;

public static int item_highlight = 2131558613;

public static int item_highlight_title = 2131558614;

public static int item_last_push_message = 2131558615;

public static int item_more_full_row = 2131558616;

public static int item_more_grid = 2131558617;

public static int item_ondemand_broadcast = 2131558618;

public static int item_ondemand_day = 2131558619;

public static int item_ondemand_title = 2131558620;

public static int item_player_item = 2131558621;

public static int item_player_playable_item = 2131558622;

public static int item_player_podcast_header = 2131558623;

public static int item_player_podcast_item = 2131558624;

public static int item_podcast = 2131558625;

public static int item_podcast_detail = 2131558626;

public static int item_push_description = 2131558627;

public static int item_push_group = 2131558628;

public static int item_push_item = 2131558629;

public static int item_push_message = 2131558630;

public static int item_search_result = 2131558631;

public static int item_story = 2131558632;

public static int item_traffic_item = 2131558633;

public static int item_video_news = 2131558634;

public static int network_state_item = 2131558688;
}

public static final class menu {

private menu() {
}

public static int bottom_nav_menu = 2131689472;

public static int menu_favorites = 2131689473;

public static int menu_gdpr = 2131689474;

public static int menu_podcast_detail = 2131689475;

public static int menu_traffic = 2131689476;

public static int menu_trim_video_upload_done = 2131689477;

public static int menu_web_view = 2131689478;
}

public static final class mipmap {

private mipmap() {
}

public static int ic_launcher = 2131755008;

public static int ic_launcher_round = 2131755009;
}

public static final class navigation {

private navigation() {
}

public static int mobile_navigation = 2131820544;
}

public static final class plurals {

private plurals() {
}

public static int days = 2131886080;

public static int hours = 2131886083;

public static int minutes = 2131886103;
}

public static final class string {

private string() {
}

public static int abort = 2132017179;

public static int about = 2132017180;

public static int action_back = 2132017181;

public static int action_done = 2132017182;

public static int action_next = 2132017183;

public static int action_traffic_list = 2132017184;

public static int activate = 2132017185;

public static int activity_trim_video_upload_title = 2132017186;

public static int alarm = 2132017187;

public static int alarm_clock = 2132017188;

public static int alarm_clock_disclaimer = 2132017189;

public static int alarm_clock_title = 2132017190;

public static int alarm_clock_today = 2132017191;

public static int alarm_clock_tomorrow = 2132017192;

public static int albums_title = 2132017193;

public static int all_traffic_infos = 2132017194;

public static int allowed_caller_log = 2132017195;

public static int app_name = 2132017197;

public static int area_suedtirol = 2132017199;

public static int area_tirol = 2132017200;

public static int channel_news = 2132017213;

public static int channel_reminder = 2132017214;

public static int com_google_firebase_crashlytics_mapping_file_id = 2132017219;

public static int compress_video = 2132017238;

public static int day_friday = 2132017240;

public static int day_monday = 2132017241;

public static int day_saturday = 2132017242;

public static int day_sunday = 2132017243;

public static int day_thursday = 2132017244;

public static int day_tuesday = 2132017245;

public static int day_wednesday = 2132017246;

public static int default_web_client_id = 2132017247;

public static int error_creating_video = 2132017446;

public static int error_media_not_found = 2132017448;

public static int favorites = 2132017509;

public static int favorites_title = 2132017510;

public static int firebase_database_url = 2132017512;

public static int gcm_defaultSenderId = 2132017513;

public static int gdpr = 2132017514;

public static int gdprError = 2132017515;

public static int gdpr_accept_all_cookies = 2132017516;

public static int gdpr_activate = 2132017517;

public static int gdpr_coockies = 2132017518;

public static int gdpr_coockies_default = 2132017519;

public static int gdpr_cookies_default_description = 2132017520;

public static int gdpr_cookies_description = 2132017521;

public static int gdpr_cookies_description_backup = 2132017522;

public static int gdpr_cookies_marketing_description = 2132017523;

public static int gdpr_deactivated = 2132017524;

public static int gdpr_description = 2132017525;

public static int gdpr_enable_button = 2132017526;

public static int gdpr_more_info = 2132017527;

public static int gdpr_only_once = 2132017528;

public static int gdpr_prefences = 2132017529;

public static int gdpr_regulation = 2132017530;

public static int gdpr_social_media = 2132017531;

public static int gdpr_title_cookies = 2132017532;

public static int gdpr_title_sm = 2132017533;

public static int google_api_key = 2132017534;

public static int google_app_id = 2132017535;

public static int google_crash_reporting_api_key = 2132017536;

public static int google_storage_bucket = 2132017537;

public static int hello_blank_fragment = 2132017538;

public static int highlight = 2132017540;

public static int imprint = 2132017542;

public static int imprint_about = 2132017543;

public static int imprint_text_header = 2132017544;

public static int imprint_url_about = 2132017545;

public static int imprint_url_oe3_imprint = 2132017546;

public static int info = 2132017547;

public static int info_button_favorite = 2132017548;

public static int info_button_share = 2132017549;

public static int info_button_vote_down = 2132017550;

public static int info_button_vote_up = 2132017551;

public static int live = 2132017557;

public static int live_shoutcast_stream_url = 2132017558;

public static int live_stream_url = 2132017559;

public static int message_caption_email = 2132017599;

public static int message_caption_firstname = 2132017600;

public static int message_caption_lastname = 2132017601;

public static int message_caption_send = 2132017602;

public static int message_dialog_delete_taken_picture = 2132017603;

public static int message_dialog_delete_taken_video = 2132017604;

public static int message_dialog_error_add_image = 2132017605;

public static int message_dialog_error_add_video = 2132017606;

public static int message_dialog_option_camera = 2132017607;

public static int message_dialog_option_gallery = 2132017608;

public static int message_dialog_remove_image = 2132017609;

public static int message_dialog_remove_video = 2132017610;

public static int message_dialog_title_add_image = 2132017611;

public static int message_dialog_trim_taken_video_end = 2132017612;

public static int message_dialog_trim_taken_video_start = 2132017613;

public static int message_error_email = 2132017614;

public static int message_error_empty_message = 2132017615;

public static int message_error_image = 2132017616;

public static int message_error_no_firstname = 2132017617;

public static int message_error_no_image_selection_app_found = 2132017618;

public static int message_error_no_lastname = 2132017619;

public static int message_error_no_video_selection_app_found = 2132017620;

public static int message_error_send_failed = 2132017621;

public static int message_error_send_failed_on_server = 2132017622;

public static int message_error_totalfilesize = 2132017623;

public static int message_error_video = 2132017624;

public static int message_hint_email = 2132017625;

public static int message_hint_firstname = 2132017626;

public static int message_hint_lastname = 2132017627;

public static int message_hint_message = 2132017628;

public static int message_phone_number = 2132017629;

public static int message_success_send = 2132017630;

public static int message_text_answer_desired = 2132017631;

public static int message_text_audio = 2132017632;

public static int message_text_audio_description = 2132017633;

public static int message_text_call = 2132017634;

public static int message_text_disclaimer = 2132017635;

public static int message_text_photo = 2132017636;

public static int message_text_photo_description = 2132017637;

public static int message_text_send_a_message = 2132017638;

public static int message_text_video = 2132017639;

public static int message_text_video_description = 2132017640;

public static int message_text_your_message = 2132017641;

public static int message_to_oe3 = 2132017642;

public static int message_to_oe3_title = 2132017643;

public static int more = 2132017644;

public static int music_favorites_popup_text = 2132017711;

public static int music_popup_text = 2132017712;

public static int music_popup_title = 2132017713;

public static int news = 2132017718;

public static int no_network = 2132017719;

public static int notification_channel = 2132017721;

public static int notification_channel_description = 2132017722;

public static int notification_pause = 2132017723;

public static int notification_play = 2132017724;

public static int notification_skip_to_next = 2132017725;

public static int notification_skip_to_previous = 2132017726;

public static int notification_stop = 2132017727;

public static int ok = 2132017728;

public static int on_demand_stream_url_post = 2132017729;

public static int on_demand_stream_url_pre = 2132017730;

public static int permission_denied = 2132017736;

public static int player = 2132017737;

public static int playing = 2132017738;

public static int podcast = 2132017739;

public static int podcast_action_copy_xml = 2132017740;

public static int podcast_action_open_spotify = 2132017741;

public static int podcast_url_copied = 2132017742;

public static int podcasts = 2132017743;

public static int project_id = 2132017745;

public static int push = 2132017746;

public static int push_last_messages = 2132017747;

public static int push_last_messages_title = 2132017748;

public static int push_notification = 2132017749;

public static int push_permission_not_granted_text = 2132017750;

public static int push_root_description = 2132017751;

public static int push_settings = 2132017752;

public static int push_text_header = 2132017753;

public static int push_title = 2132017754;

public static int push_weather_description = 2132017755;

public static int push_zodiac_description = 2132017756;

public static int rate_us = 2132017757;

public static int recommended_title = 2132017758;

public static int reminder = 2132017759;

public static int resume = 2132017760;

public static int retry = 2132017761;

public static int save = 2132017762;

public static int search = 2132017763;

public static int search_hint = 2132017764;

public static int search_no_hints = 2132017766;

public static int setting_autoplay = 2132017770;

public static int settings = 2132017771;

public static int settings_activate_button = 2132017772;

public static int settings_battery_detail_text = 2132017773;

public static int settings_battery_text = 2132017774;

public static int settings_battery_title = 2132017775;

public static int settings_its_active_text = 2132017776;

public static int seven_days = 2132017777;

public static int sleep_timer = 2132017780;

public static int sleep_timer_15 = 2132017781;

public static int sleep_timer_30 = 2132017782;

public static int sleep_timer_45 = 2132017783;

public static int sleep_timer_60 = 2132017784;

public static int sleep_timer_description = 2132017785;

public static int sleep_timer_disclaimer = 2132017786;

public static int stories = 2132017788;

public static int studio = 2132017789;

public static int text_sending_data = 2132017791;

public static int title_activity_gdpr = 2132017792;

public static int title_activity_trim_video_upload = 2132017793;

public static int traffic = 2132017794;

public static int traffic_title = 2132017795;

public static int trim_text_allowed = 2132017796;

public static int user_agent = 2132017797;

public static int video_news_today = 2132017800;

public static int your_message = 2132017801;
}

public static final class style {

private style() {
}

public static int AppTheme = 2132082699;

public static int AppTheme_Fullscreen_Video = 2132082700;

public static int AppTheme_StyledButtons = 2132082701;

public static int BLToolbarTheme = 2132082702;

public static int ToolbarTheme = 2132083621;

public static int info_button = 2132084036;
}

public static final class styleable {

private styleable() {
}

public static int[] DayCheckbox = {
  16843087 /* android:text */
};

public static int DayCheckbox_android_text = 0;

public static int[] IndicatorSeekBar = {
  2130969294 /* isb_clear_default_padding */,
  2130969295 /* isb_indicator_color */,
  2130969296 /* isb_indicator_content_layout */,
  2130969297 /* isb_indicator_text_color */,
  2130969298 /* isb_indicator_text_size */,
  2130969299 /* isb_indicator_top_content_layout */,
  2130969300 /* isb_max */,
  2130969301 /* isb_min */,
  2130969302 /* isb_only_thumb_draggable */,
  2130969303 /* isb_progress */,
  2130969304 /* isb_progress_value_float */,
  2130969305 /* isb_r2l */,
  2130969306 /* isb_seek_smoothly */,
  2130969307 /* isb_show_indicator */,
  2130969308 /* isb_show_thumb_text */,
  2130969309 /* isb_show_tick_marks_type */,
  2130969310 /* isb_show_tick_texts */,
  2130969311 /* isb_thumb_adjust_auto */,
  2130969312 /* isb_thumb_color */,
  2130969313 /* isb_thumb_drawable */,
  2130969314 /* isb_thumb_size */,
  2130969315 /* isb_thumb_text_color */,
  2130969316 /* isb_tick_marks_color */,
  2130969317 /* isb_tick_marks_drawable */,
  2130969318 /* isb_tick_marks_ends_hide */,
  2130969319 /* isb_tick_marks_size */,
  2130969320 /* isb_tick_marks_swept_hide */,
  2130969321 /* isb_tick_texts_array */,
  2130969322 /* isb_tick_texts_color */,
  2130969323 /* isb_tick_texts_size */,
  2130969324 /* isb_tick_texts_typeface */,
  2130969325 /* isb_ticks_count */,
  2130969326 /* isb_track_background_color */,
  2130969327 /* isb_track_background_size */,
  2130969328 /* isb_track_progress_color */,
  2130969329 /* isb_track_progress_size */,
  2130969330 /* isb_track_rounded_corners */,
  2130969331 /* isb_track_second_background_color */,
  2130969332 /* isb_user_seekable */
};

public static int IndicatorSeekBar_isb_clear_default_padding = 0;

public static int IndicatorSeekBar_isb_indicator_color = 1;

public static int IndicatorSeekBar_isb_indicator_content_layout = 2;

public static int IndicatorSeekBar_isb_indicator_text_color = 3;

public static int IndicatorSeekBar_isb_indicator_text_size = 4;

public static int IndicatorSeekBar_isb_indicator_top_content_layout = 5;

public static int IndicatorSeekBar_isb_max = 6;

public static int IndicatorSeekBar_isb_min = 7;

public static int IndicatorSeekBar_isb_only_thumb_draggable = 8;

public static int IndicatorSeekBar_isb_progress = 9;

public static int IndicatorSeekBar_isb_progress_value_float = 10;

public static int IndicatorSeekBar_isb_r2l = 11;

public static int IndicatorSeekBar_isb_seek_smoothly = 12;

public static int IndicatorSeekBar_isb_show_indicator = 13;

public static int IndicatorSeekBar_isb_show_thumb_text = 14;

public static int IndicatorSeekBar_isb_show_tick_marks_type = 15;

public static int IndicatorSeekBar_isb_show_tick_texts = 16;

public static int IndicatorSeekBar_isb_thumb_adjust_auto = 17;

public static int IndicatorSeekBar_isb_thumb_color = 18;

public static int IndicatorSeekBar_isb_thumb_drawable = 19;

public static int IndicatorSeekBar_isb_thumb_size = 20;

public static int IndicatorSeekBar_isb_thumb_text_color = 21;

public static int IndicatorSeekBar_isb_tick_marks_color = 22;

public static int IndicatorSeekBar_isb_tick_marks_drawable = 23;

public static int IndicatorSeekBar_isb_tick_marks_ends_hide = 24;

public static int IndicatorSeekBar_isb_tick_marks_size = 25;

public static int IndicatorSeekBar_isb_tick_marks_swept_hide = 26;

public static int IndicatorSeekBar_isb_tick_texts_array = 27;

public static int IndicatorSeekBar_isb_tick_texts_color = 28;

public static int IndicatorSeekBar_isb_tick_texts_size = 29;

public static int IndicatorSeekBar_isb_tick_texts_typeface = 30;

public static int IndicatorSeekBar_isb_ticks_count = 31;

public static int IndicatorSeekBar_isb_track_background_color = 32;

public static int IndicatorSeekBar_isb_track_background_size = 33;

public static int IndicatorSeekBar_isb_track_progress_color = 34;

public static int IndicatorSeekBar_isb_track_progress_size = 35;

public static int IndicatorSeekBar_isb_track_rounded_corners = 36;

public static int IndicatorSeekBar_isb_track_second_background_color = 37;

public static int IndicatorSeekBar_isb_user_seekable = 38;
}

public static final class xml {

private xml() {
}

public static int allowed_media_browser_callers = 2132213760;

public static int provider_paths = 2132213765;

public static int security = 2132213766;
}
}
