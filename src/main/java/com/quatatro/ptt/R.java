package com.quatatro.ptt;

public final class R {
    public static final class color {
        public static int freetalker_launcher_background = 2131034174;
        public static int ptt_accent_amber = 2131034200;
        public static int ptt_accent_blue = 2131034201;
        public static int ptt_accent_green = 2131034202;
        public static int ptt_accent_orange = 2131034203;
        public static int ptt_accent_red = 2131034204;
        public static int ptt_accent_white = 2131034205;
        public static int ptt_bg = 2131034206;
        public static int ptt_bg_alt = 2131034207;
        public static int ptt_divider = 2131034208;
        public static int ptt_emergency_bg = 2131034209;
        public static int ptt_emergency_text = 2131034210;
        public static int ptt_error = 2131034211;
        public static int ptt_ring_disconnected_fill = 2131034212;
        public static int ptt_ring_idle_fill = 2131034213;
        public static int ptt_ring_pressed_fill = 2131034214;
        public static int ptt_scrim = 2131034215;
        public static int ptt_success = 2131034216;
        public static int ptt_surface = 2131034217;
        public static int ptt_tap_dot = 2131034218;
        public static int ptt_text_muted = 2131034219;
        public static int ptt_text_primary = 2131034220;
        public static int ptt_text_secondary = 2131034221;
        public static int ptt_vu_bar_bg = 2131034222;
        public static int ptt_vu_bar_fill = 2131034223;
        public static int ptt_warning = 2131034224;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_freetalker = 2131165300;
        public static int login_v14_clean_v03icon = 2131165302;
        public static int login_v14_original_v03icon = 2131165303;
        public static int login_v14_r06_refined = 2131165304;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class raw {
        public static int alert = 2131558400;
        public static int channel_incoming = 2131558401;
        public static int connection_found = 2131558402;
        public static int connection_lost = 2131558403;
        public static int direct_call_declined_candidate = 2131558404;
        public static int direct_call_emergency_alert_two_beep = 2131558405;
        public static int direct_call_idle_warning_v1 = 2131558406;
        public static int direct_call_no_answer_candidate = 2131558407;
        public static int direct_call_room_release_v1 = 2131558408;
        public static int emergency_outgoing_end = 2131558409;
        public static int emergency_outgoing_start = 2131558410;
        public static int error = 2131558411;
        public static int incoming = 2131558413;
        public static int nextel_style_direct_call_end_candidate = 2131558414;
        public static int outgoing = 2131558415;
        public static int over = 2131558416;
        public static int pttup = 2131558417;
        public static int tait_style_call_end_candidate = 2131558418;
        public static int tait_style_direct_call_incoming_candidate = 2131558419;
        public static int tait_style_idle_warning_candidate = 2131558420;
        public static int tait_style_talk_permit_candidate = 2131558421;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int common_cancel = 2131623975;
        public static int common_close = 2131623976;
        public static int common_confirm = 2131623977;
        public static int common_retry = 2131623994;
        public static int create_group_cancel = 2131623997;
        public static int create_group_confirm = 2131623998;
        public static int create_group_name_hint = 2131623999;
        public static int create_group_public = 2131624000;
        public static int create_group_title = 2131624001;
        public static int error_acquire_failed = 2131624006;
        public static int error_enter_room_failed = 2131624007;
        public static int error_heartbeat_timeout = 2131624008;
        public static int error_load_groups = 2131624009;
        public static int error_mic_denied = 2131624010;
        public static int error_release_failed = 2131624011;
        public static int gcm_defaultSenderId = 2131624013;
        public static int google_api_key = 2131624014;
        public static int google_app_id = 2131624015;
        public static int google_crash_reporting_api_key = 2131624016;
        public static int google_storage_bucket = 2131624017;
        public static int groups_channel_no = 2131624018;
        public static int groups_create = 2131624019;
        public static int groups_drawer_about = 2131624020;
        public static int groups_drawer_close = 2131624021;
        public static int groups_drawer_create = 2131624022;
        public static int groups_drawer_join = 2131624023;
        public static int groups_drawer_logout = 2131624024;
        public static int groups_drawer_settings = 2131624025;
        public static int groups_drawer_title = 2131624026;
        public static int groups_empty = 2131624027;
        public static int groups_join = 2131624028;
        public static int groups_loading = 2131624029;
        public static int groups_online_count = 2131624030;
        public static int groups_state_idle = 2131624031;
        public static int groups_state_rx = 2131624032;
        public static int groups_state_tx = 2131624033;
        public static int groups_title = 2131624034;
        public static int groups_visibility_private = 2131624035;
        public static int groups_visibility_public = 2131624036;
        public static int join_by_code = 2131624039;
        public static int join_by_qr = 2131624040;
        public static int join_by_search = 2131624041;
        public static int join_cancel = 2131624042;
        public static int join_code_hint = 2131624043;
        public static int join_group_title = 2131624044;
        public static int join_search_hint = 2131624045;
        public static int join_submit = 2131624046;
        public static int login_phone_hint = 2131624056;
        public static int login_send_sms = 2131624057;
        public static int login_sending = 2131624058;
        public static int login_sms_hint = 2131624059;
        public static int login_sms_sent = 2131624060;
        public static int login_submit = 2131624061;
        public static int login_title = 2131624062;
        public static int logout_confirm_text = 2131624063;
        public static int logout_confirm_title = 2131624064;
        public static int project_id = 2131624124;
        public static int ptt_event_emergency_end = 2131624125;
        public static int ptt_event_emergency_self = 2131624126;
        public static int room_acquiring = 2131624129;
        public static int room_back = 2131624130;
        public static int room_channel_empty = 2131624131;
        public static int room_db_format = 2131624132;
        public static int room_db_neg_inf = 2131624133;
        public static int room_emergency_active = 2131624134;
        public static int room_emergency_button = 2131624135;
        public static int room_emergency_leave = 2131624136;
        public static int room_grant = 2131624137;
        public static int room_heartbeat_ms = 2131624138;
        public static int room_local_level = 2131624139;
        public static int room_menu_groups = 2131624140;
        public static int room_menu_settings = 2131624141;
        public static int room_need_mic = 2131624142;
        public static int room_net_4g = 2131624143;
        public static int room_net_weak = 2131624144;
        public static int room_net_wifi = 2131624145;
        public static int room_online_short = 2131624146;
        public static int room_press_hold = 2131624147;
        public static int room_ptt_duration = 2131624148;
        public static int room_reconnecting = 2131624149;
        public static int room_release = 2131624150;
        public static int room_releasing = 2131624151;
        public static int room_remote_level = 2131624152;
        public static int room_speaker_format = 2131624153;
        public static int room_speaker_idle = 2131624154;
        public static int room_speaker_me = 2131624155;
        public static int room_speaker_off = 2131624156;
        public static int room_speaker_on = 2131624157;
        public static int room_state_acquiring = 2131624158;
        public static int room_state_connecting_v8 = 2131624159;
        public static int room_state_disconnected_v8 = 2131624160;
        public static int room_state_failed = 2131624161;
        public static int room_state_idle = 2131624162;
        public static int room_state_listening = 2131624163;
        public static int room_state_releasing = 2131624164;
        public static int room_state_solo = 2131624165;
        public static int room_state_speaking = 2131624166;
        public static int room_status_connected = 2131624167;
        public static int room_status_connecting = 2131624168;
        public static int room_status_disconnected = 2131624169;
        public static int room_tab_chat = 2131624170;
        public static int room_tab_mic = 2131624171;
        public static int room_tab_more = 2131624172;
        public static int room_tab_users = 2131624173;
        public static int room_title = 2131624174;
        public static int settings_back = 2131624177;
        public static int settings_change = 2131624178;
        public static int settings_open = 2131624179;
        public static int settings_title = 2131624180;

        private string() {}
    }

    public static final class style {
        public static int Theme_PttApp_Light = 2131689755;
        public static int Theme_PttApp_Starting = 2131689756;

        private style() {}
    }

    public static final class xml {
        public static int app_update_file_paths = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {}
    }

    private R() {}
}
