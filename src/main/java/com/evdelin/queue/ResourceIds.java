/*
 * Maps string names to fixed int identifiers, all held as public static final int fields of the
 * nested StringIds holder, so callers write ResourceIds.StringIds.name wherever an int ID is
 * expected. Most fields get constant initializers, which makes them compile-time constants that
 * the Java compiler copies into each caller's bytecode. Three are blank finals set in a static
 * block, so callers read them from StringIds at run time, and the first such read initializes the
 * class. The outer class has no members of its own, and no field changes after class
 * initialization.
 */
package com.evdelin.queue;

/**
 * Resource identifiers of the string resources.
 */
@SuppressWarnings("unused")
public final class ResourceIds {

    /**
     * The values rise strictly from the first field to the last, and the names run in character
     * order. A new entry therefore belongs where its name sorts, with a value between its
     * neighbours'. The numbers are not contiguous: casting_to_device at 2131755056 sits five above
     * cast_application_id at 2131755051. Code must therefore never derive one ID by adding an
     * offset to another.
     */
    public static final class StringIds {
        /**
         * The abc_ run is contiguous: 29 names take 2131755008 through 2131755036, each one above
         * the last. For example, abc_action_bar_up_description is 2131755009, one above
         * abc_action_bar_home_description.
         */
        public static final int abc_action_bar_home_description = 2131755008;
        public static final int abc_action_bar_up_description = 2131755009;
        public static final int abc_action_menu_overflow_description = 2131755010;
        public static final int abc_action_mode_done = 2131755011;
        public static final int abc_activity_chooser_view_see_all = 2131755012;
        public static final int abc_activitychooserview_choose_application = 2131755013;
        public static final int abc_capital_off = 2131755014;
        public static final int abc_capital_on = 2131755015;
        public static final int abc_font_family_body_1_material = 2131755016;
        public static final int abc_font_family_body_2_material = 2131755017;
        public static final int abc_font_family_button_material = 2131755018;
        public static final int abc_font_family_caption_material = 2131755019;
        public static final int abc_font_family_display_1_material = 2131755020;
        public static final int abc_font_family_display_2_material = 2131755021;
        public static final int abc_font_family_display_3_material = 2131755022;
        public static final int abc_font_family_display_4_material = 2131755023;
        public static final int abc_font_family_headline_material = 2131755024;
        public static final int abc_font_family_menu_material = 2131755025;
        public static final int abc_font_family_subhead_material = 2131755026;
        public static final int abc_font_family_title_material = 2131755027;
        public static final int abc_search_hint = 2131755028;
        public static final int abc_searchview_description_clear = 2131755029;
        public static final int abc_searchview_description_query = 2131755030;
        public static final int abc_searchview_description_search = 2131755031;
        public static final int abc_searchview_description_submit = 2131755032;
        public static final int abc_searchview_description_voice = 2131755033;
        public static final int abc_shareactionprovider_share_with = 2131755034;
        public static final int abc_shareactionprovider_share_with_application = 2131755035;
        public static final int abc_toolbar_collapse_description = 2131755036;
        /**
         * From action_listen at 2131755037 to browse_musics_by_genre_subtitle at 2131755050 the
         * values again step by one, 14 names over 14 IDs.
         */
        public static final int action_listen = 2131755037;
        public static final int activity_title_chromecast_settings = 2131755038;
        public static final int activity_title_media_browser_settings = 2131755039;
        public static final int activity_title_playing_now_settings = 2131755040;
        /**
         * The same suffix recurs under three prefixes with unrelated numbers. For example,
         * activity_title_queue_settings is 2131755041, pref_key_queue_settings is 2131755500 and
         * pref_summary_queue_settings is 2131755631. Code that ties a title, key and summary
         * together must name each field, since no arithmetic links them.
         */
        public static final int activity_title_queue_settings = 2131755041;
        public static final int activity_title_upnpcast_app_lookandfeel_settings = 2131755042;
        public static final int activity_title_upnpcast_app_upnp_settings = 2131755043;
        public static final int app_name = 2131755044;
        public static final int appbar_scrolling_view_behavior = 2131755045;
        public static final int background_image_str = 2131755046;
        public static final int bottom_sheet_behavior = 2131755047;
        public static final int browse_genre_subtitle = 2131755048;
        public static final int browse_genres = 2131755049;
        public static final int browse_musics_by_genre_subtitle = 2131755050;
        /**
         * Like its neighbours this is only an int handle, so code that needs the text behind it
         * must resolve the ID first. Four values are skipped before casting_to_device at
         * 2131755056.
         */
        public static final int cast_application_id = 2131755051;
        public static final int casting_to_device = 2131755056;
        /**
         * The step from 2131755056 to 2131755130 is 74, the largest jump between neighbouring
         * fields in this class.
         */
        public static final int character_counter_pattern = 2131755130;
        public static final int close_content_drawer = 2131755133;
        /**
         * com_ sorts ahead of common_ because '_' precedes 'm' in character order. That is why
         * this name comes before the common_ block even though it starts with a different word.
         */
        public static final int com_crashlytics_android_build_id = 2131755134;
        /**
         * The 18 common_ entries run contiguously from 2131755135 to 2131755152, ending just
         * before the content_app_pref_ group at 2131755153.
         */
        public static final int common_google_play_services_enable_button = 2131755135;
        public static final int common_google_play_services_enable_text = 2131755136;
        public static final int common_google_play_services_enable_title = 2131755137;
        public static final int common_google_play_services_install_button = 2131755138;
        public static final int common_google_play_services_install_text = 2131755139;
        public static final int common_google_play_services_install_title = 2131755140;
        public static final int common_google_play_services_notification_channel_name = 2131755141;
        public static final int common_google_play_services_notification_ticker = 2131755142;
        public static final int common_google_play_services_unknown_issue = 2131755143;
        public static final int common_google_play_services_unsupported_text = 2131755144;
        public static final int common_google_play_services_update_button = 2131755145;
        public static final int common_google_play_services_update_text = 2131755146;
        public static final int common_google_play_services_update_title = 2131755147;
        public static final int common_google_play_services_updating_text = 2131755148;
        public static final int common_google_play_services_wear_update_text = 2131755149;
        public static final int common_open_on_phone = 2131755150;
        public static final int common_signin_button_text = 2131755151;
        public static final int common_signin_button_text_long = 2131755152;
        /**
         * The off and on descriptions sort ahead of the keys, so ..._wifi_check_enabled_off is
         * 2131755153 and ..._on is 2131755154. Within this group the on text sits one ID above the
         * off text. The key, summary and title for the same setting are separate fields with
         * separate numbers.
         */
        public static final int content_app_pref_desc_wifi_check_enabled_off = 2131755153;
        public static final int content_app_pref_desc_wifi_check_enabled_on = 2131755154;
        public static final int content_app_pref_key_lastfmscrobbling = 2131755155;
        public static final int content_app_pref_key_lastfmscrobbling_password = 2131755156;
        public static final int content_app_pref_key_lastfmscrobbling_username = 2131755157;
        public static final int content_app_pref_key_wifi_check_enabled = 2131755158;
        public static final int content_app_pref_summary_lastfmscrobbling = 2131755159;
        public static final int content_app_pref_title_lastfmscrobbling = 2131755160;
        public static final int content_app_pref_title_wifi_check_enabled = 2131755161;
        /**
         * The three currently_playing_ IDs follow in name order: artist 2131755162, extra_info
         * 2131755163, song 2131755164.
         */
        public static final int currently_playing_artist = 2131755162;
        public static final int currently_playing_extra_info = 2131755163;
        public static final int currently_playing_song = 2131755164;
        public static final int default_web_client_id = 2131755165;
        public static final int drawer_allmusic_title = 2131755166;
        public static final int drawer_playlists_title = 2131755167;
        /**
         * Each of these five en_non_us_zmp_ names has a zmp_ twin further down with the same tail.
         * For example, en_non_us_zmp_added_to_favs is 2131755169 and zmp_added_to_favs is
         * 2131755743. The two are separate constants, so code must pick one explicitly.
         */
        public static final int en_non_us_zmp_add_to_favorites = 2131755168;
        public static final int en_non_us_zmp_added_to_favs = 2131755169;
        public static final int en_non_us_zmp_favorites_tc = 2131755170;
        public static final int en_non_us_zmp_no_favs_add_from_now_playing = 2131755171;
        public static final int en_non_us_zmp_removed_from_favs = 2131755172;
        /**
         * The three error_ IDs are adjacent, 2131755173 to 2131755175, in the order loading_media,
         * no_connection, no_metadata.
         */
        public static final int error_loading_media = 2131755173;
        public static final int error_no_connection = 2131755174;
        public static final int error_no_metadata = 2131755175;
        public static final int exit_tc = 2131755176;
        public static final int expand_button_title = 2131755177;
        public static final int facebook_application_id = 2131755178;
        public static final int facebook_login_protocol_scheme = 2131755179;
        public static final int favorite = 2131755180;
        public static final int filename_tc = 2131755181;
        /**
         * One value is skipped here: filename_tc is 2131755181 and the next field is 2131755183.
         */
        public static final int firebase_web_host = 2131755183;
        /**
         * The fui_ run is contiguous: 66 names take 2131755184 through 2131755249 with no gaps.
         */
        public static final int fui_accessibility_logo = 2131755184;
        public static final int fui_auto_verified = 2131755185;
        public static final int fui_button_text_save = 2131755186;
        public static final int fui_button_text_send = 2131755187;
        public static final int fui_confirm_recovery_body = 2131755188;
        public static final int fui_continue_phone_login = 2131755189;
        public static final int fui_default_toolbar_title = 2131755190;
        public static final int fui_email_account_creation_error = 2131755191;
        public static final int fui_email_field_name = 2131755192;
        public static final int fui_email_hint = 2131755193;
        public static final int fui_enter_confirmation_code = 2131755194;
        public static final int fui_error_email_does_not_exist = 2131755195;
        public static final int fui_error_invalid_password = 2131755196;
        public static final int fui_error_quota_exceeded = 2131755197;
        public static final int fui_error_session_expired = 2131755198;
        public static final int fui_error_too_many_attempts = 2131755199;
        public static final int fui_error_unknown = 2131755200;
        /**
         * These four names share tails with fui_sign_in_with_ entries and sort the same way. The
         * IDs 2131755201 to 2131755204 pair with 2131755225, 2131755226, 2131755227 and
         * 2131755230. The offset is 24 for the first three and 26 for the last, because two phone
         * entries sort in between, so pairs must be matched by name, not by offset.
         */
        public static final int fui_idp_name_facebook = 2131755201;
        public static final int fui_idp_name_github = 2131755202;
        public static final int fui_idp_name_google = 2131755203;
        public static final int fui_idp_name_twitter = 2131755204;
        public static final int fui_incorrect_code_dialog_body = 2131755205;
        public static final int fui_invalid_email_address = 2131755206;
        public static final int fui_invalid_phone_number = 2131755207;
        public static final int fui_missing_email_address = 2131755208;
        public static final int fui_name_hint = 2131755209;
        public static final int fui_next_default = 2131755210;
        public static final int fui_password_hint = 2131755211;
        public static final int fui_password_recovery_body = 2131755212;
        public static final int fui_phone_hint = 2131755213;
        public static final int fui_privacy_policy = 2131755214;
        public static final int fui_progress_dialog_checking_accounts = 2131755215;
        public static final int fui_progress_dialog_loading = 2131755216;
        public static final int fui_progress_dialog_sending = 2131755217;
        public static final int fui_progress_dialog_signing_in = 2131755218;
        public static final int fui_progress_dialog_signing_up = 2131755219;
        public static final int fui_required_field = 2131755220;
        /**
         * fui_resend_code and fui_resend_code_in differ only by a suffix and are adjacent,
         * 2131755221 and 2131755222. They are still two independent constants.
         */
        public static final int fui_resend_code = 2131755221;
        public static final int fui_resend_code_in = 2131755222;
        public static final int fui_sign_in_default = 2131755223;
        public static final int fui_sign_in_with_email = 2131755224;
        public static final int fui_sign_in_with_facebook = 2131755225;
        public static final int fui_sign_in_with_github = 2131755226;
        public static final int fui_sign_in_with_google = 2131755227;
        public static final int fui_sign_in_with_phone = 2131755228;
        public static final int fui_sign_in_with_phone_number = 2131755229;
        public static final int fui_sign_in_with_twitter = 2131755230;
        public static final int fui_sms_terms_of_service = 2131755231;
        public static final int fui_sms_terms_of_service_and_privacy_policy_extended = 2131755232;
        public static final int fui_terms_of_service = 2131755233;
        public static final int fui_title_confirm_recover_password = 2131755234;
        public static final int fui_title_recover_password_activity = 2131755235;
        public static final int fui_title_register_email = 2131755236;
        public static final int fui_title_welcome_back_idp_prompt = 2131755237;
        public static final int fui_title_welcome_back_password_prompt = 2131755238;
        public static final int fui_tos_and_pp = 2131755239;
        public static final int fui_tos_and_pp_footer = 2131755240;
        public static final int fui_trouble_signing_in = 2131755241;
        public static final int fui_verify_phone_number = 2131755242;
        public static final int fui_verify_phone_number_title = 2131755243;
        public static final int fui_verify_your_phone_title = 2131755244;
        public static final int fui_verifying = 2131755245;
        public static final int fui_welcome_back_email_header = 2131755246;
        public static final int fui_welcome_back_idp_header = 2131755247;
        public static final int fui_welcome_back_idp_prompt = 2131755248;
        public static final int fui_welcome_back_password_prompt_body = 2131755249;
        /**
         * Value 2131755250 is skipped before these two, which take 2131755251 and 2131755252. Like
         * the rest of the class they hold resource IDs, and their text comes only from a resource
         * lookup.
         */
        public static final int github_client_id = 2131755251;
        public static final int github_client_secret = 2131755252;
        /**
         * got_it at 2131755257 follows 2131755252 after a step of five.
         */
        public static final int got_it = 2131755257;
        public static final int home_title = 2131755258;
        /**
         * Several labels for the same control exist under different names. For example, label_next
         * is 2131755259, skip_next is 2131755714 and zmp_next is 2131755812, so code must choose
         * the constant it means.
         */
        public static final int label_next = 2131755259;
        public static final int label_pause = 2131755260;
        public static final int label_play = 2131755261;
        public static final int label_previous = 2131755262;
        public static final int loading = 2131755263;
        /**
         * The media_library_ run is contiguous: 68 names take 2131755265 through 2131755332, after
         * loading at 2131755263 and one skipped value.
         */
        public static final int media_library_add_to_queue = 2131755265;
        public static final int media_library_albums_folder_not_configured = 2131755266;
        public static final int media_library_auto_configure_media_library_titlecase = 2131755267;
        public static final int media_library_cannot_find_device_info = 2131755268;
        public static final int media_library_clear_queue = 2131755269;
        public static final int media_library_configure_media_library_titlecase = 2131755270;
        /**
         * Each container kind has a _singular and a _plural ID, and the plural name sorts right
         * after the singular one. Album is 2131755271 then 2131755272, and the same holds for
         * artist, composer, folder, genre, playlist and song. That adjacency comes from the sort
         * order, so code should not compute one from the other.
         */
        public static final int media_library_container_title_album_singular = 2131755271;
        public static final int media_library_container_title_albums_plural = 2131755272;
        public static final int media_library_container_title_artist_singular = 2131755273;
        public static final int media_library_container_title_artists_plural = 2131755274;
        public static final int media_library_container_title_composer_singular = 2131755275;
        public static final int media_library_container_title_composers_plural = 2131755276;
        public static final int media_library_container_title_folder_singular = 2131755277;
        public static final int media_library_container_title_folders_plural = 2131755278;
        public static final int media_library_container_title_genre_singular = 2131755279;
        public static final int media_library_container_title_genres_plural = 2131755280;
        public static final int media_library_container_title_music = 2131755281;
        public static final int media_library_container_title_playlist_singular = 2131755282;
        public static final int media_library_container_title_playlists_plural = 2131755283;
        public static final int media_library_container_title_song_singular = 2131755284;
        public static final int media_library_container_title_songs_plural = 2131755285;
        public static final int media_library_continuing_with_setup = 2131755286;
        public static final int media_library_entity_attr_artist_singular = 2131755287;
        public static final int media_library_entity_attr_artist_title_singular = 2131755288;
        public static final int media_library_entity_attr_artist_year_singular = 2131755289;
        public static final int media_library_entity_attr_default_singular = 2131755290;
        public static final int media_library_entity_attr_title_singular = 2131755291;
        /**
         * The two error_getting_data entries differ only in a trailing digit and sit at 2131755292
         * and 2131755293.
         */
        public static final int media_library_error_getting_data1 = 2131755292;
        public static final int media_library_error_getting_data2 = 2131755293;
        public static final int media_library_failed_detect_device = 2131755294;
        public static final int media_library_failed_to_get_data_from_media_server = 2131755295;
        public static final int media_library_folder_audio = 2131755296;
        public static final int media_library_folder_music = 2131755297;
        public static final int media_library_foldername_folder_not_configured = 2131755298;
        public static final int media_library_folders_on_device = 2131755299;
        public static final int media_library_genres_folder_not_configured = 2131755300;
        public static final int media_library_hide_this_tab = 2131755301;
        public static final int media_library_loading = 2131755302;
        public static final int media_library_locating_music_folders = 2131755303;
        public static final int media_library_looking_for_folders = 2131755304;
        public static final int media_library_media_server_titlecase = 2131755305;
        public static final int media_library_menu_play = 2131755306;
        public static final int media_library_menu_shuffle_and_play = 2131755307;
        /**
         * The suffixes sort as _2, _plural, _plural_2 after the bare name, giving 2131755308
         * through 2131755311. Both singular forms come before both plural forms.
         */
        public static final int media_library_missing_folders_on_device = 2131755308;
        public static final int media_library_missing_folders_on_device_2 = 2131755309;
        public static final int media_library_missing_folders_on_device_plural = 2131755310;
        public static final int media_library_missing_folders_on_device_plural_2 = 2131755311;
        public static final int media_library_music_folders_located = 2131755312;
        public static final int media_library_not_selected = 2131755313;
        public static final int media_library_play_next = 2131755314;
        public static final int media_library_play_random_songs = 2131755315;
        public static final int media_library_please_select_a_media_library = 2131755316;
        public static final int media_library_position_not_loaded = 2131755317;
        public static final int media_library_replace_queue = 2131755318;
        public static final int media_library_searching_for_servers_on_local_network = 2131755319;
        public static final int media_library_select_albums_folder = 2131755320;
        public static final int media_library_select_folder = 2131755321;
        public static final int media_library_select_foldername_folder = 2131755322;
        public static final int media_library_select_folders = 2131755323;
        public static final int media_library_select_genres_folder = 2131755324;
        public static final int media_library_select_media_library = 2131755325;
        public static final int media_library_select_media_library_titlecase = 2131755326;
        public static final int media_library_select_media_server = 2131755327;
        public static final int media_library_shuffle_all = 2131755328;
        public static final int media_library_too_many_paging_tasks = 2131755329;
        public static final int media_library_try_again = 2131755330;
        public static final int media_library_unexpected_error = 2131755331;
        public static final int media_library_unknown_container = 2131755332;
        /**
         * The seven media_renderer_ IDs are contiguous, 2131755333 through 2131755339.
         */
        public static final int media_renderer_device_not_enabled = 2131755333;
        public static final int media_renderer_device_select_chromecast_model = 2131755334;
        public static final int media_renderer_playback_cc_device_settings_titlecase = 2131755335;
        public static final int media_renderer_playback_select_device_to_configure = 2131755336;
        public static final int media_renderer_playback_upnp_device_settings_titlecase = 2131755337;
        public static final int media_renderer_select_playback_device_instructions = 2131755338;
        public static final int media_renderer_select_playback_device_titlecase = 2131755339;
        public static final int media_route_menu_title = 2131755340;
        public static final int media_servers_tc = 2131755341;
        /**
         * The 21 mr_ names run without gaps from 2131755343 to 2131755363, after media_servers_tc
         * at 2131755341 and one skipped value.
         */
        public static final int mr_button_content_description = 2131755343;
        public static final int mr_cast_button_connected = 2131755344;
        public static final int mr_cast_button_connecting = 2131755345;
        public static final int mr_cast_button_disconnected = 2131755346;
        public static final int mr_chooser_searching = 2131755347;
        public static final int mr_chooser_title = 2131755348;
        public static final int mr_controller_album_art = 2131755349;
        public static final int mr_controller_casting_screen = 2131755350;
        public static final int mr_controller_close_description = 2131755351;
        public static final int mr_controller_collapse_group = 2131755352;
        public static final int mr_controller_disconnect = 2131755353;
        public static final int mr_controller_expand_group = 2131755354;
        public static final int mr_controller_no_info_available = 2131755355;
        public static final int mr_controller_no_media_selected = 2131755356;
        public static final int mr_controller_pause = 2131755357;
        public static final int mr_controller_play = 2131755358;
        public static final int mr_controller_stop = 2131755359;
        public static final int mr_controller_stop_casting = 2131755360;
        public static final int mr_controller_volume_slider = 2131755361;
        public static final int mr_system_route_name = 2131755362;
        public static final int mr_user_route_category_name = 2131755363;
        public static final int music_library_tc = 2131755364;
        public static final int navigation_drawer_close = 2131755365;
        public static final int navigation_drawer_open = 2131755366;
        public static final int no_search_results = 2131755367;
        public static final int now_playing_tc = 2131755369;
        /**
         * Six desc entries are followed by six name entries with matching tails in the same order.
         * Each name ID is six above its desc ID: desc_debug is 2131755370 and name_debug is
         * 2131755376. The offset comes only from the sort, so pairs must still be looked up by
         * name.
         */
        public static final int ntfctn_ch_desc_debug = 2131755370;
        public static final int ntfctn_ch_desc_errors = 2131755371;
        public static final int ntfctn_ch_desc_formatwarn = 2131755372;
        public static final int ntfctn_ch_desc_lastfm = 2131755373;
        public static final int ntfctn_ch_desc_other = 2131755374;
        public static final int ntfctn_ch_desc_playback = 2131755375;
        public static final int ntfctn_ch_name_debug = 2131755376;
        public static final int ntfctn_ch_name_errors = 2131755377;
        public static final int ntfctn_ch_name_formatwarn = 2131755378;
        public static final int ntfctn_ch_name_lastfm = 2131755379;
        public static final int ntfctn_ch_name_other = 2131755380;
        public static final int ntfctn_ch_name_playback = 2131755381;
        public static final int open_content_drawer = 2131755382;
        /**
         * The password toggle description at 2131755383 and the four path_password_ IDs from
         * 2131755384 to 2131755387 form one contiguous run.
         */
        public static final int password_toggle_content_description = 2131755383;
        public static final int path_password_eye = 2131755384;
        public static final int path_password_eye_mask_strike_through = 2131755385;
        public static final int path_password_eye_mask_visible = 2131755386;
        public static final int path_password_strike_through = 2131755387;
        public static final int placeholder_message = 2131755388;
        public static final int play_item = 2131755389;
        public static final int play_pause = 2131755390;
        public static final int play_queue_title = 2131755391;
        public static final int playback_devices_tc = 2131755392;
        /**
         * Eight entry titles and eight entry values share the suffixes default, de, en, en_UK, it,
         * pt_BR, ru and test, sorted identically. A title and its value are therefore eight apart:
         * __de is 2131755394 and 2131755402. The key and title follow at 2131755410 and
         * 2131755411.
         */
        public static final int pref_bcp47_lang_entrytitle__de = 2131755394;
        public static final int pref_bcp47_lang_entrytitle__default = 2131755395;
        public static final int pref_bcp47_lang_entrytitle__en = 2131755396;
        public static final int pref_bcp47_lang_entrytitle__en_UK = 2131755397;
        public static final int pref_bcp47_lang_entrytitle__it = 2131755398;
        public static final int pref_bcp47_lang_entrytitle__pt_BR = 2131755399;
        public static final int pref_bcp47_lang_entrytitle__ru = 2131755400;
        public static final int pref_bcp47_lang_entrytitle__test = 2131755401;
        public static final int pref_bcp47_lang_entryvalue__de = 2131755402;
        public static final int pref_bcp47_lang_entryvalue__default = 2131755403;
        public static final int pref_bcp47_lang_entryvalue__en = 2131755404;
        public static final int pref_bcp47_lang_entryvalue__en_UK = 2131755405;
        public static final int pref_bcp47_lang_entryvalue__it = 2131755406;
        public static final int pref_bcp47_lang_entryvalue__pt_BR = 2131755407;
        public static final int pref_bcp47_lang_entryvalue__ru = 2131755408;
        public static final int pref_bcp47_lang_entryvalue__test = 2131755409;
        public static final int pref_bcp47_lang_key = 2131755410;
        public static final int pref_bcp47_lang_title = 2131755411;
        /**
         * The eight word-suffixed titles take 2131755413 to 2131755420, and their matching
         * entryvalue_common_ words take 2131755453 to 2131755460. Each value sits forty above its
         * title: __always is 2131755413 and 2131755453.
         */
        public static final int pref_entrytitle_common__always = 2131755413;
        public static final int pref_entrytitle_common__auto = 2131755414;
        public static final int pref_entrytitle_common__hide = 2131755415;
        public static final int pref_entrytitle_common__large = 2131755416;
        public static final int pref_entrytitle_common__medium = 2131755417;
        public static final int pref_entrytitle_common__never = 2131755418;
        public static final int pref_entrytitle_common__show = 2131755419;
        public static final int pref_entrytitle_common__small = 2131755420;
        /**
         * Numeric suffixes sort as text, not as numbers, so the IDs run __10, __100, __2, __20,
         * __200, __5, __50, __999. __100 is 2131755446 while __2 is 2131755447, so ID order does
         * not follow numeric order.
         */
        public static final int pref_entryvalue_common__10 = 2131755445;
        public static final int pref_entryvalue_common__100 = 2131755446;
        public static final int pref_entryvalue_common__2 = 2131755447;
        public static final int pref_entryvalue_common__20 = 2131755448;
        public static final int pref_entryvalue_common__200 = 2131755449;
        public static final int pref_entryvalue_common__5 = 2131755450;
        public static final int pref_entryvalue_common__50 = 2131755451;
        public static final int pref_entryvalue_common__999 = 2131755452;
        public static final int pref_entryvalue_common__always = 2131755453;
        public static final int pref_entryvalue_common__auto = 2131755454;
        public static final int pref_entryvalue_common__hide = 2131755455;
        public static final int pref_entryvalue_common__large = 2131755456;
        public static final int pref_entryvalue_common__medium = 2131755457;
        public static final int pref_entryvalue_common__never = 2131755458;
        public static final int pref_entryvalue_common__show = 2131755459;
        public static final int pref_entryvalue_common__small = 2131755460;
        /**
         * The pref_key_ settings IDs are spread out: 2131755487, 2131755488, 2131755489, then
         * 2131755492, 2131755500, 2131755507, 2131755508, 2131755526 and 2131755527. Other values
         * in those spans do not appear in this class.
         */
        public static final int pref_key_chromecast_settings = 2131755487;
        public static final int pref_key_media_browser_settings = 2131755488;
        public static final int pref_key_playing_now_bookmarking_enabled = 2131755489;
        public static final int pref_key_playing_now_settings = 2131755492;
        public static final int pref_key_queue_settings = 2131755500;
        /**
         * The field is declared blank at its sorted place and its number is given in the static
         * block below. The name order is kept even though the value is written elsewhere.
         */
        public static final int pref_key_save_queue_on_exit;
        public static final int pref_key_upgrade_to_premium = 2131755508;
        public static final int pref_key_upnpcast_app_lookandfeel_settings = 2131755526;
        public static final int pref_key_upnpcast_app_upnp_settings = 2131755527;
        /**
         * The three entry titles, 2131755536 to 2131755538, and the three entry values, 2131755539
         * to 2131755541, use the same suffixes in the same order. Each value is three above its
         * title, as with manual_tabs at 2131755536 and 2131755539.
         */
        public static final int pref_media_library_layout_type_entry_manual_tabs = 2131755536;
        public static final int pref_media_library_layout_type_entry_no_tabs = 2131755537;
        public static final int pref_media_library_layout_type_entry_server_tabs = 2131755538;
        public static final int pref_media_library_layout_type_entry_value_manual_tabs = 2131755539;
        public static final int pref_media_library_layout_type_entry_value_no_tabs = 2131755540;
        public static final int pref_media_library_layout_type_entry_value_server_tabs = 2131755541;
        public static final int pref_media_library_layout_type_title = 2131755543;
        public static final int pref_media_library_listview_album_layout_title = 2131755545;
        /**
         * Grid and list titles sit at 2131755546 and 2131755547, and their values at 2131755548
         * and 2131755549. Grid comes first in both pairs because it sorts before list.
         */
        public static final int pref_media_library_listview_layout_entry_grid = 2131755546;
        public static final int pref_media_library_listview_layout_entry_list = 2131755547;
        public static final int pref_media_library_listview_layout_entry_value_grid = 2131755548;
        public static final int pref_media_library_listview_layout_entry_value_list = 2131755549;
        /**
         * off sorts before on, so the off summary is 2131755551, one below the on summary at
         * 2131755552.
         */
        public static final int pref_media_library_listview_show_grid_buttons_summaryoff = 2131755551;
        public static final int pref_media_library_listview_show_grid_buttons_summaryon = 2131755552;
        public static final int pref_media_library_listview_show_grid_buttons_title = 2131755553;
        public static final int pref_media_libraryui_albumheader_extradetails_showhide_title = 2131755558;
        public static final int pref_media_libraryui_albumheaders_category_title = 2131755560;
        /**
         * The allgenres and classicalgenres entries sit at 2131755561 and 2131755562, and their
         * values at 2131755563 and 2131755564. The title follows at 2131755566.
         */
        public static final int pref_media_libraryui_list_showcomposer_entry__allgenres = 2131755561;
        public static final int pref_media_libraryui_list_showcomposer_entry__classicalgenres = 2131755562;
        public static final int pref_media_libraryui_list_showcomposer_entryvalue__allgenres = 2131755563;
        public static final int pref_media_libraryui_list_showcomposer_entryvalue__classicalgenres = 2131755564;
        public static final int pref_media_libraryui_list_showcomposer_title = 2131755566;
        /**
         * The entries and values do not line up by position. entry__round_buttons_large is
         * 2131755567, entry__text_buttons is 2131755568 and entry_round_buttoms_small is
         * 2131755569, since a single underscore then 'r' sorts after a double underscore. Among
         * the values, the small-button value 2131755571 sits second. Code must pair entries with
         * values by name.
         */
        public static final int pref_media_libraryui_listheader_buttonstyle_entry__round_buttons_large = 2131755567;
        public static final int pref_media_libraryui_listheader_buttonstyle_entry__text_buttons = 2131755568;
        public static final int pref_media_libraryui_listheader_buttonstyle_entry_round_buttoms_small = 2131755569;
        public static final int pref_media_libraryui_listheader_buttonstyle_entryvalue__round_buttons_large = 2131755570;
        public static final int pref_media_libraryui_listheader_buttonstyle_entryvalue__round_buttons_small = 2131755571;
        public static final int pref_media_libraryui_listheader_buttonstyle_entryvalue__text_buttons = 2131755572;
        public static final int pref_media_libraryui_listheader_buttonstyle_title = 2131755574;
        /**
         * Two entries, 2131755575 and 2131755576, are followed by two values, 2131755577 and
         * 2131755578. The first and icon variants line up in the same order in each pair.
         */
        public static final int pref_media_libraryui_listheader_default_image_source_entry__first_ = 2131755575;
        public static final int pref_media_libraryui_listheader_default_image_source_entry__icon = 2131755576;
        public static final int pref_media_libraryui_listheader_default_image_source_entryvalue__first = 2131755577;
        public static final int pref_media_libraryui_listheader_default_image_source_entryvalue__icon = 2131755578;
        public static final int pref_media_libraryui_listheader_default_image_source_title = 2131755580;
        public static final int pref_media_libraryui_listheaders_category_title = 2131755582;
        /**
         * Two titles and one value take 2131755584 to 2131755586. Only the album-view variant has
         * a value ID here.
         */
        public static final int pref_media_libraryui_listitem_prefix_title_with_tracknum_title = 2131755584;
        public static final int pref_media_libraryui_listitem_prefix_title_with_tracknum_title__albumview = 2131755585;
        public static final int pref_media_libraryui_listitem_prefix_title_with_tracknum_value__albumview = 2131755586;
        /**
         * pref_shoutcast_enabled at 2131755620 follows the previous field at 2131755586, a step of
         * 34.
         */
        public static final int pref_shoutcast_enabled = 2131755620;
        /**
         * The pref_summary_ IDs share suffixes with pref_key_ fields but not offsets. For example,
         * chromecast settings is 2131755487 as a key and 2131755621 as a summary, while queue
         * settings is 2131755500 and 2131755631.
         */
        public static final int pref_summary_chromecast_settings = 2131755621;
        public static final int pref_summary_media_browser_settings = 2131755622;
        public static final int pref_summary_playing_now_bookmarking_enabled = 2131755623;
        public static final int pref_summary_playing_now_settings = 2131755625;
        public static final int pref_summary_queue_settings = 2131755631;
        public static final int pref_summary_upnpcast_app_lookandfeel_settings = 2131755645;
        public static final int pref_summary_upnpcast_app_upnp_settings = 2131755646;
        /**
         * The theme titles black, dark and light take 2131755647 to 2131755649, and the values
         * take 2131755650 to 2131755652. Each value is three above its title, followed by the key
         * at 2131755653 and the title at 2131755654.
         */
        public static final int pref_theme_entrytitle__black = 2131755647;
        public static final int pref_theme_entrytitle__dark = 2131755648;
        public static final int pref_theme_entrytitle__light = 2131755649;
        public static final int pref_theme_entryvalue__black = 2131755650;
        public static final int pref_theme_entryvalue__dark = 2131755651;
        public static final int pref_theme_entryvalue__light = 2131755652;
        public static final int pref_theme_key = 2131755653;
        public static final int pref_theme_title = 2131755654;
        public static final int pref_title_category_image_animations_etc = 2131755655;
        public static final int pref_title_common__image_size = 2131755656;
        public static final int pref_title_playing_now_bookmarking_enabled = 2131755657;
        public static final int pref_title_upgrade_to_premium = 2131755673;
        public static final int pref_title_upnpcast_app_lookandfeel_settings = 2131755686;
        /**
         * These four IDs are contiguous, from queue_tc at 2131755693 to related_content_header at
         * 2131755696.
         */
        public static final int queue_tc = 2131755693;
        public static final int random_queue_title = 2131755694;
        public static final int refresh_tc = 2131755695;
        public static final int related_content_header = 2131755696;
        /**
         * Seven consecutive IDs, 2131755697 through 2131755703, follow the digits in their names.
         */
        public static final int s1 = 2131755697;
        public static final int s2 = 2131755698;
        public static final int s3 = 2131755699;
        public static final int s4 = 2131755700;
        public static final int s5 = 2131755701;
        public static final int s6 = 2131755702;
        public static final int s7 = 2131755703;
        /**
         * search_tc at 2131755705 is followed by send_feedback_tc at 2131755708, so two values are
         * skipped between them.
         */
        public static final int search_menu_title = 2131755704;
        public static final int search_tc = 2131755705;
        public static final int send_feedback_tc = 2131755708;
        public static final int settings_tc = 2131755709;
        public static final int setup_configure_server_instructions = 2131755710;
        public static final int setup_select_server_instructions = 2131755711;
        public static final int share_tc = 2131755712;
        public static final int skip_next = 2131755714;
        public static final int skip_prev = 2131755715;
        public static final int status_bar_notification_info_overflow = 2131755716;
        public static final int stop_casting = 2131755717;
        public static final int summary_collapsed_preference_list = 2131755718;
        public static final int touch_to_cast = 2131755719;
        public static final int track_number_tc = 2131755720;
        public static final int twitter_consumer_key = 2131755721;
        public static final int twitter_consumer_secret = 2131755722;
        /**
         * The three upnp_ IDs are contiguous at 2131755723 to 2131755725, right after the two
         * consumer IDs at 2131755721 and 2131755722.
         */
        public static final int upnp_no_servers_on_network = 2131755723;
        public static final int upnp_not_enabled = 2131755724;
        public static final int upnp_unavailable = 2131755725;
        /**
         * off sorts before on, so v7_preference_off is 2131755726 and v7_preference_on is
         * 2131755727.
         */
        public static final int v7_preference_off = 2131755726;
        public static final int v7_preference_on = 2131755727;
        /**
         * Duration names sort as text, so 15_minutes is 2131755730, 20_seconds is 2131755731 and
         * 30_minutes is 2131755732. ID order does not follow duration order.
         */
        public static final int zmp_15_minutes = 2131755730;
        public static final int zmp_20_seconds = 2131755731;
        public static final int zmp_30_minutes = 2131755732;
        public static final int zmp_60_minutes = 2131755733;
        public static final int zmp_90_minutes = 2131755734;
        /**
         * The zmp_ block runs from 2131755735 to 2131755919 with few gaps. 2131755798 and
         * 2131755799 are skipped after zmp_history_tc, 2131755836 after
         * zmp_permission_denied_media_store_provider, and 2131755882 after
         * zmp_songs_added_to_queue.
         */
        public static final int zmp_add_bookmark = 2131755735;
        public static final int zmp_add_folder = 2131755736;
        public static final int zmp_add_rating = 2131755737;
        public static final int zmp_add_station = 2131755738;
        public static final int zmp_add_to_favorites = 2131755739;
        public static final int zmp_add_to_my_stations = 2131755740;
        public static final int zmp_add_to_playlist = 2131755741;
        public static final int zmp_add_url = 2131755742;
        public static final int zmp_added_to_favs = 2131755743;
        public static final int zmp_added_to_quoted_x = 2131755744;
        public static final int zmp_added_x_of_x_to_playlist = 2131755745;
        public static final int zmp_adding_songs_to_queue = 2131755746;
        public static final int zmp_advanced_settings = 2131755747;
        public static final int zmp_albums_tc = 2131755748;
        public static final int zmp_all_music_tc = 2131755749;
        public static final int zmp_android_device = 2131755750;
        public static final int zmp_appearance = 2131755751;
        public static final int zmp_artists_tc = 2131755752;
        public static final int zmp_artwork = 2131755753;
        public static final int zmp_bitrate = 2131755754;
        public static final int zmp_bluetooth_connection = 2131755755;
        public static final int zmp_bookmark = 2131755756;
        public static final int zmp_cancel = 2131755757;
        public static final int zmp_cannot_get_song_details = 2131755758;
        public static final int zmp_chromecast = 2131755759;
        public static final int zmp_clear = 2131755760;
        public static final int zmp_clear_filter_tc = 2131755761;
        public static final int zmp_close = 2131755762;
        public static final int zmp_composers_tc = 2131755763;
        public static final int zmp_connect = 2131755764;
        public static final int zmp_connected = 2131755765;
        public static final int zmp_connecting_ellipses = 2131755766;
        public static final int zmp_connecting_to_x = 2131755767;
        public static final int zmp_could_not_find_x = 2131755768;
        public static final int zmp_create = 2131755769;
        public static final int zmp_create_new_playlist = 2131755770;
        public static final int zmp_current_song = 2131755771;
        public static final int zmp_date_added_tc = 2131755772;
        public static final int zmp_delete = 2131755773;
        public static final int zmp_delete_from_playlist = 2131755774;
        public static final int zmp_delete_playlist = 2131755775;
        public static final int zmp_description_opt = 2131755776;
        public static final int zmp_details = 2131755777;
        public static final int zmp_disconnect = 2131755778;
        public static final int zmp_done = 2131755779;
        public static final int zmp_dont_show_again = 2131755780;
        public static final int zmp_edit = 2131755781;
        public static final int zmp_edit_queue_title_case = 2131755782;
        public static final int zmp_edit_rating = 2131755783;
        public static final int zmp_edit_station = 2131755784;
        public static final int zmp_extract_songs_tc = 2131755785;
        public static final int zmp_favorites_tc = 2131755786;
        public static final int zmp_filter = 2131755787;
        public static final int zmp_finish = 2131755788;
        public static final int zmp_folders_tc = 2131755789;
        public static final int zmp_format__file = 2131755790;
        public static final int zmp_general_settings_titlecase = 2131755791;
        public static final int zmp_genres_tc = 2131755792;
        public static final int zmp_getting_stream_location = 2131755793;
        public static final int zmp_grant_media_store_provider_permission = 2131755794;
        public static final int zmp_help = 2131755795;
        public static final int zmp_help_translate_to_nnn = 2131755796;
        public static final int zmp_history_tc = 2131755797;
        public static final int zmp_image_url_opt = 2131755800;
        public static final int zmp_images = 2131755801;
        public static final int zmp_incorrect_username_or_password = 2131755802;
        public static final int zmp_item_missing = 2131755803;
        public static final int zmp_items_tc = 2131755804;
        public static final int zmp_launching_media_player_on_x = 2131755805;
        public static final int zmp_listening_to_x_via_x_with_hificast_app = 2131755806;
        public static final int zmp_local_playlists_tc = 2131755807;
        public static final int zmp_metadata = 2131755808;
        public static final int zmp_more_shuffled_songs_from_x = 2131755809;
        public static final int zmp_more_songs_from_x = 2131755810;
        public static final int zmp_my_stations_tc = 2131755811;
        public static final int zmp_next = 2131755812;
        public static final int zmp_no_ads = 2131755813;
        public static final int zmp_no_content_for_container = 2131755814;
        public static final int zmp_no_favs_add_from_now_playing = 2131755815;
        public static final int zmp_no_history_play_something = 2131755816;
        public static final int zmp_no_interruptions = 2131755817;
        /**
         * Three variants share one stem and differ by suffix. The bare name at 2131755818 sorts
         * first, then the no_cast_devices and no_upnp_server forms at 2131755819 and 2131755820.
         */
        public static final int zmp_no_local_network_connection = 2131755818;
        public static final int zmp_no_local_network_connection_no_cast_devices = 2131755819;
        public static final int zmp_no_local_network_connection_no_upnp_server = 2131755820;
        public static final int zmp_no_matching_stations = 2131755821;
        public static final int zmp_no_matching_x_were_found = 2131755822;
        public static final int zmp_no_network_connection = 2131755823;
        public static final int zmp_no_playlists_found = 2131755824;
        public static final int zmp_no_search_results_search_not_supported = 2131755825;
        /**
         * Declared blank here, and its value is set in the static block.
         */
        public static final int zmp_no_songs_were_found;
        public static final int zmp_no_thanks = 2131755827;
        public static final int zmp_not_connected = 2131755828;
        public static final int zmp_not_signed_in_uc = 2131755829;
        public static final int zmp_offline__device = 2131755830;
        public static final int zmp_ok = 2131755831;
        public static final int zmp_oops_awry = 2131755832;
        public static final int zmp_other = 2131755833;
        public static final int zmp_password = 2131755834;
        public static final int zmp_permission_denied_media_store_provider = 2131755835;
        /**
         * zmp_playback at 2131755837 follows 2131755835 after one skipped value.
         */
        public static final int zmp_playback = 2131755837;
        public static final int zmp_playback_queue_is_empty = 2131755838;
        public static final int zmp_playing_from_x = 2131755839;
        public static final int zmp_playing_to = 2131755840;
        public static final int zmp_playlists_tc = 2131755841;
        public static final int zmp_please_enter_name_for_playlist = 2131755842;
        public static final int zmp_please_enter_stream_url = 2131755843;
        public static final int zmp_prefkey_help_translate_to_nnn = 2131755844;
        public static final int zmp_queued_songs = 2131755845;
        public static final int zmp_radios = 2131755846;
        public static final int zmp_rate = 2131755847;
        public static final int zmp_rate_this_station = 2131755848;
        public static final int zmp_reload = 2131755849;
        public static final int zmp_remove_bookmark = 2131755850;
        public static final int zmp_remove_from_my_stations = 2131755851;
        public static final int zmp_removed_from_favs = 2131755852;
        public static final int zmp_rename = 2131755853;
        public static final int zmp_rename_playlist = 2131755854;
        public static final int zmp_renderer = 2131755855;
        /**
         * off sorts before on, so zmp_repeat_is_off is 2131755857, one below zmp_repeat_is_on at
         * 2131755858. The shuffle pair follows the same pattern at 2131755873 and 2131755874.
         */
        public static final int zmp_repeat = 2131755856;
        public static final int zmp_repeat_is_off = 2131755857;
        public static final int zmp_repeat_is_on = 2131755858;
        public static final int zmp_replacing_songs_in_queue = 2131755859;
        public static final int zmp_reshuffle_queue = 2131755860;
        public static final int zmp_search_results_tc = 2131755861;
        public static final int zmp_searching_for_x = 2131755862;
        public static final int zmp_see_all_x = 2131755863;
        public static final int zmp_select_media_server = 2131755864;
        public static final int zmp_select_playback_device = 2131755865;
        public static final int zmp_send = 2131755866;
        public static final int zmp_send_feedback = 2131755867;
        public static final int zmp_setup = 2131755868;
        public static final int zmp_shoutcast_radio = 2131755869;
        public static final int zmp_shoutcast_radio_desc = 2131755870;
        public static final int zmp_show_password = 2131755871;
        public static final int zmp_shuffle = 2131755872;
        public static final int zmp_shuffle_is_off = 2131755873;
        public static final int zmp_shuffle_is_on = 2131755874;
        public static final int zmp_sign_in_tc = 2131755875;
        public static final int zmp_sign_out_tc = 2131755876;
        public static final int zmp_skip = 2131755877;
        public static final int zmp_skip_setup = 2131755878;
        public static final int zmp_song_details = 2131755879;
        public static final int zmp_song_details_tc = 2131755880;
        /**
         * Declared blank here, and its value is set in the static block.
         */
        public static final int zmp_songs_added_to_queue;
        public static final int zmp_songs_tc = 2131755883;
        public static final int zmp_sort = 2131755884;
        public static final int zmp_start = 2131755885;
        public static final int zmp_station_details_tc = 2131755886;
        public static final int zmp_station_name_opt = 2131755887;
        public static final int zmp_station_unavail_try_later = 2131755888;
        public static final int zmp_stop = 2131755889;
        public static final int zmp_stop_casting = 2131755890;
        public static final int zmp_stream_unavail_try_later = 2131755891;
        public static final int zmp_stream_url = 2131755892;
        public static final int zmp_success = 2131755893;
        public static final int zmp_thanks_for_upgrading_to_premium_etc = 2131755894;
        public static final int zmp_this_device_tc = 2131755895;
        public static final int zmp_this_local_playlist_empty = 2131755896;
        public static final int zmp_top_stations_tc = 2131755897;
        public static final int zmp_tuning_radio_station = 2131755898;
        public static final int zmp_unlimited = 2131755899;
        public static final int zmp_unreachable__device = 2131755900;
        public static final int zmp_upgrade_now = 2131755901;
        public static final int zmp_upgrade_to_premium_for_only_x_tc = 2131755902;
        public static final int zmp_upnp_cast_app_name_setup_titlecase = 2131755903;
        public static final int zmp_upnp_cast_setup_intro = 2131755904;
        public static final int zmp_upnp_cast_setup_intro_long = 2131755905;
        public static final int zmp_upnp_dlna = 2131755906;
        public static final int zmp_upnpserver_bind_failure_no_upnp_server = 2131755907;
        public static final int zmp_username = 2131755908;
        public static final int zmp_volume = 2131755909;
        /**
         * The x_more_ forms sort after zmp_volume, so zmp_x_more_shuffled_songs_from_x takes
         * 2131755910 and zmp_x_more_songs_from_x takes 2131755911. Their counterparts without the
         * leading x_ sit at 2131755809 and 2131755810.
         */
        public static final int zmp_x_more_shuffled_songs_from_x = 2131755910;
        public static final int zmp_x_more_songs_from_x = 2131755911;
        /**
         * zmp_x_song and zmp_x_songs are adjacent at 2131755912 and 2131755913. They are two
         * constants, and the caller decides which to use.
         */
        public static final int zmp_x_song = 2131755912;
        public static final int zmp_x_songs = 2131755913;
        public static final int zmp_year = 2131755914;
        public static final int zmp_you_have_already_upgraded_to_premium = 2131755915;
        public static final int zmp_you_have_not_created_local_playlists = 2131755916;
        public static final int zmp_your_playlists = 2131755917;
        /**
         * zmp_zooter_no_my_stations at 2131755919 is the highest ID here and
         * abc_action_bar_home_description at 2131755008 the lowest, a span of 911.
         */
        public static final int zmp_zooter_no_favs = 2131755918;
        public static final int zmp_zooter_no_my_stations = 2131755919;

        // Assigned at class initialization, so these are not inlined as compile-time constants.
        static {
            // Each blank final declared above must be assigned exactly once here, or the class
            // does not compile. Because these values are not constant expressions, the three
            // fields cannot be switch case labels or annotation element values. 2131755507 sits
            // between pref_key_queue_settings at 2131755500 and pref_key_upgrade_to_premium at
            // 2131755508.
            pref_key_save_queue_on_exit = 2131755507;
            // 2131755826 keeps the rising order between zmp_no_search_results_search_not_supported
            // at 2131755825 and zmp_no_thanks at 2131755827.
            zmp_no_songs_were_found = 2131755826;
            // 2131755881 sits one above zmp_song_details_tc at 2131755880, and 2131755882 is
            // skipped before zmp_songs_tc at 2131755883.
            zmp_songs_added_to_queue = 2131755881;
        }
    }

}
