package io.connect.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_launcher_monochrome = 0x7f040008;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int legal_privacy = 0x7f090000;
        public static int legal_terms = 0x7f090001;

        private raw() {
        }
    }

    public static final class string {
        public static int acc_active = 0x7f0a0000;
        public static int acc_advanced = 0x7f0a0001;
        public static int acc_expires = 0x7f0a0002;
        public static int acc_export = 0x7f0a0003;
        public static int acc_export_failed = 0x7f0a0004;
        public static int acc_export_note = 0x7f0a0005;
        public static int acc_inactive = 0x7f0a0006;
        public static int acc_language = 0x7f0a0007;
        public static int acc_privacy = 0x7f0a0008;
        public static int acc_status = 0x7f0a0009;
        public static int acc_support = 0x7f0a000a;
        public static int acc_terms = 0x7f0a000b;
        public static int acc_test_build = 0x7f0a000c;
        public static int acc_traffic = 0x7f0a000d;
        public static int acc_trial_active = 0x7f0a000e;
        public static int app_name = 0x7f0a0010;
        public static int card_active = 0x7f0a0018;
        public static int card_days_left = 0x7f0a0019;
        public static int card_left = 0x7f0a001a;
        public static int card_signed_out = 0x7f0a001b;
        public static int card_stopped = 0x7f0a001c;
        public static int card_trial_over = 0x7f0a001d;
        public static int check_exit = 0x7f0a001e;
        public static int check_failed = 0x7f0a001f;
        public static int check_failed_http = 0x7f0a0020;
        public static int check_failed_line = 0x7f0a0021;
        public static int check_failed_local = 0x7f0a0022;
        public static int check_failed_tls = 0x7f0a0023;
        public static int check_local = 0x7f0a0024;
        public static int check_need_connect = 0x7f0a0025;
        public static int check_note = 0x7f0a0026;
        public static int check_overseas = 0x7f0a0027;
        public static int check_restricted = 0x7f0a0028;
        public static int check_restricted_sub = 0x7f0a0029;
        public static int check_start = 0x7f0a002a;
        public static int check_title = 0x7f0a002b;
        public static int connect = 0x7f0a002e;
        public static int connect_error_hint = 0x7f0a002f;
        public static int consent_privacy = 0x7f0a0030;
        public static int consent_terms = 0x7f0a0031;
        public static int cta_choose_plan = 0x7f0a0033;
        public static int cta_reactivate = 0x7f0a0034;
        public static int cta_renew = 0x7f0a0035;
        public static int date_pattern_full = 0x7f0a0036;
        public static int date_pattern_today = 0x7f0a0037;
        public static int delay_ms = 0x7f0a003a;
        public static int delay_retest = 0x7f0a003b;
        public static int delay_timeout = 0x7f0a003c;
        public static int disconnect = 0x7f0a003d;
        public static int engine_unavailable = 0x7f0a003f;
        public static int hero_note = 0x7f0a0043;
        public static int hero_title = 0x7f0a0044;
        public static int import_advice = 0x7f0a0045;
        public static int import_apply = 0x7f0a0046;
        public static int import_error_empty = 0x7f0a0047;
        public static int import_error_missing_outbounds = 0x7f0a0048;
        public static int import_error_not_json = 0x7f0a0049;
        public static int import_hint = 0x7f0a004a;
        public static int invite_code_label = 0x7f0a004d;
        public static int invite_copied = 0x7f0a004e;
        public static int invite_copy = 0x7f0a004f;
        public static int invite_failed = 0x7f0a0050;
        public static int invite_loading = 0x7f0a0051;
        public static int invite_rule = 0x7f0a0052;
        public static int invite_share = 0x7f0a0053;
        public static int invite_share_text = 0x7f0a0054;
        public static int invite_title = 0x7f0a0055;
        public static int lang_auto = 0x7f0a0056;
        public static int lang_ru = 0x7f0a0057;
        public static int lang_zh = 0x7f0a0058;
        public static int line_auto = 0x7f0a0059;
        public static int line_auto_sub = 0x7f0a005a;
        public static int lines_card_label = 0x7f0a005b;
        public static int lines_empty = 0x7f0a005c;
        public static int lines_reconnect_note = 0x7f0a005d;
        public static int manual_activate = 0x7f0a0096;
        public static int manual_code_hint = 0x7f0a0097;
        public static int manual_entry = 0x7f0a0098;
        public static int move_code_label = 0x7f0a0099;
        public static int move_copied = 0x7f0a009a;
        public static int move_copy = 0x7f0a009b;
        public static int move_hide = 0x7f0a009c;
        public static int move_note = 0x7f0a009d;
        public static int move_show = 0x7f0a009e;
        public static int move_title = 0x7f0a009f;
        public static int notice_expired = 0x7f0a00a2;
        public static int notice_label = 0x7f0a00a3;
        public static int notice_revoked = 0x7f0a00a4;
        public static int notice_trial_over = 0x7f0a00a5;
        public static int notification_channel_name = 0x7f0a00a6;
        public static int notification_text_connected = 0x7f0a00a7;
        public static int notification_text_connecting = 0x7f0a00a8;
        public static int notification_title = 0x7f0a00a9;
        public static int onboarding_agree = 0x7f0a00ac;
        public static int onboarding_agree_update = 0x7f0a00ad;
        public static int onboarding_agreement_sub = 0x7f0a00ae;
        public static int onboarding_agreement_title = 0x7f0a00af;
        public static int onboarding_next = 0x7f0a00b0;
        public static int onboarding_perm_network = 0x7f0a00b1;
        public static int onboarding_perm_network_sub = 0x7f0a00b2;
        public static int onboarding_perm_none = 0x7f0a00b3;
        public static int onboarding_perm_notify = 0x7f0a00b4;
        public static int onboarding_perm_notify_sub = 0x7f0a00b5;
        public static int onboarding_permissions_title = 0x7f0a00b6;
        public static int onboarding_tagline = 0x7f0a00b7;
        public static int onboarding_update_sub = 0x7f0a00b8;
        public static int onboarding_update_title = 0x7f0a00b9;
        public static int plan_buy = 0x7f0a00ba;
        public static int plan_name_intro = 0x7f0a00bb;
        public static int plan_name_lite = 0x7f0a00bc;
        public static int plan_name_start = 0x7f0a00bd;
        public static int plan_name_std1 = 0x7f0a00be;
        public static int plan_name_std2 = 0x7f0a00bf;
        public static int plan_name_std500 = 0x7f0a00c0;
        public static int plan_name_std500q = 0x7f0a00c1;
        public static int plan_offer_note = 0x7f0a00c2;
        public static int plan_offer_seats = 0x7f0a00c3;
        public static int plan_summary = 0x7f0a00c4;
        public static int plan_summary_period = 0x7f0a00c5;
        public static int plan_wheel_item = 0x7f0a00c6;
        public static int plans_card_label = 0x7f0a00c7;
        public static int plans_empty = 0x7f0a00c8;
        public static int plans_retry = 0x7f0a00c9;
        public static int plans_soon = 0x7f0a00ca;
        public static int promo_applied = 0x7f0a00cb;
        public static int promo_hint = 0x7f0a00cc;
        public static int promo_paste = 0x7f0a00cd;
        public static int promo_toggle = 0x7f0a00ce;
        public static int promo_trial_note = 0x7f0a00cf;
        public static int purchase_awaiting = 0x7f0a00d0;
        public static int purchase_failed_activation = 0x7f0a00d1;
        public static int purchase_failed_gone = 0x7f0a00d2;
        public static int purchase_failed_network = 0x7f0a00d3;
        public static int purchase_failed_offer = 0x7f0a00d4;
        public static int purchase_failed_timeout = 0x7f0a00d5;
        public static int purchase_failed_unavailable = 0x7f0a00d6;
        public static int purchase_ready = 0x7f0a00d7;
        public static int purchase_redeeming = 0x7f0a00d8;
        public static int status_connected = 0x7f0a00dd;
        public static int status_connecting = 0x7f0a00de;
        public static int status_disconnected = 0x7f0a00df;
        public static int status_disconnecting = 0x7f0a00e0;
        public static int status_error = 0x7f0a00e1;
        public static int step_channel = 0x7f0a00e2;
        public static int step_fastest = 0x7f0a00e3;
        public static int step_local = 0x7f0a00e4;
        public static int step_nolog = 0x7f0a00e5;
        public static int tab_account = 0x7f0a00e8;
        public static int tab_connect = 0x7f0a00e9;
        public static int tab_lines = 0x7f0a00ea;
        public static int tab_plans = 0x7f0a00eb;
        public static int traffic_gb = 0x7f0a00ef;
        public static int traffic_mb = 0x7f0a00f0;
        public static int trial_cta = 0x7f0a00f1;
        public static int trial_failed_generic = 0x7f0a00f2;
        public static int trial_failed_promo_expired = 0x7f0a00f3;
        public static int trial_failed_promo_invalid = 0x7f0a00f4;
        public static int trial_failed_promo_used_up = 0x7f0a00f5;
        public static int trial_failed_rate = 0x7f0a00f6;
        public static int trial_failed_sold_out = 0x7f0a00f7;
        public static int trial_failed_used = 0x7f0a00f8;
        public static int trial_note = 0x7f0a00f9;
        public static int update_available = 0x7f0a00fa;
        public static int update_download = 0x7f0a00fb;
        public static int update_later = 0x7f0a00fc;
        public static int vpn_permission_needed = 0x7f0a00fd;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Connect = 0x7f0b0008;

        private style() {
        }
    }

    public static final class xml {
        public static int diag_paths = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0002;

        private xml() {
        }
    }
}
