package name.raltelio.common;

public final class R
{
    public R() {}

    public static final class array
    {
        static final public int dawn_dusk_alt_entries = 2131427328;
        static final public int dawn_dusk_alt_values = 2131427332;
        static final public int localized_languages = 2131427335;
        static final public int lwp_home_left_launchers = 2131427336;
        static final public int lwp_transition_blacklist = 2131427330;
        static final public int pref_home_panel_entries = 2131427329;
        static final public int pref_home_panel_values = 2131427341;
    }

    public static final class bool
    {
        static final public int alarm_in_silent_mode_default = 2131689488;
        static final public int alarm_turns_screen_on_default = 2131689489;
        static final public int alarm_use_system_volume_default = 2131689483;
        static final public int channel_supports_upgrades = 2131689490;
        static final public int geo_settings_use_short_form = 2131689491;
        static final public int hide_camera_warning = 2131689492;
        static final public int hide_compass_warning = 2131689493;
        static final public int is_large = 2131689474;
        static final public int is_round = 2131689478;
        static final public int is_small = 2131689479;
        static final public int is_tall = 2131689472;
        static final public int is_wide = 2131689473;
        static final public int is_xlarge = 2131689484;
        static final public int pref_analytics_default = 2131689494;
        static final public int pref_location_coarse_default = 2131689504;
        static final public int pref_location_fine_default = 2131689505;
        static final public int pref_location_manual_default = 2131689506;
    }

    public static final class dimen
    {
        static final public int notif_icon_size = 2131558658;
        static final public int wear_settings_bottom_margin = 2131558440;
    }

    public static final class drawable
    {
        static final public int ic_dialog_alert = 2130837740;
    }

    public static final class integer
    {
        static final public int convertor_settings = 2131492880;
        static final public int default_latitude = 2131492864;
        static final public int default_longitude = 2131492865;
        static final public int default_refresh_distance = 2131492881;
        static final public int dialog_icon_visibility = 2131492870;
        static final public int distance_unit_factor = 2131492866;
    }

    public static final class plurals
    {
        static final public int app = 2131361798;
        static final public int app_only = 2131361799;
        static final public int day = 2131361800;
        static final public int day_present = 2131361801;
        static final public int hour = 2131361802;
        static final public int minute = 2131361803;
    }

