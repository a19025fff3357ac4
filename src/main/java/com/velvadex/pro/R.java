package com.velvadex.pro;

public final class R {

  private R() {
  }

  /** Color resources. */
  public static final class color {

    private color() {}

    public static int purple = 2131099843; // 0x7f0600c3
  }

  /** Drawable resources and state lists. */
  public static final class drawable {

    private drawable() {}

    public static int android12branding = 2131230806; // 0x7f080056
    public static int android12splash = 2131230807; // 0x7f080057
    public static int background = 2131230813; // 0x7f08005d
    public static int ic_companion_daytime_2x2 = 2131230976; // 0x7f080100
    public static int ic_companion_daytime_4x2 = 2131230977; // 0x7f080101
    public static int ic_companion_morning_2x2 = 2131230978; // 0x7f080102
    public static int ic_companion_morning_4x2 = 2131230979; // 0x7f080103
    public static int ic_companion_night_2x2 = 2131230980; // 0x7f080104
    public static int ic_companion_night_4x2 = 2131230981; // 0x7f080105
    public static int ic_not_login_2x2 = 2131230983; // 0x7f080107
    public static int ic_not_login_4x2 = 2131230984; // 0x7f080108
    public static int ic_notification = 2131230985; // 0x7f080109
    public static int icon160 = 2131230989; // 0x7f08010d
    public static int icon240 = 2131230990; // 0x7f08010e
    public static int icon240_v2 = 2131230991; // 0x7f08010f
    public static int launch_background = 2131230993; // 0x7f080111
    public static int mood1 = 2131231003; // 0x7f08011b
    public static int mood2 = 2131231004; // 0x7f08011c
    public static int mood3 = 2131231005; // 0x7f08011d
    public static int mood4 = 2131231006; // 0x7f08011e
    public static int preview_morning_2x2 = 2131231021; // 0x7f08012d
    public static int preview_morning_4x2 = 2131231022; // 0x7f08012e
    public static int transparent = 2131231025; // 0x7f080131
    public static int widget_background = 2131231026; // 0x7f080132
    public static int widget_button_background = 2131231027; // 0x7f080133
    public static int widget_button_done_background = 2131231028; // 0x7f080134
    public static int widget_companion_gradient = 2131231029; // 0x7f080135
    public static int widget_preview = 2131231030; // 0x7f080136
  }

  /** ID resources. */
  public static final class id {

    private id() {}

    public static int btn_reset = 2131296370; // 0x7f090072
    public static int btn_save = 2131296371; // 0x7f090073
    public static int checkin_button = 2131296387; // 0x7f090083
    public static int checkin_days = 2131296388; // 0x7f090084
    public static int checkin_icon = 2131296389; // 0x7f090085
    public static int feeding_button = 2131296449; // 0x7f0900c1
    public static int feeding_icon = 2131296450; // 0x7f0900c2
    public static int feeding_satiety = 2131296451; // 0x7f0900c3
    public static int feeding_status = 2131296452; // 0x7f0900c4
    public static int spinner_afternoon = 2131296703; // 0x7f0901bf
    public static int spinner_evening = 2131296704; // 0x7f0901c0
    public static int spinner_morning = 2131296705; // 0x7f0901c1
    public static int spinner_night = 2131296706; // 0x7f0901c2
    public static int widget_container = 2131296782; // 0x7f09020e
    public static int widget_desc = 2131296783; // 0x7f09020f
    public static int widget_image = 2131296784; // 0x7f090210
    public static int widget_text = 2131296785; // 0x7f090211
    public static int widget_time = 2131296786; // 0x7f090212
    public static int widget_title = 2131296787; // 0x7f090213
  }

  /** Layout resources. */
  public static final class layout {

    private layout() {}

    public static int widget_checkin_2x2 = 2131492974; // 0x7f0c006e
    public static int widget_companion_2x2 = 2131492975; // 0x7f0c006f
    public static int widget_companion_4x2 = 2131492976; // 0x7f0c0070
    public static int widget_config_activity = 2131492977; // 0x7f0c0071
    public static int widget_config_activity_4x2 = 2131492978; // 0x7f0c0072
    public static int widget_feeding_2x2 = 2131492979; // 0x7f0c0073
    public static int widget_time_2x2 = 2131492980; // 0x7f0c0074
    public static int widget_time_4x2 = 2131492981; // 0x7f0c0075
  }

