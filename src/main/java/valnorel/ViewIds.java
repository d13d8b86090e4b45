/*
 * Holds named int constants, with no methods, no instance state and no required call order, so a
 * reader only ever fetches a fixed number by name. Each field is public, static, final and set
 * from an int literal, which makes it a compile-time constant: javac copies the number into each
 * class that reads it, and callers may use the names as switch case labels. The fields are laid
 * out mostly by name, not by value, so neighbouring lines often hold numbers far apart, while
 * numerically adjacent values are scattered across the file. A few valnorel-prefixed names sit out
 * of name order at the end.
 */
package valnorel;

/**
 * Declared final, so it cannot be subclassed, and every member is static, so nothing here depends
 * on an instance. Because values are inlined at compile time, editing a number here has no effect
 * on an already-compiled caller: if about_title moved away from 2131820693, a caller built earlier
 * would keep comparing against 2131820693 until it is recompiled. Keep names unique too; two names
 * with equal values would make a switch listing both fail to compile with a duplicate case label.
 */
public final class ViewIds {
    /**
     * The about_* values form one unbroken run from about_title (2131820693) to about_warning
     * (2131820702), ten numbers for ten names. Source order differs from value order:
     * about_brand_title (…698) is listed above about_manufacturer_title (…696). Within each pair
     * the title is one below its value partner: brand 698/699, manufacturer 696/697, model
     * 700/701.
     */
    public static final int about_brand_title = 2131820698;
    public static final int about_brand_value = 2131820699;
    public static final int about_manufacturer_title = 2131820696;
    public static final int about_manufacturer_value = 2131820697;
    public static final int about_model_title = 2131820700;
    public static final int about_model_value = 2131820701;
    public static final int about_revision = 2131820694;
    public static final int about_site = 2131820695;
    public static final int about_title = 2131820693;
    public static final int about_warning = 2131820702;
    /**
     * account_filter_header_container (…704) is one below account_filter_header (…705), so the
     * container comes first numerically. In the account_info_* run (706 to 709) hint_provider_id
     * (707) precedes hint_next_id (708), the reverse of the listed order.
     */
    public static final int account_filter_header = 2131820705;
    public static final int account_filter_header_container = 2131820704;
    public static final int account_info_fragment = 2131820706;
    public static final int account_info_hint_next_id = 2131820708;
    public static final int account_info_hint_provider_id = 2131820707;
    public static final int account_info_text_next_id = 2131820709;
    public static final int account_linear = 2131820854;
    public static final int account_list = 2131820728;
    public static final int account_list_row_id = 2131820716;
    /**
     * account_name_id (2131821014) and accountName (2131820718) are separate constants with
     * different values, as are account_status_id (…1015) and accountStatus (…719); an int that
     * equals one of them never equals the other, so pick the one the surrounding code actually
     * uses.
     */
    public static final int account_name_id = 2131821014;
    public static final int account_selection_name = 2131820726;
    public static final int account_selection_title = 2131820722;
    public static final int account_status_id = 2131821015;
    public static final int account_widget_icon = 2131821281;
    public static final int account_widget_name = 2131821282;
    public static final int accountName = 2131820718;
    public static final int accountStatus = 2131820719;
    public static final int accountType = 2131820879;
    public static final int accountUserName = 2131820880;
    public static final int accounts_sliding_tabs = 2131820714;
    public static final int action0 = 2131821023;
    public static final int action_bar = 2131820677;
    /**
     * The values from action_bar_activity_content (2131820544) through
     * view_tag_callcard_actual_height (2131820571) run consecutively and rise in the same order as
     * their names sort, for example decode 550, decode_failed 551, decode_succeeded 552. Inserting
     * a name into this run here does not shift the others, because each number is written out
     * literally.
     */
    public static final int action_bar_activity_content = 2131820544;
    public static final int action_bar_container = 2131820676;
    public static final int action_bar_dial_icon = 2131820730;
    public static final int action_bar_dialpad_fragment_id = 2131820918;
    public static final int action_bar_qr_icon = 2131821149;
    /**
     * action_bar_root (…672), action_mode_bar_stub (…673), action_mode_bar (…674),
     * decor_content_parent (…675), action_bar_container (…676), action_bar (…677),
     * action_context_bar (…678) and edit_query (…679) are contiguous, but their value order
     * differs from name order. Refer to each by name rather than stepping from one value to the
     * next.
     */
    public static final int action_bar_root = 2131820672;
    public static final int action_bar_spinner = 2131820545;
    public static final int action_bar_subtitle = 2131820643;
    public static final int action_bar_title = 2131820642;
    /**
     * action_bar_top_container_id (…1146), action_bar_top_collapsed_id (…1147),
     * action_bar_top_text_id (…1148), action_bar_qr_icon (…1149) and subtitle (…1150) are
     * consecutive, although the source spreads them across two places in the listing.
     */
    public static final int action_bar_top_collapsed_id = 2131821147;
    public static final int action_bar_top_container_id = 2131821146;
    public static final int action_bar_top_text_id = 2131821148;
    public static final int action_container = 2131821020;
    public static final int action_context_bar = 2131820678;
    public static final int action_divider = 2131821027;
    public static final int action_image = 2131821021;
    public static final int action_menu_divider = 2131820546;
    public static final int action_menu_presenter = 2131820547;
    public static final int action_mode_bar = 2131820674;
    public static final int action_mode_bar_stub = 2131820673;
    public static final int action_mode_close_button = 2131820644;
    public static final int action_text = 2131821022;
    public static final int activity_chooser_view_content = 2131820645;
    public static final int activity_overlay = 2131820748;
    public static final int activity_valnorel_preference_container = 2131820737;
    public static final int add = 2131820595;
    public static final int add_account_lock = 2131820711;
    public static final int add_button_id = 2131820768;
    public static final int add_to_existing_contact_action = 2131820826;
    public static final int adjust_height = 2131820622;
    public static final int adjust_width = 2131820623;
    public static final int agree_button = 2131821101;
    public static final int alertTitle = 2131820665;
    public static final int all = 2131820577;
    public static final int alphaView = 2131821065;
    public static final int always = 2131820624;
    /**
     * answerButton (2131820548) and rejectButton (2131820559) both fall inside the low consecutive
     * run described above, eleven apart. Neither is numerically near the call-control buttons such
     * as audio_button_id.
     */
    public static final int answerButton = 2131820548;
    public static final int answer_and_dialpad_container_id = 2131820784;
    public static final int apply_theme = 2131821294;
    /**
     * The call-control buttons run from bottom_buttons_id (…758) through
     * manage_video_call_conference_button_id (…774): audio 759, mute 760, dialpad 761, hold 762,
     * swap 763, change_to_video 764, downgrade_to_audio 765, show_calllist 766, pause_video 767,
     * add 768, transfer 769, call_statistics 770, call_record 771, merge 772, overflow 773.
     */
    public static final int audio_button_id = 2131820759;
    public static final int audio_issues = 2131821132;
    /**
     * The audio_mode_* values are consecutive: speaker 2131821295, earpiece 2131821296,
     * wired_headset 2131821297, bluetooth 2131821298. The source lists bluetooth first, but it is
     * last by value, so code must name each mode rather than assume an order.
     * audio_mode_bluetooth_id is also distinct from bluetooth_item_id (…1287).
     */
    public static final int audio_mode_bluetooth_id = 2131821298;
    public static final int audio_mode_earpiece_id = 2131821296;
    public static final int audio_mode_speaker_id = 2131821295;
    public static final int audio_mode_wired_headset_id = 2131821297;
    public static final int auto = 2131820602;
    public static final int auto_focus = 2131820549;
    public static final int avatar = 2131820884;
    /**
     * Input statistics put each label one below its value (averageInputBitrate 2131821193, value
     * 2131821194). averageOutputBitrate reverses this: its value constant is 2131821203 and its
     * label 2131821204. Code must not derive a value id as label + 1.
     */
    public static final int averageInputBitrate = 2131821193;
    public static final int averageInputBitrateValue = 2131821194;
    public static final int averageOutputBitrate = 2131821204;
    public static final int averageOutputBitrateValue = 2131821203;
    public static final int backButton = 2131820840;
    /**
     * background_call_info_id (…753), background_call_video_call_icon_id (…754),
     * background_call_name_id (…755) and background_call_status_id (…756) are consecutive. The
     * video icon sits between info and name numerically, not in the listed order.
     */
    public static final int background_call_info_id = 2131820753;
    public static final int background_call_name_id = 2131820755;
    public static final int background_call_status_id = 2131820756;
    public static final int background_call_video_call_icon_id = 2131820754;
    public static final int background_item_id = 2131821283;
    public static final int balance_view = 2131821016;
    public static final int basic = 2131820578;
    public static final int beginning = 2131820620;
    /**
     * The *_item_id run is background_item 1283, item_icon 1284, compound_background_item 1285,
     * more_indicator_item 1286, bluetooth_item 1287, handset_item 1288, speakerphone_item 1289
     * (each prefixed 213182). These are separate from the audio_mode_* constants, which start at
     * 1295.
     */
    public static final int bluetooth_item_id = 2131821287;
    public static final int bottom = 2131820603;
    public static final int bottom_buttons_id = 2131820758;
    public static final int bottom_category_divider = 2131821068;
    public static final int bottom_panel = 2131820859;
    public static final int buttonPanel = 2131820652;
    /**
     * button_divider (…1071) sits just below button_1 (…1072) and button_2 (…1073). It is preceded
     * by top_category_divider 1067, bottom_category_divider 1068, content_wrapper 1069 and content
     * 1070.
     */
    public static final int button_1 = 2131821072;
    public static final int button_2 = 2131821073;
    public static final int button_cancel = 2131820963;
    public static final int button_create_account_id = 2131820986;
    public static final int button_divider = 2131821071;
    public static final int button_get_configuration = 2131821113;
    public static final int button_get_now = 2131820962;
    public static final int button_login_id = 2131820984;
    public static final int button_rates = 2131821112;
    public static final int button_signup = 2131821111;
    /**
     * The call_detail values run from call_detail_id (…787) to full_network_statistics_id (…803).
     * call_detail_history_stats_id (…799) and inflated_call_detail_history_stats_id (…800) are
     * adjacent but distinct; comparing against one never matches the other.
     */
    public static final int call_back_id = 2131820793;
    public static final int call_button_fragment_id = 2131820776;
    public static final int call_card_buttons_delimiter_id = 2131820783;
    public static final int call_card_content_id = 2131820777;
    public static final int call_detail_call_log_list_id = 2131820794;
    public static final int call_detail_caller_name_id = 2131820791;
    public static final int call_detail_caller_number_id = 2131820792;
    public static final int call_detail_history_stats_id = 2131820799;
    public static final int call_detail_id = 2131820787;
    public static final int call_detail_quick_contact_photo_id = 2131820790;
    public static final int call_detail_toolbar = 2131820788;
    public static final int call_list_panel_id = 2131820804;
    public static final int call_log_frame_id = 2131820806;
    public static final int call_log_item_action_container_id = 2131820823;
    public static final int call_log_item_actions_id = 2131820822;
    /**
     * call_log_item_actions_stub_id (…821) is one below call_log_item_actions_id (…822); they are
     * separate numbers. The wider call_log block spans call_log_list_item_id (…809) to
     * call_log_listview_footer_id (…830) and includes video_call_action and presence_icon_id,
     * despite their names.
     */
    public static final int call_log_item_actions_stub_id = 2131820821;
    public static final int call_log_item_call_back_action_id = 2131820814;
    public static final int call_log_item_call_type_icons_id = 2131820818;
    public static final int call_log_item_call_type_id = 2131820817;
    public static final int call_log_item_date_id = 2131820819;
    public static final int call_log_item_day_group_label_id = 2131820810;
    public static final int call_log_item_details_action_id = 2131820828;
    public static final int call_log_item_presence_stub_id = 2131820815;
    public static final int call_log_item_primary_contact_view_id = 2131820812;
    public static final int call_log_item_quick_contact_photo_id = 2131820813;
    public static final int call_log_item_send_message_action_id = 2131820827;
    public static final int call_log_list_item_id = 2131820809;
    public static final int call_log_listview_footer_id = 2131820830;
    public static final int call_log_name_id = 2131820816;
    public static final int call_log_pager_id = 2131820808;
    public static final int call_log_row_id = 2131820811;
    public static final int call_log_toolbar = 2131820807;
    public static final int call_record_id = 2131820771;
    public static final int call_state_button_id = 2131821086;
    public static final int call_state_label_id = 2131821088;
    public static final int call_statistics_id = 2131820770;
    public static final int call_transfer_list_view = 2131820833;
    public static final int call_type_icon_id = 2131820795;
    public static final int call_type_text_id = 2131820796;
    public static final int callerPhoto = 2131820863;
    public static final int caller_information_id = 2131820789;
    public static final int caller_name_id = 2131820864;
    public static final int caller_number_id = 2131820865;
    public static final int caller_number_type_id = 2131820866;
    /**
     * Several names carry a cancel meaning, each with its own value: cancel 2131821124,
     * cancelButton 2131820874, cancel_action 2131821024, button_cancel 2131820963,
     * cancel_delete_call 2131821045. An id equal to one of them never equals the others.
     */
    public static final int cancel = 2131821124;
    public static final int cancelButton = 2131820874;
    public static final int cancel_action = 2131821024;
    public static final int cancel_delete_call = 2131821045;
    public static final int catalogItemDesc = 2131821084;
    public static final int catalogItemName = 2131821082;
    public static final int catalogItemPurchaseButton = 2131821083;
    public static final int catalogListView = 2131821081;
    /**
     * bottom (…603), center (…604), center_horizontal (…605), center_vertical (…606), end (…607),
     * fill_vertical (…608), left (…609), right (…610), start (…611) and top (…612) rise in name
     * order. fill (…617) and fill_horizontal (…618) lie outside that run, so the three fill names
     * do not form one range.
     */
    public static final int center = 2131820604;
    public static final int center_horizontal = 2131820605;
    public static final int center_vertical = 2131820606;
    public static final int change_camera_direction = 2131821239;
    public static final int change_to_video_button_id = 2131820764;
    public static final int chains = 2131820579;
    public static final int checkbox = 2131820668;
    public static final int checkbox_layout = 2131821233;
    public static final int checkbox_use_id = 2131821048;
    public static final int choose_provider_fragment = 2131820843;
    public static final int choose_provider_text_id = 2131820844;
    public static final int chronometer = 2131821032;
    public static final int circle_with_indicator = 2131821225;
    public static final int clear_test_purchases_button_id = 2131821080;
    public static final int clip_horizontal = 2131820615;
    public static final int clip_vertical = 2131820616;
    /**
     * codec_list (…846), codecItemGrabberIconId (…847), codec_item_row_id (…848), codecItemNameId
     * (…849), codecItemIsActiveId (…850) and codec_lock (…851) are consecutive, even though their
     * mixed naming styles scatter them through the name-sorted listing.
     */
    public static final int codecItemGrabberIconId = 2131820847;
    public static final int codecItemIsActiveId = 2131820850;
    public static final int codecItemNameId = 2131820849;
    public static final int codec_and_account_name_id = 2131820802;
    public static final int codec_item_row_id = 2131820848;
    public static final int codec_list = 2131820846;
    public static final int codec_lock = 2131820851;
    public static final int collapseActionView = 2131820625;
    public static final int colorPreview = 2131820853;
    public static final int compound_background_item_id = 2131821285;
    public static final int conference_caller_disconnect_id = 2131820868;
    public static final int conference_caller_separate_id = 2131820867;
    public static final int config_image_arrow_id = 2131820871;
    public static final int config_image_item_id = 2131820869;
    public static final int config_text_item_id = 2131820870;
    public static final int confirmButtonsContainer = 2131820872;
    public static final int contact_detail_list_padding = 2131820875;
    /**
     * The contact tile values run contact_tile_id 1054, contact_favorite_card_id 1055,
     * contact_tile_image_id 1056, shadow_overlay 1057, contact_tile_name_id 1058,
     * contact_star_icon_id 1059, contact_tile_phone_type_id 1060, contact_tile_push_state_id 1061
     * (each prefixed 213182). contact_tile_frame (…1172) and contact_tile_list (…1173) are far
     * away.
     */
    public static final int contact_favorite_card_id = 2131821055;
    public static final int contact_star_icon_id = 2131821059;
    public static final int contact_tile_drag_shadow_overlay = 2131820749;
    public static final int contact_tile_frame = 2131821172;
    public static final int contact_tile_id = 2131821054;
    public static final int contact_tile_image_id = 2131821056;
    public static final int contact_tile_list = 2131821173;
    public static final int contact_tile_name_id = 2131821058;
    public static final int contact_tile_phone_type_id = 2131821060;
    public static final int contact_tile_push_state_id = 2131821061;
    public static final int container = 2131820738;
    public static final int content = 2131821070;
    public static final int contentPanel = 2131820655;
    public static final int content_wrapper = 2131821069;
    public static final int conversationListView = 2131820889;
    public static final int conversation_account = 2131820855;
    public static final int conversation_item_date_id = 2131820887;
    public static final int conversation_item_from_id = 2131820886;
    public static final int conversation_item_subject_id = 2131820888;
    public static final int count = 2131820944;
    public static final int count_down_time_left = 2131820837;
    public static final int countryName = 2131821252;
    public static final int countryNameLayout = 2131821251;
    public static final int country_adapter_item_text = 2131820891;
    public static final int country_adapter_list_view = 2131820892;
    public static final int country_list = 2131820845;
    public static final int country_name_id = 2131820895;
    public static final int country_providers_list = 2131820897;
    public static final int create_new_contact_action = 2131820825;
    /**
     * Each current* statistic has a value constant one above its label, for example
     * currentInputBitrate 2131821191 and currentInputBitrateValue 2131821192.
     * currentOutgoingInterarrivalJitterMs (…1210) is separated from the input jitter pair
     * (…1207/1208) by outgoing_title (…1209).
     */
    public static final int currentInputBitrate = 2131821191;
    public static final int currentInputBitrateValue = 2131821192;
    public static final int currentInputJitterMs = 2131821207;
    public static final int currentInputJitterMsValue = 2131821208;
    public static final int currentInputLossPermill = 2131821205;
    public static final int currentInputLossPermillValue = 2131821206;
    public static final int currentOutgoingInterarrivalJitterMs = 2131821210;
    public static final int currentOutgoingInterarrivalJitterMsValue = 2131821211;
    public static final int currentOutputBitrate = 2131821201;
    public static final int currentOutputBitrateValue = 2131821202;
    public static final int currentPacketsLostPermil = 2131821212;
    public static final int currentPacketsLostPermilValue = 2131821213;
    public static final int currentRoundtripTimeMs = 2131821214;
    public static final int currentRoundtripTimeMsValue = 2131821215;
    public static final int current_provider_logo = 2131821118;
    public static final int custom = 2131820662;
    public static final int customPanel = 2131820661;
    public static final int customTextView = 2131820953;
    public static final int custom_menu_item_lock = 2131821003;
    public static final int custom_menu_item_title = 2131821002;
    public static final int custom_preference_layout_summary = 2131820751;
    public static final int custom_preference_layout_title = 2131820750;
    public static final int dark = 2131820632;
    public static final int date_id = 2131820797;
    public static final int date_view = 2131821008;
    public static final int deactivation_button = 2131820900;
    public static final int deactivation_msg = 2131820899;
    /**
     * decode, decode_failed and decode_succeeded share a prefix and sit in consecutive slots 550
     * to 552, but they are independent int constants; no arithmetic relation between them is
     * relied on by anything shown.
     */
    public static final int decode = 2131820550;
    public static final int decode_failed = 2131820551;
    public static final int decode_succeeded = 2131820552;
    public static final int decor_content_parent = 2131820675;
    public static final int default_account_selection_isDefaultAccount = 2131820725;
    public static final int default_account_selection_statusIcon = 2131820727;
    public static final int default_activity_button = 2131820648;
    public static final int deleteButton = 2131820942;
    public static final int delete_all_id = 2131821293;
    public static final int delete_all_threads = 2131820883;
    public static final int delete_single_thread = 2131820882;
    public static final int delivered_indicator = 2131821009;
    public static final int design_bottom_sheet = 2131820904;
    public static final int design_menu_item_action_area = 2131820911;
    public static final int design_menu_item_action_area_stub = 2131820910;
    public static final int design_menu_item_text = 2131820909;
    public static final int design_navigation_view = 2131820908;
    public static final int detection_fragment = 2131820913;
    public static final int dialog_list = 2131821076;
    /**
     * dialpad (2131820930) lies inside the digit-key run, between zero (…929) and two (…931).
     * dialpad_view (…939) and dialpad_view_id (…921) are two different constants with unrelated
     * values.
     */
    public static final int dialpad = 2131820930;
    public static final int dialpad_button_id = 2131820761;
    public static final int dialpad_fragment_space_id = 2131820922;
    /**
     * dialpad_key_number (…923) is one below dialpad_key_letters (…924). dialpad_key_voicemail
     * (…926) sits between one (…925) and pound (…927), not next to the other dialpad_key_* names.
     */
    public static final int dialpad_key_letters = 2131820924;
    public static final int dialpad_key_number = 2131820923;
    public static final int dialpad_key_voicemail = 2131820926;
    public static final int dialpad_layout_id = 2131820919;
    public static final int dialpad_view = 2131820939;
    public static final int dialpad_view_id = 2131820921;
    public static final int digits = 2131820941;
    public static final int digits_container = 2131820940;
    public static final int disableHome = 2131820584;
    public static final int display_name = 2131820945;
    public static final int do_not_show_button = 2131820948;
    public static final int downgrade_to_audio_button_id = 2131820765;
    public static final int download_valnorel = 2131820946;
    public static final int drawer_layout_id = 2131820731;
    public static final int dtmf_twelve_key_dialer_view_id = 2131820971;
    public static final int duration_id = 2131820798;
    public static final int edit_query = 2131820679;
    /**
     * Each edittext_* constant pairs by name with a textinputlayout_* one, but the gaps vary:
     * authentication_username 1049/1050 and outbound_proxy 1051/1052 are adjacent (layout first),
     * hostname is 968/969, while username is 990/993 and password 985/994 (each prefixed 213182).
     * A value for one cannot be computed from its partner.
     */
    public static final int edittext_authentication_username_id = 2131821050;
    public static final int edittext_hostname_id = 2131820969;
    public static final int edittext_outbound_proxy_id = 2131821052;
    public static final int edittext_password_id = 2131820994;
    public static final int edittext_username_id = 2131820993;
    public static final int eight = 2131820937;
    public static final int elapsed_time_id = 2131821095;
    public static final int embedded_text_editor = 2131820860;
    public static final int empty = 2131820890;
    public static final int emptyPanel = 2131820957;
    public static final int emptySearchListView = 2131821141;
    public static final int empty_list_view = 2131820740;
    public static final int empty_list_view_action_id = 2131820952;
    public static final int empty_list_view_image_id = 2131820950;
    public static final int empty_list_view_message_id = 2131820951;
    public static final int end = 2131820607;
    public static final int end_padder = 2131821042;
    public static final int enterAlways = 2131820590;
    public static final int enterAlwaysCollapsed = 2131820591;
    public static final int error_list = 2131821119;
    public static final int error_msg = 2131821120;
    public static final int existing_user_dialog_log_in_button = 2131821123;
    public static final int existing_user_dialog_password = 2131821122;
    public static final int existing_user_dialog_user = 2131821121;
    public static final int exitUntilCollapsed = 2131820592;
    public static final int expand_activities_button = 2131820646;
    public static final int expanded_menu = 2131820667;
    public static final int fab = 2131820710;
    /**
     * The social constants come in consecutive triples ordered base, _image, _text: facebook 1163
     * to 1165, twitter 1166 to 1168, instagram 1169 to 1171 (each prefixed 213182). By value the
     * order is facebook, twitter, instagram, unlike the name order.
     */
    public static final int facebook = 2131821163;
    public static final int facebook_image = 2131821164;
    public static final int facebook_text = 2131821165;
    public static final int fill = 2131820617;
    public static final int fill_horizontal = 2131820618;
    public static final int fill_parent = 2131820640;
    public static final int fill_vertical = 2131820608;
    public static final int five = 2131820934;
    public static final int fixed = 2131820634;
    public static final int flag_image_id = 2131820894;
    public static final int fling = 2131820636;
    public static final int floating_action_button = 2131820746;
    public static final int floating_action_button_container = 2131820745;
    public static final int floating_end_call_action_button_container_id = 2131820785;
    public static final int floating_end_call_action_button_id = 2131820786;
    public static final int four = 2131820933;
    public static final int full_network_statistics_id = 2131820803;
    public static final int get_valnorel_gold_button = 2131821258;
    public static final int glow_pad_view_id = 2131820741;
    /**
     * guideline (…992), guideline2 (…991) and guideline3 (…979) fall as the suffix rises, so the
     * number in the name does not show the value order.
     */
    public static final int guideline = 2131820992;
    public static final int guideline2 = 2131820991;
    public static final int guideline3 = 2131820979;
    public static final int handset_item_id = 2131821288;
    public static final int header_logo = 2131821110;
    public static final int header_provider_name = 2131821108;
    public static final int held_call_disconnect_id = 2131820965;
    public static final int held_call_layout_id = 2131820964;
    public static final int hexEdit = 2131821066;
    public static final int history = 2131820858;
    public static final int hold_button_id = 2131820762;
    public static final int home = 2131820553;
    public static final int homeAsUp = 2131820585;
    public static final int hostname_fragment = 2131820966;
    public static final int html_text = 2131821103;
    public static final int hueSatView = 2131821063;
    public static final int icon = 2131820650;
    public static final int icon_group = 2131821037;
    public static final int icon_only = 2131820629;
    public static final int ifRoom = 2131820626;
    public static final int image = 2131820647;
    /**
     * imageButton_play_recording (…1138) and imageButton_send_recording (…1139) follow
     * recipients_editor (…1136) and recorded_call_name (…1137) in value. recording_text (…831) and
     * recording_view_stub (…1096) are far from them.
     */
    public static final int imageButton_play_recording = 2131821138;
    public static final int imageButton_send_recording = 2131821139;
    public static final int imageview_logo_id = 2131820987;
    public static final int imageview_qr_id = 2131820988;
    public static final int inflated_call_detail_history_stats_id = 2131820800;
    public static final int info = 2131821033;
    public static final int instagram = 2131821169;
    public static final int instagram_image = 2131821170;
    public static final int instagram_text = 2131821171;
    public static final int isDefaultAccount = 2131820720;
    public static final int item_icon_id = 2131821284;
    public static final int item_touch_helper_previous_elevation = 2131820554;
    public static final int label = 2131820943;
    public static final int label_and_number_id = 2131821092;
    public static final int label_id = 2131821093;
    public static final int largeLabel = 2131820902;
    public static final int launch_product_query = 2131820555;
    public static final int left = 2131820609;
    public static final int leftSpacer = 2131820958;
    public static final int light = 2131820633;
    public static final int line1 = 2131821038;
    public static final int line3 = 2131821040;
    public static final int linearlayout_unlock_message_id = 2131821230;
    public static final int link_view = 2131820838;
    public static final int listMode = 2131820581;
    public static final int list_card = 2131820876;
    public static final int list_image_id = 2131821078;
    public static final int list_item = 2131820649;
    public static final int list_textview_id = 2131821077;
    public static final int lists_pager_header = 2131821243;
    public static final int listview_protocol_transport_id = 2131820915;
    public static final int lock = 2131821162;
    public static final int login_main_fragment = 2131820983;
    public static final int main = 2131820972;
    public static final int main_activity_frame_id = 2131820742;
    /**
     * main_activity_frame_id (…742), main_container (…743) and main_frame (…744) are consecutive,
     * followed by floating_action_button_container (…745) and floating_action_button (…746). The
     * constant named main (…972) is unrelated to this run.
     */
    public static final int main_container = 2131820743;
    public static final int main_frame = 2131820744;
    public static final int manage_conference_button_image_id = 2131820996;
    public static final int manage_conference_button_label_id = 2131820997;
    public static final int manage_conference_call_button_id = 2131820995;
    public static final int manage_conference_call_button_layout_id = 2131820782;
    public static final int manage_held_call_list_button_id = 2131820998;
    public static final int manage_held_call_list_button_image_id = 2131820999;
    public static final int manage_held_call_list_button_label_id = 2131821000;
    public static final int manage_video_call_conference_button_id = 2131820774;
    public static final int mascot = 2131821100;
    /**
     * visible (…1290) is one below masked (…1291), the reverse of their listed order.
     * delete_all_id (…1293) follows at …1293 after menu_remove_from_call_log (…1292).
     */
    public static final int masked = 2131821291;
    /**
     * fill_parent (…640) and match_parent (…641) are adjacent but distinct values; code checking
     * for one never sees the other.
     */
    public static final int match_parent = 2131820641;
    public static final int media_actions = 2131821026;
    public static final int menu_item_id = 2131821001;
    public static final int menu_remove_from_call_log = 2131821292;
    public static final int merge_button_id = 2131820772;
    public static final int message = 2131820956;
    public static final int messagePanel = 2131820955;
    public static final int message_block = 2131821006;
    public static final int middle = 2131820621;
    public static final int mini = 2131820619;
    public static final int mms_layout_view_parent = 2131821005;
    public static final int more = 2131821240;
    public static final int moreButton = 2131820841;
    public static final int moreText = 2131820842;
    public static final int more_indicator_item_id = 2131821286;
    public static final int msg_list_item_recv = 2131821004;
    public static final int msg_list_item_send = 2131821010;
    public static final int multiply = 2131820596;
    public static final int mute_button_id = 2131820760;
    public static final int my_toolbar = 2131820692;
    public static final int name_id = 2131821089;
    public static final int navigation_header = 2131821013;
    public static final int navigation_header_container = 2131820907;
    public static final int navigation_header_main = 2131821012;
    public static final int navigation_list_id = 2131820733;
    public static final int navigation_view_id = 2131820732;
    public static final int negButton = 2131820959;
    public static final int networkStatistics = 2131821175;
    public static final int network_option_summary = 2131821219;
    public static final int network_option_title = 2131821218;
    public static final int network_quality_id = 2131820801;
    public static final int network_quality_level_id = 2131821090;
    /**
     * The network_statistics values between 1176 and 1186 are not all contiguous with one another:
     * codec_layout 1176, codec_label 1177, codec_type 1178, sample_rate 1179, sample_rate_label
     * 1180, sample_rate_value 1181, security_layout 1182, then totalInputPackets 1183 and its
     * value 1184, then security_text 1185 and security_icon 1186 (each prefixed 213182).
     */
    public static final int network_statistics_codec_label = 2131821177;
    public static final int network_statistics_codec_layout = 2131821176;
    public static final int network_statistics_codec_type = 2131821178;
    public static final int network_statistics_sample_rate = 2131821179;
    public static final int network_statistics_sample_rate_label = 2131821180;
    public static final int network_statistics_sample_rate_value = 2131821181;
    public static final int network_statistics_security_icon = 2131821186;
    public static final int network_statistics_security_layout = 2131821182;
    public static final int network_statistics_security_text = 2131821185;
    public static final int never = 2131820627;
    public static final int newAvatar = 2131820885;
    public static final int new_interface_img = 2131821017;
    public static final int new_interface_text = 2131821019;
    public static final int new_interface_title = 2131821018;
    public static final int nine = 2131820938;
    public static final int none = 2131820580;
    public static final int normal = 2131820582;
    public static final int notification_background = 2131821035;
    public static final int notification_main_column = 2131821029;
    public static final int notification_main_column_container = 2131821028;
    public static final int ok_button = 2131820947;
    public static final int ok_cancel_buttons = 2131821043;
    public static final int ok_delete_call = 2131821046;
    /**
     * The digit constants do not rise with the digit: one is 2131820925, zero 2131820929, and two
     * through nine are 2131820931 through 2131820938. Computing one + (d − 1) for d = 2 gives
     * 2131820926, which is dialpad_key_voicemail, not two. Map each digit explicitly.
     */
    public static final int one = 2131820925;
    public static final int one_way_audio = 2131821133;
    public static final int optional_parameters_fragment = 2131821047;
    public static final int other = 2131821135;
    public static final int outgoing_call_animation_circle_id = 2131821053;
    public static final int outgoing_title = 2131821209;
    public static final int overflow_button_id = 2131820773;
    public static final int packed = 2131820575;
    public static final int parallax = 2131820613;
    public static final int parent = 2131820572;
    public static final int parentPanel = 2131820654;
    public static final int participant_list_id = 2131820805;
    /**
     * password (…1235) and username (…1234) are adjacent, with username lower. They differ from
     * edittext_password_id (…994), edittext_username_id (…993) and existing_user_dialog_password
     * (…1122).
     */
    public static final int password = 2131821235;
    public static final int pause_video_button_id = 2131820767;
    public static final int phone_number_id = 2131821094;
    public static final int photo_id = 2131820778;
    public static final int pin = 2131820614;
    public static final int pinned_header_list_layout = 2131820739;
    public static final int pinned_header_list_layout_id = 2131820877;
    public static final int posButton = 2131820960;
    public static final int pound = 2131820927;
    public static final int premium_lock = 2131820752;
    public static final int presence_icon_id = 2131820829;
    public static final int preview_view = 2131820834;
    public static final int price_rate_stub_view = 2131820729;
    public static final int primary_action_button_id = 2131820820;
    public static final int primary_call_banner_id = 2131821085;
    public static final int primary_call_info_container_id = 2131820775;
    public static final int privacy_policy_container = 2131821097;
    public static final int privacy_policy_terms_activity = 2131821098;
    public static final int proceedButton = 2131820839;
    public static final int progressBar = 2131821114;
    /**
     * progress_bar (…781), progressBar (…1114), progress_spinner_id (…780), progress_circular
     * (…556) and progress_horizontal (…557) are five distinct numbers; the spelling decides which
     * one a caller gets.
     */
    public static final int progress_bar = 2131820781;
    public static final int progress_circular = 2131820556;
    public static final int progress_detection_status_id = 2131820981;
    public static final int progress_horizontal = 2131820557;
    public static final int progress_spinner_id = 2131820780;
    public static final int provider_bottom_msg = 2131821254;
    public static final int provider_display_name = 2131821117;
    public static final int provider_fragment_layout = 2131821107;
    public static final int provider_info_layout = 2131821115;
    public static final int provider_name = 2131821116;
    public static final int providers_count_id = 2131820896;
    public static final int providers_search = 2131821250;
    public static final int quit = 2131820558;
    public static final int radio = 2131820670;
    public static final int radioButton = 2131820881;
    public static final int radiobutton_protocol_transport_union_id = 2131820978;
    /**
     * The rating buttons rise in the order yes (…1126), yes_but_no (…1127), no (…1128), followed
     * by rating_email_from (…1129) and rating_mail_body (…1130). The listed order, with no first,
     * does not match.
     */
    public static final int rating_button_no = 2131821128;
    public static final int rating_button_yes = 2131821126;
    public static final int rating_button_yes_but_no = 2131821127;
    public static final int rating_email_from = 2131821129;
    public static final int rating_mail_body = 2131821130;
    public static final int recipients_editor = 2131821136;
    public static final int recipients_editor_stub = 2131820857;
    public static final int recipients_subject_linear = 2131820856;
    public static final int record_all_calls_checkbox = 2131820832;
    public static final int recorded_call_name = 2131821137;
    public static final int recording_text = 2131820831;
    public static final int recording_view_stub = 2131821096;
    public static final int rejectButton = 2131820559;
    public static final int remove_view_content_id = 2131820975;
    public static final int remove_view_icon_id = 2131820976;
    public static final int remove_view_id = 2131820974;
    public static final int remove_view_text_id = 2131820977;
    public static final int restart_preview = 2131820560;
    public static final int return_scan_result = 2131820561;
    public static final int right = 2131820610;
    public static final int rightSpacer = 2131820961;
    public static final int right_icon = 2131821034;
    public static final int right_side = 2131821030;
    public static final int row_layout = 2131820893;
    public static final int saveButton = 2131820873;
    public static final int screen = 2131820597;
    public static final int screen_main = 2131821079;
    /**
     * screen_wait (…1104), screen_wait_progressbar (…1105) and screen_wait_text (…1106) are
     * consecutive. The provider block that follows runs up to current_provider_logo (…1118), with
     * error_list (…1119) and error_msg (…1120) after it.
     */
    public static final int screen_wait = 2131821104;
    public static final int screen_wait_progressbar = 2131821105;
    public static final int screen_wait_text = 2131821106;
    public static final int scroll = 2131820593;
    public static final int scrollIndicatorDown = 2131820660;
    public static final int scrollIndicatorUp = 2131820656;
    public static final int scrollView = 2131820657;
    public static final int scrollable = 2131820635;
    public static final int searchListView = 2131821140;
    /**
     * search_back_button (…1143) belongs to a later run with searchListView 1140,
     * emptySearchListView 1141, search_box_expanded 1142, search_view_id 1144 and
     * search_close_button 1145. It is separate from the search_bar (…680) to search_voice_btn
     * (…690) run.
     */
    public static final int search_back_button = 2131821143;
    public static final int search_badge = 2131820681;
    public static final int search_bar = 2131820680;
    public static final int search_book_contents_failed = 2131820562;
    public static final int search_book_contents_succeeded = 2131820563;
    public static final int search_box_expanded = 2131821142;
    public static final int search_button = 2131820682;
    /**
     * search_close_btn (2131820687) and search_close_button (2131821145) differ only in the last
     * word yet hold different values; an id matching one never matches the other.
     */
    public static final int search_close_btn = 2131820687;
    public static final int search_close_button = 2131821145;
    public static final int search_edit_frame = 2131820683;
    public static final int search_go_btn = 2131820689;
    public static final int search_mag_icon = 2131820684;
    public static final int search_plate = 2131820685;
    public static final int search_progress = 2131820878;
    public static final int search_src_text = 2131820686;
    public static final int search_view_id = 2131821144;
    public static final int search_voice_btn = 2131820690;
    /**
     * The secondary_call_* run is info 1151, icon 1152, video_call_icon 1153, conference_call_icon
     * 1154, name 1155, status 1156 (each prefixed 213182). Compared with the background_call_*
     * run, it adds two icon slots, so offsets from the info id differ between the two sets.
     */
    public static final int secondary_call_conference_call_icon_id = 2131821154;
    public static final int secondary_call_icon_id = 2131821152;
    public static final int secondary_call_info_id = 2131821151;
    public static final int secondary_call_name_id = 2131821155;
    public static final int secondary_call_status_id = 2131821156;
    public static final int secondary_call_video_call_icon_id = 2131821153;
    public static final int security_level_id = 2131821091;
    /**
     * seekbar_value (…1074) is one below seekbar (…1075), and both follow button_2 (…1073).
     * valnorelGoldSeekBar (…1279) is a separate constant.
     */
    public static final int seekbar = 2131821075;
    public static final int seekbar_value = 2131821074;
    public static final int select_account = 2131821264;
    public static final int select_default_account = 2131820724;
    public static final int select_dialog_listview = 2131820691;
    public static final int send_button = 2131820861;
    public static final int send_button_layout = 2131820862;
    public static final int set_presence = 2131820712;
    public static final int set_presence_icon = 2131820713;
    public static final int set_primary_id = 2131821157;
    public static final int set_user_presence_list = 2131821158;
    public static final int settings_container = 2131820721;
    public static final int settings_list = 2131820736;
    public static final int settings_name = 2131821161;
    public static final int seven = 2131820936;
    public static final int shadow_overlay = 2131821057;
    public static final int shortcut = 2131820669;
    public static final int showCustom = 2131820586;
    public static final int showHome = 2131820587;
    public static final int showTitle = 2131820588;
    public static final int show_calllist_button_id = 2131820766;
    public static final int show_more = 2131820898;
    public static final int signup = 2131821125;
    public static final int six = 2131820935;
    public static final int skip_text = 2131821259;
    public static final int slide = 2131820637;
    public static final int slideLeft = 2131820638;
    public static final int slideRight = 2131820639;
    public static final int sliding_tabs_preview = 2131821224;
    public static final int smallLabel = 2131820901;
    public static final int snackbar_action = 2131820906;
    public static final int snackbar_text = 2131820905;
    public static final int snap = 2131820594;
    public static final int spacer = 2131820653;
    public static final int spacer_id = 2131820920;
    public static final int speakerphone_item_id = 2131821289;
    public static final int splash_id = 2131820747;
    public static final int split_action_bar = 2131820564;
    public static final int spread = 2131820573;
    public static final int spread_inside = 2131820576;
    public static final int src_atop = 2131820598;
    public static final int src_in = 2131820599;
    public static final int src_over = 2131820600;
    public static final int standard = 2131820630;
    public static final int star = 2131820928;
    public static final int start = 2131820611;
    public static final int statistics_dialog = 2131821174;
    public static final int statusIcon = 2131820717;
    public static final int status_bar_latest_event_content = 2131821025;
    public static final int status_bar_preview = 2131821221;
    public static final int status_view = 2131820835;
    public static final int submenuarrow = 2131820671;
    public static final int submit_area = 2131820688;
    public static final int subtitle = 2131821150;
    public static final int swap_button_id = 2131820763;
    public static final int swatchView = 2131821062;
    public static final int sync_purchases = 2131821131;
    public static final int tabMode = 2131820583;
    public static final int tab_dots = 2131821260;
    public static final int tab_icon_id = 2131821241;
    public static final int tab_pager = 2131820973;
    public static final int terms_conditions = 2131821102;
    public static final int text = 2131821041;
    public static final int text1 = 2131821011;
    public static final int text2 = 2131821039;
    public static final int textSpacerNoButtons = 2131820659;
    public static final int textSpacerNoTitle = 2131820658;
    public static final int textView1 = 2131821249;
    public static final int text_input_password_toggle = 2131820912;
    public static final int text_view = 2131821007;
    public static final int textinput_counter = 2131820565;
    public static final int textinput_error = 2131820566;
    public static final int textinputlayout_authentication_username_id = 2131821049;
    public static final int textinputlayout_hostname_id = 2131820968;
    public static final int textinputlayout_outbound_proxy_id = 2131821051;
    public static final int textinputlayout_password_id = 2131820985;
    public static final int textinputlayout_username_id = 2131820990;
    public static final int textview_detection_status_id = 2131820980;
    public static final int textview_finish_id = 2131820916;
    public static final int textview_hostname_title_id = 2131820967;
    public static final int textview_log_with_qr_id = 2131820989;
    public static final int textview_message_id = 2131820914;
    public static final int textview_next_id = 2131820970;
    public static final int textview_skip_id = 2131820917;
    public static final int theme_preview = 2131821220;
    public static final int themes_img = 2131821226;
    public static final int themes_text = 2131821227;
    public static final int three = 2131820932;
    public static final int thumbnail = 2131820852;
    public static final int time = 2131821031;
    public static final int title = 2131820651;
    public static final int titleDivider = 2131821044;
    public static final int titleDividerNoCustom = 2131820666;
    public static final int titlePanel = 2131820954;
    public static final int title_template = 2131820664;
    public static final int tls_option_summary = 2131821229;
    public static final int tls_option_title = 2131821228;
    public static final int toolbar_and_sliding_tab_preview = 2131821222;
    public static final int toolbar_id = 2131820735;
    public static final int toolbar_parent = 2131820734;
    public static final int toolbar_preview = 2131821223;
    public static final int top = 2131820612;
    public static final int topPanel = 2131820663;
    public static final int top_category_divider = 2131821067;
    /**
     * Each total counter has its value constant one above its label: totalInputBytes 1187/1188,
     * totalInputBytesPayload 1189/1190, totalOutputBytes 1197/1198, totalOutputBytesPayload
     * 1199/1200, totalPacketsLost 1216/1217 (each prefixed 213182). The averageOutputBitrate pair
     * is the exception noted earlier.
     */
    public static final int totalInputBytes = 2131821187;
    public static final int totalInputBytesPayload = 2131821189;
    public static final int totalInputBytesPayloadValue = 2131821190;
    public static final int totalInputBytesValue = 2131821188;
    public static final int totalInputPackets = 2131821183;
    public static final int totalInputPacketsValue = 2131821184;
    public static final int totalOutputBytes = 2131821197;
    public static final int totalOutputBytesPayload = 2131821199;
    public static final int totalOutputBytesPayloadValue = 2131821200;
    public static final int totalOutputBytesValue = 2131821198;
    public static final int totalOutputPackets = 2131821195;
    public static final int totalOutputPacketsValue = 2131821196;
    public static final int totalPacketsLost = 2131821216;
    public static final int totalPacketsLostValue = 2131821217;
    public static final int touch_outside = 2131820903;
    public static final int transfer_button_id = 2131820769;
    public static final int transition_current_scene = 2131820567;
    public static final int transition_scene_layoutid_cache = 2131820568;
    public static final int twitter = 2131821166;
    public static final int twitter_image = 2131821167;
    public static final int twitter_text = 2131821168;
    public static final int two = 2131820931;
    public static final int up = 2131820569;
    public static final int updateButton = 2131821232;
    public static final int update_valnorel_title = 2131821231;
    public static final int useLogo = 2131820589;
    public static final int user_presence_status_icon = 2131821159;
    public static final int user_presence_status_text = 2131821160;
    public static final int username = 2131821234;
    public static final int valueView = 2131821064;
    public static final int videoCallViews = 2131821237;
    public static final int videoCallViewsStub = 2131821236;
    public static final int videoGLSurfaceView = 2131821238;
    public static final int video_call_action = 2131820824;
    public static final int video_call_fragment_id = 2131820779;
    public static final int video_call_icon_id = 2131821087;
    public static final int view = 2131821109;
    /**
     * view1 (…1246) lies inside the voip_providers run, between voip_country_text (…1245) and
     * voip_providers_logo (…1247). webview (…703) and voip_providers_web_view (…1256) are
     * distinct.
     */
    public static final int view1 = 2131821246;
    public static final int viewFlipper = 2131820757;
    public static final int view_offset_helper = 2131820570;
    public static final int view_pager_login_id = 2131820982;
    public static final int view_pager_tab_indicator = 2131821242;
    public static final int view_tag_callcard_actual_height = 2131820571;
    public static final int viewfinder_view = 2131820836;
    public static final int viewpager = 2131820715;
    public static final int visible = 2131821290;
    public static final int visit_help_section = 2131821134;
    public static final int voicemail_extension_edittext = 2131820949;
    public static final int voip_country_text = 2131821245;
    public static final int voip_providers_list_item = 2131821244;
    public static final int voip_providers_logo = 2131821247;
    public static final int voip_providers_name = 2131821248;
    public static final int voip_providers_progress = 2131821253;
    public static final int voip_providers_web_view = 2131821256;
    public static final int voip_providers_webview_progress = 2131821257;
    public static final int webview = 2131820703;
    public static final int whats_new_button_cancel = 2131821255;
    public static final int whats_new_view_pager = 2131821261;
    public static final int white_line = 2131820723;
    public static final int wide = 2131820631;
    public static final int widget_account_name = 2131821263;
    public static final int widget_account_status_icon = 2131821262;
    public static final int withText = 2131820628;
    public static final int wrap = 2131820574;
    public static final int wrap_content = 2131820601;
    public static final int zero = 2131820929;
    /**
     * The valnorelGold* names follow zero instead of sitting in name order. Within them,
     * valnorelGoldButton (…1280) is the highest and valnorelGoldSeekBar (…1279) sits just below
     * it.
     */
    public static final int valnorelGoldButton = 2131821280;
    public static final int valnorelGoldDescriptionL1 = 2131821270;
    public static final int valnorelGoldDescriptionL2 = 2131821271;
    public static final int valnorelGoldDescriptionL3 = 2131821272;
    public static final int valnorelGoldSeekBar = 2131821279;
    public static final int valnorelGoldSeekBarScale = 2131821273;
    /**
     * The Scale suffixes sort as strings in the source, so 10 and 20 appear before 2 and 5. Their
     * values follow the numeric suffix instead: Scale 1273, Scale2 1274, Scale5 1275, Scale10
     * 1276, Scale20 1277, Scale50 1278 (each prefixed 213182). Keep that in mind when adding a
     * scale step.
     */
    public static final int valnorelGoldSeekBarScale10 = 2131821276;
    public static final int valnorelGoldSeekBarScale2 = 2131821274;
    public static final int valnorelGoldSeekBarScale20 = 2131821277;
    public static final int valnorelGoldSeekBarScale5 = 2131821275;
    public static final int valnorelGoldSeekBarScale50 = 2131821278;
    /**
     * The valnorelGold* ids run from 2131821268 (valnorelGoldTitle) to 2131821280 (valnorelGoldButton).
     * valnorel_gold_dialog_title_bar (2131821269) falls inside that run despite its different naming
     * style.
     */
    public static final int valnorelGoldTitle = 2131821268;
    /**
     * The three valnorel_expire constants appear here in falling order, but by value
     * valnorel_expire_msg (…1265) comes first, then valnorel_expire_get_stable_version (…1266),
     * then valnorel_expire_dilaog_button (…1267).
     */
    public static final int valnorel_expire_dilaog_button = 2131821267;
    public static final int valnorel_expire_get_stable_version = 2131821266;
    public static final int valnorel_expire_msg = 2131821265;
    public static final int valnorel_gold_dialog_title_bar = 2131821269;
    /**
     * valnorel_logo (2131821099) lies in the run privacy_policy_container 1097,
     * privacy_policy_terms_activity 1098, valnorel_logo 1099, mascot 1100, agree_button 1101,
     * terms_conditions 1102, html_text 1103 (each prefixed 213182), not near the other
     * valnorel-prefixed names.
     */
    public static final int valnorel_logo = 2131821099;
}