    public static final class string
    {
        static final public int about_title = 2131296551;
        static final public int action_na = 2131296347;
        static final public int ago = 2131296348;
        static final public int agree = 2131296349;
        static final public int alert = 2131296350;
        static final public int am = 2131296351;
        static final public int am_abbrev = 2131296352;
        static final public int app_download_url = 2131296558;
        static final public int app_name = 2131296559;
        static final public int app_name_en = 2131296560;
        static final public int app_title = 2131296561;
        static final public int app_web_address = 2131296562;
        static final public int back_btn_hint = 2131296353;
        static final public int before_now = 2131296354;
        static final public int by_name = 2131296355;
        static final public int cancel = 2131296356;
        static final public int cant_geocode = 2131296357;
        static final public int cant_open_lwp_picker = 2131296358;
        static final public int cant_send_log = 2131296359;
        static final public int caution = 2131296360;
        static final public int channel_name = 2131296581;
        static final public int choose_timezone = 2131296361;
        static final public int close = 2131296362;
        static final public int comment_msg = 2131296363;
        static final public int comment_msg_amazon = 2131296364;
        static final public int comment_msg_google = 2131296365;
        static final public int comment_no = 2131296366;
        static final public int comment_title = 2131296367;
        static final public int comment_yes = 2131296368;
        static final public int compose_below_here = 2131296369;
        static final public int contact = 2131296370;
        static final public int date = 2131296371;
        static final public int date_time = 2131296372;
        static final public int date_time_title = 2131296373;
        static final public int dawn = 2131296374;
        static final public int day_abbrev = 2131296375;
        static final public int decimal_degrees = 2131296376;
        static final public int deny = 2131296377;
        static final public int dev_email_address = 2131296595;
        static final public int distance_unit = 2131296531;
        static final public int dusk = 2131296378;
        static final public int east = 2131296379;
        static final public int east_abbrev = 2131296380;
        static final public int eastnortheast_abbrev = 2131296381;
        static final public int eastsoutheast_abbrev = 2131296382;
        static final public int email = 2131296383;
        static final public int error = 2131296384;
        static final public int facebook_url = 2131296602;
        static final public int first_quarter = 2131296385;
        static final public int from_now = 2131296386;
        static final public int full = 2131296387;
        static final public int full_moon = 2131296388;
        static final public int geocode_fail = 2131296389;
        static final public int geocode_multiple = 2131296390;
        static final public int geocoding = 2131296391;
        static final public int globe = 2131296392;
        static final public int googleplus_url = 2131296627;
        static final public int have_you_tried = 2131296628;
        static final public int help = 2131296393;
        static final public int hour_abbrev = 2131296394;
        static final public int iab_fail = 2131296395;
        static final public int in = 2131296396;
        static final public int install = 2131296397;
        static final public int invalid_coord = 2131296398;
        static final public int invalid_coords = 2131296399;
        static final public int last_quarter = 2131296400;
        static final public int loading = 2131296401;
        static final public int loading_ellipses = 2131296402;
        static final public int locating = 2131296635;
        static final public int location_rationale_wear = 2131296403;
        static final public int manage = 2131296404;
        static final public int map = 2131296405;
        static final public int menu = 2131296406;
        static final public int minute_abbrev = 2131296407;
        static final public int moon = 2131296408;
        static final public int moon_age_label = 2131296409;
        static final public int moon_phase = 2131296410;
        static final public int moon_rise = 2131296411;
        static final public int moon_rise_and_set = 2131296412;
        static final public int moon_sentence = 2131296413;
        static final public int moon_set = 2131296414;
        static final public int new_moon = 2131296415;
        static final public int no = 2131296416;
        static final public int no_location = 2131296417;
        static final public int no_market = 2131296418;
        static final public int no_market_amazon = 2131296419;
        static final public int no_market_google = 2131296420;
        static final public int no_settings = 2131296421;
        static final public int north = 2131296422;
        static final public int north_abbrev = 2131296423;
        static final public int northeast_abbrev = 2131296424;
        static final public int northnortheast_abbrev = 2131296425;
        static final public int northnorthwest_abbrev = 2131296426;
        static final public int northwest_abbrev = 2131296427;
        static final public int not_again = 2131296428;
        static final public int not_now = 2131296429;
        static final public int not_supported_by_launcher = 2131296532;
        static final public int notice = 2131296430;
        static final public int ok = 2131296431;
        static final public int password = 2131296432;
        static final public int payload_key = 2131296665;
        static final public int permissions = 2131296433;
        static final public int please_wait = 2131296434;
        static final public int pm = 2131296435;
        static final public int pm_abbrev = 2131296436;
        static final public int pref_about_title = 2131296437;
        static final public int pref_app_version_title = 2131296438;
        static final public int pref_build_id_title = 2131296439;
        static final public int pref_dawn_dusk_alt_dialog_title = 2131296685;
        static final public int pref_dawn_dusk_alt_title = 2131296440;
        static final public int pref_debug_title = 2131296441;
        static final public int pref_device_name_title = 2131296442;
        static final public int pref_disabled_in_system = 2131296443;
        static final public int pref_email_dev_title = 2131296444;
        static final public int pref_enable_logging_summary = 2131296445;
        static final public int pref_enable_logging_title = 2131296446;
        static final public int pref_facebook_summary = 2131296447;
        static final public int pref_facebook_title = 2131296448;
        static final public int pref_googleplus_summary = 2131296449;
        static final public int pref_googleplus_title = 2131296450;
        static final public int pref_heap_title = 2131296451;
        static final public int pref_home_panel_default = 2131296698;
        static final public int pref_home_panel_title = 2131296452;
        static final public int pref_interval_default = 2131296701;
        static final public int pref_latitude_title = 2131296453;
        static final public int pref_launcher_pkg_title = 2131296454;
        static final public int pref_location_coarse_summary = 2131296455;
        static final public int pref_location_coarse_title = 2131296343;
        static final public int pref_location_dialog = 2131296456;
        static final public int pref_location_fine_summary = 2131296457;
        static final public int pref_location_fine_title = 2131296344;
        static final public int pref_location_manual_summary = 2131296458;
        static final public int pref_location_manual_title = 2131296459;
        static final public int pref_location_title = 2131296460;
        static final public int pref_longitude_title = 2131296461;
        static final public int pref_max_texture_title = 2131296462;
        static final public int pref_na_summary = 2131296463;
        static final public int pref_notify_title = 2131296464;
        static final public int pref_open_source_title = 2131296707;
        static final public int pref_os_version_title = 2131296465;
        static final public int pref_package_name_title = 2131296466;
        static final public int pref_permission_denied = 2131296467;
        static final public int pref_placename_instructions = 2131296468;
        static final public int pref_placename_title = 2131296469;
        static final public int pref_send_log_summary = 2131296470;
        static final public int pref_send_log_title = 2131296471;
        static final public int pref_system_datetime_summary = 2131296472;
        static final public int pref_system_datetime_title = 2131296473;
        static final public int pref_system_info_title = 2131296474;
        static final public int pref_system_title = 2131296475;
        static final public int pref_system_tz_title = 2131296476;
        static final public int pref_system_tz_version_title = 2131296477;
        static final public int pref_website_title = 2131296478;
        static final public int privacy_policy = 2131296479;
        static final public int product_id_key = 2131296747;
        static final public int provider_gps = 2131296480;
        static final public int provider_history = 2131296481;
        static final public int provider_manual = 2131296482;
        static final public int provider_network = 2131296483;
        static final public int provider_singular = 2131296484;
        static final public int purchase = 2131296485;
        static final public int purchase_fail = 2131296486;
        static final public int purchase_fail_subject = 2131296487;
        static final public int purchase_key = 2131296748;
        static final public int refresh = 2131296488;
        static final public int restart = 2131296489;
        static final public int rise = 2131296490;
        static final public int sd_disabled_features = 2131296491;
        static final public int sd_disabled_msg = 2131296492;
        static final public int sd_warning_settings = 2131296493;
        static final public int sd_warning_text = 2131296345;
        static final public int second_abbrev = 2131296494;
        static final public int sendlog_password = 2131296754;
        static final public int set = 2131296495;
        static final public int settings = 2131296496;
        static final public int sha1with = 2131296755;
        static final public int sig_failed = 2131296497;
        static final public int signature_key = 2131296757;
        static final public int sort = 2131296498;
        static final public int south = 2131296499;
        static final public int south_abbrev = 2131296500;
        static final public int southeast_abbrev = 2131296501;
        static final public int southsoutheast_abbrev = 2131296502;
        static final public int southsouthwest_abbrev = 2131296503;
        static final public int southwest_abbrev = 2131296504;
        static final public int sun_rise_and_set = 2131296505;
        static final public int sunrise = 2131296506;
        static final public int sunset = 2131296507;
        static final public int this_app = 2131296508;
        static final public int time = 2131296509;
        static final public int today = 2131296510;
        static final public int tomorrow = 2131296511;
        static final public int try_again = 2131296512;
        static final public int uninstall = 2131296513;
        static final public int update = 2131296514;
        static final public int upgrade = 2131296515;
        static final public int use_current = 2131296346;
        static final public int use_sendlog = 2131296516;
        static final public int waning_crescent = 2131296517;
        static final public int waning_gibbous = 2131296518;
        static final public int warning = 2131296519;
        static final public int waxing_crescent = 2131296520;
        static final public int waxing_gibbous = 2131296521;
        static final public int west = 2131296522;
        static final public int west_abbrev = 2131296523;
        static final public int westnorthwest_abbrev = 2131296524;
        static final public int westsouthwest_abbrev = 2131296525;
        static final public int yes = 2131296526;
        static final public int yesterday = 2131296527;
        static final public int zone_list_menu_sort_alphabetically = 2131296528;
        static final public int zone_list_menu_sort_by_timezone = 2131296529;
        static final public int zone_lookup_fail = 2131296530;
    };

    public static final class style
    {
        static final public int DefaultTheme = 2131624191;
    }

    public static final class xml
    {
        static final public int timezones = 2131165195;
    }
}