  /** Mipmap resources. */
  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131558400; // 0x7f0d0000
    public static int ic_launcher_background = 2131558401; // 0x7f0d0001
    public static int ic_launcher_foreground = 2131558402; // 0x7f0d0002
    public static int ic_launcher_round = 2131558403; // 0x7f0d0003
  }

  /** String resources. */
  public static final class string {

    private string() {}

    public static int app_name = 2131689503; // 0x7f0f001f
    public static int facebook_app_id = 2131689567; // 0x7f0f005f
    public static int facebook_client_token = 2131689568; // 0x7f0f0060
    public static int fb_login_protocol_scheme = 2131689572; // 0x7f0f0064
    public static int gcm_defaultSenderId = 2131689898; // 0x7f0f01aa
    public static int google_api_key = 2131689902; // 0x7f0f01ae
    public static int google_app_id = 2131689903; // 0x7f0f01af
    public static int google_crash_reporting_api_key = 2131689904; // 0x7f0f01b0
    public static int google_storage_bucket = 2131689905; // 0x7f0f01b1
    public static int project_id = 2131689909; // 0x7f0f01b5
    public static int widget_checkin_days = 2131689915; // 0x7f0f01bb
    public static int widget_checkin_description = 2131689916; // 0x7f0f01bc
    public static int widget_checkin_failed = 2131689917; // 0x7f0f01bd
    public static int widget_checkin_label = 2131689918; // 0x7f0f01be
    public static int widget_checkin_reward = 2131689919; // 0x7f0f01bf
    public static int widget_checkin_success = 2131689920; // 0x7f0f01c0
    public static int widget_checkin_today_done = 2131689921; // 0x7f0f01c1
    public static int widget_checkin_todo = 2131689922; // 0x7f0f01c2
    public static int widget_companion_daytime_desc = 2131689923; // 0x7f0f01c3
    public static int widget_companion_daytime_label = 2131689924; // 0x7f0f01c4
    public static int widget_companion_daytime_title = 2131689925; // 0x7f0f01c5
    public static int widget_companion_description = 2131689926; // 0x7f0f01c6
    public static int widget_companion_label = 2131689927; // 0x7f0f01c7
    public static int widget_companion_morning_desc = 2131689928; // 0x7f0f01c8
    public static int widget_companion_morning_label = 2131689929; // 0x7f0f01c9
    public static int widget_companion_morning_title = 2131689930; // 0x7f0f01ca
    public static int widget_companion_night_desc = 2131689931; // 0x7f0f01cb
    public static int widget_companion_night_label = 2131689932; // 0x7f0f01cc
    public static int widget_companion_night_title = 2131689933; // 0x7f0f01cd
    public static int widget_companion_not_login = 2131689934; // 0x7f0f01ce
    public static int widget_companion_not_login2 = 2131689935; // 0x7f0f01cf
    public static int widget_companion_not_login_desc = 2131689936; // 0x7f0f01d0
    public static int widget_companion_not_login_label = 2131689937; // 0x7f0f01d1
    public static int widget_companion_not_login_title = 2131689938; // 0x7f0f01d2
    public static int widget_config_afternoon = 2131689939; // 0x7f0f01d3
    public static int widget_config_error = 2131689940; // 0x7f0f01d4
    public static int widget_config_evening = 2131689941; // 0x7f0f01d5
    public static int widget_config_morning = 2131689942; // 0x7f0f01d6
    public static int widget_config_night = 2131689943; // 0x7f0f01d7
    public static int widget_config_reset = 2131689944; // 0x7f0f01d8
    public static int widget_config_save = 2131689945; // 0x7f0f01d9
    public static int widget_config_success = 2131689946; // 0x7f0f01da
    public static int widget_config_title_2x2 = 2131689947; // 0x7f0f01db
    public static int widget_config_title_4x2 = 2131689948; // 0x7f0f01dc
    public static int widget_error = 2131689949; // 0x7f0f01dd
    public static int widget_error_login_expired = 2131689950; // 0x7f0f01de
    public static int widget_feeding_cooldown = 2131689951; // 0x7f0f01df
    public static int widget_feeding_description = 2131689952; // 0x7f0f01e0
    public static int widget_feeding_failed = 2131689953; // 0x7f0f01e1
    public static int widget_feeding_feed = 2131689954; // 0x7f0f01e2
    public static int widget_feeding_label = 2131689955; // 0x7f0f01e3
    public static int widget_feeding_satiety = 2131689956; // 0x7f0f01e4
    public static int widget_feeding_status_full = 2131689957; // 0x7f0f01e5
    public static int widget_feeding_status_hungry = 2131689958; // 0x7f0f01e6
    public static int widget_feeding_status_normal = 2131689959; // 0x7f0f01e7
    public static int widget_feeding_status_starving = 2131689960; // 0x7f0f01e8
    public static int widget_feeding_success = 2131689961; // 0x7f0f01e9
    public static int widget_loading = 2131689962; // 0x7f0f01ea
    public static int widget_login = 2131689963; // 0x7f0f01eb
    public static int widget_login_success = 2131689964; // 0x7f0f01ec
    public static int widget_not_login = 2131689965; // 0x7f0f01ed
    public static int widget_retry = 2131689966; // 0x7f0f01ee
    public static int widget_test_description = 2131689967; // 0x7f0f01ef
    public static int widget_test_label = 2131689968; // 0x7f0f01f0
  }

  /** Style resources. */
  public static final class style {

    private style() {}

    public static int LaunchTheme = 2131755195; // 0x7f1000bb
    public static int NormalTheme = 2131755210; // 0x7f1000ca
  }

  /** XML resources. */
  public static final class xml {

    private xml() {}

    public static int network_security_config = 2131886088; // 0x7f120008
    public static int widget_checkin_info = 2131886089; // 0x7f120009
    public static int widget_companion_info_2x2 = 2131886090; // 0x7f12000a
    public static int widget_companion_info_4x2 = 2131886091; // 0x7f12000b
    public static int widget_feeding_info = 2131886092; // 0x7f12000c
    public static int widget_test_info = 2131886093; // 0x7f12000d
  }
}
