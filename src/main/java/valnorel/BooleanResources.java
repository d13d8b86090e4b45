/*
 * Holds integer identifiers for boolean resources as public static final constants, one per
 * setting name, with no methods and no instance state. Callers read a field by name and hand the
 * number to whatever resource lookup they use; the class itself never reads, stores or checks any
 * boolean value. The numbers run consecutively, each field exactly one greater than the field
 * declared above it, so no two ids in the table collide. Because every field is a compile-time
 * constant of primitive type, Java copies its value into the code that uses it, so a changed
 * number reaches callers only once they are recompiled as well.
 */
package valnorel;

/**
 * Resource ids of the boolean resources.
 */
final public class BooleanResources {
	/**
	 * Start of the run that every other id counts up from by one, so abc_allow_stacked_button_bar
	 * below is 2131623936 + 1 = 2131623937.
	 */
	public static final int abc_action_bar_embed_tabs=2131623936;
	public static final int abc_allow_stacked_button_bar=2131623937;
	public static final int abc_config_actionMenuItemAllCaps=2131623938;
	public static final int abc_config_closeDialogWhenTouchOutside=2131623939;
	public static final int abc_config_showMenuShortcutsWhenKeyboardPresent=2131623940;
	/**
	 * Each value is a literal written at its own field, so the order of the declarations has no
	 * effect at runtime; only the numbers themselves matter to callers.
	 */
	public static final int accept_unknown_calls=2131623941;
	public static final int account_recorder_always_delete=2131623942;
	public static final int allow_phrase_unlock_debug_mode=2131623943;
	public static final int allow_phrase_unlock_valnorel_gold=2131623944;
	public static final int cert_limited_version=2131623945;
	public static final int check_qr_id_length=2131623946;
	public static final int config_editor_field_order_primary=2131623947;
	public static final int debug_log_from_the_start=2131623948;
	public static final int enable_account_selection_dialog=2131623949;
	public static final int enable_add_call=2131623950;
	public static final int enable_auto_answer=2131623951;
	public static final int enable_call_recording=2131623952;
	public static final int enable_call_transfer=2131623953;
	public static final int enable_change_colors_option=2131623954;
	public static final int enable_conference_call=2131623955;
	public static final int enable_customization=2131623956;
	public static final int enable_detailed_errors=2131623957;
	public static final int enable_ipv6_default=2131623958;
	public static final int enable_library_logger_to_file=2131623959;
	public static final int enable_log_to_file=2131623960;
	/**
	 * Worked check of the sequence: this field sits 25 rows below the first one, and its id
	 * 2131623961 is 2131623936 + 25.
	 */
	public static final int enable_number_rewriting_default=2131623961;
	public static final int enable_on_start_default=2131623962;
	public static final int enable_poll_event_service_start_on_network_change=2131623963;
	public static final int enable_poll_events_service_start_on_screen_start=2131623964;
	public static final int enable_presence=2131623965;
	public static final int enable_presence_default=2131623966;
	public static final int enable_provisioning=2131623967;
	public static final int enable_provisioning_balance=2131623968;
	public static final int enable_provisioning_rate=2131623969;
	public static final int enable_reliable_provisional=2131623970;
	public static final int enable_reload_accounts_intent=2131623971;
	public static final int enable_reprovisioning=2131623972;
	public static final int enable_rport_for_media_default=2131623973;
	public static final int enable_rport_for_signalling_default=2131623974;
	public static final int enable_sip_header_dump=2131623975;
	public static final int enable_specific_codec_setup_default=2131623976;
	public static final int enable_srtp=2131623977;
	public static final int enable_srtp_default=2131623978;
	public static final int enable_strip_dial_characters_default=2131623979;
	public static final int enable_subscribe_for_register_default=2131623980;
	public static final int enable_tls=2131623981;
	public static final int enable_user_binding_param=2131623982;
	public static final int enable_user_header_adding=2131623983;
	public static final int enable_user_preconditions_default=2131623984;
	public static final int enable_video=2131623985;
	public static final int enable_video_conference_call=2131623986;
	public static final int enable_video_fmtp_default=2131623987;
	public static final int enable_wideband_codecs=2131623988;
	/**
	 * This name breaks the alphabetical run of the neighbouring enable_ fields, yet its id
	 * 2131623989 still follows the field above it by one, so the numbers track declaration order
	 * rather than name order.
	 */
	public static final int enable_valnorel_widget=2131623989;
	public static final int enable_zrtp=2131623990;
	public static final int enable_zrtp_default=2131623991;
	public static final int first_launch_on_application_start=2131623992;
	public static final int go_to_gsm=2131623993;
	public static final int hide_frequently_called_contacts=2131623994;
	public static final int hide_in_chat_bar_options=2131623995;
	public static final int iax_account_available=2131623996;
	public static final int lock_edit_password=2131623997;
	public static final int lock_edit_username=2131623998;
	public static final int lock_host_field=2131623999;
	/**
	 * The lock_ fields above and outbound_proxy_lock_field here are separate ids, so each can be
	 * looked up on its own.
	 */
	public static final int outbound_proxy_lock_field=2131624000;
	public static final int prepaid_limited_codec_unlock=2131624001;
	public static final int read_call_log_permission=2131624002;
	public static final int redirect_to_premium_features_from_codec=2131624003;
	public static final int remove_account_editing=2131624004;
	public static final int send_debug_mail=2131624005;
	public static final int show_account_wizard=2131624006;
	public static final int show_audio_quality_dialog=2131624007;
	public static final int show_banner=2131624008;
	public static final int show_clear_test_purchases_button=2131624009;
	public static final int show_download_valnorel_dialog=2131624010;
	public static final int show_incoming_call_send_message=2131624011;
	public static final int show_initial_login_screen=2131624012;
	public static final int show_missed_calls_notification=2131624013;
	public static final int show_new_updates_dialog=2131624014;
	public static final int show_privacy_policy_screen=2131624015;
	public static final int show_qr_button_in_search_field=2131624016;
	public static final int show_rating_dialog=2131624017;
	public static final int sip_account_available=2131624018;
	public static final int start_first_launch_activity=2131624019;
	public static final int start_first_launch_every_time=2131624020;
	public static final int time_limited_version=2131624021;
	public static final int use_chat=2131624022;
	public static final int use_custom_font=2131624023;
	public static final int use_default_currency_for_balance=2131624024;
	public static final int use_global_ringtone=2131624025;
	public static final int use_google_analytics=2131624026;
	public static final int use_phone_number_rule=2131624027;
	public static final int use_username_as_account_name=2131624028;
	public static final int use_username_as_authentication_user=2131624029;
	/**
	 * Last id in the run: 2131624030 is 94 above the first, giving 95 fields in all, and the whole
	 * range stays well under the int maximum of 2147483647, so none of the literals overflows.
	 */
	public static final int write_in_call_logs=2131624030;
};
