package com.shockwave.pdfium;

public final class R
{
  public static final class attr
  {
    public static final int font = 2130772188;
    public static final int fontProviderAuthority = 2130772181;
    public static final int fontProviderCerts = 2130772184;
    public static final int fontProviderFetchStrategy = 2130772185;
    public static final int fontProviderFetchTimeout = 2130772186;
    public static final int fontProviderPackage = 2130772182;
    public static final int fontProviderQuery = 2130772183;
    public static final int fontStyle = 2130772187;
    public static final int fontWeight = 2130772189;
  }

  public static final class bool
  {
    public static final int abc_action_bar_embed_tabs = 2131427328;
  }

  public static final class color
  {
    public static final int notification_action_color_filter = 2131492864;
    public static final int notification_icon_bg_color = 2131492927;
    public static final int notification_material_background_media_default_color = 2131492928;
    public static final int primary_text_default_material_dark = 2131492934;
    public static final int ripple_material_light = 2131492944;
    public static final int secondary_text_default_material_dark = 2131492951;
    public static final int secondary_text_default_material_light = 2131492952;
  }

  public static final class dimen
  {
    public static final int compat_button_inset_horizontal_material = 2131231948;
    public static final int compat_button_inset_vertical_material = 2131231949;
    public static final int compat_button_padding_horizontal_material = 2131231950;
    public static final int compat_button_padding_vertical_material = 2131231951;
    public static final int compat_control_corner_material = 2131231952;
    public static final int notification_action_icon_size = 2131231968;
    public static final int notification_action_text_size = 2131231969;
    public static final int notification_big_circle_margin = 2131231970;
    public static final int notification_content_margin_start = 2131231888;
    public static final int notification_large_icon_height = 2131231971;
    public static final int notification_large_icon_width = 2131231972;
    public static final int notification_main_column_padding_top = 2131231889;
    public static final int notification_media_narrow_margin = 2131231890;
    public static final int notification_right_icon_size = 2131231973;
    public static final int notification_right_side_padding_top = 2131231886;
    public static final int notification_small_icon_background_padding = 2131231974;
    public static final int notification_small_icon_size_as_large = 2131231975;
    public static final int notification_subtext_size = 2131231976;
    public static final int notification_top_pad = 2131231977;
    public static final int notification_top_pad_large_text = 2131231978;
  }

  public static final class drawable
  {
    public static final int notification_action_background = 2130837662;
    public static final int notification_bg = 2130837663;
    public static final int notification_bg_low = 2130837664;
    public static final int notification_bg_low_normal = 2130837665;
    public static final int notification_bg_low_pressed = 2130837666;
    public static final int notification_bg_normal = 2130837667;
    public static final int notification_bg_normal_pressed = 2130837668;
    public static final int notification_icon_background = 2130837669;
    public static final int notification_template_icon_bg = 2130837679;
    public static final int notification_template_icon_low_bg = 2130837680;
    public static final int notification_tile_bg = 2130837670;
    public static final int notify_panel_notification_icon_bg = 2130837671;
  }

  public static final class id
  {
    public static final int action0 = 2131558797;
    public static final int action_container = 2131558794;
    public static final int action_divider = 2131558801;
    public static final int action_image = 2131558795;
    public static final int action_text = 2131558796;
    public static final int actions = 2131558810;
    public static final int async = 2131558452;
    public static final int blocking = 2131558453;
    public static final int cancel_action = 2131558798;
    public static final int chronometer = 2131558806;
    public static final int end_padder = 2131558812;
    public static final int forever = 2131558454;
    public static final int icon = 2131558474;
    public static final int icon_group = 2131558811;
    public static final int info = 2131558807;
    public static final int italic = 2131558455;
    public static final int line1 = 2131558413;
    public static final int line3 = 2131558414;
    public static final int media_actions = 2131558800;
    public static final int normal = 2131558437;
    public static final int notification_background = 2131558808;
    public static final int notification_main_column = 2131558803;
    public static final int notification_main_column_container = 2131558802;
    public static final int right_icon = 2131558809;
    public static final int right_side = 2131558804;
    public static final int status_bar_latest_event_content = 2131558799;
    public static final int text = 2131558423;
    public static final int text2 = 2131558424;
    public static final int time = 2131558805;
    public static final int title = 2131558425;
  }

  public static final class integer
  {
    public static final int cancel_button_image_alpha = 2131623938;
    public static final int status_bar_notification_info_maxnum = 2131623939;
  }

  public static final class layout
  {
    public static final int notification_action = 2130968656;
    public static final int notification_action_tombstone = 2130968657;
    public static final int notification_media_action = 2130968658;
    public static final int notification_media_cancel_action = 2130968659;
    public static final int notification_template_big_media = 2130968660;
    public static final int notification_template_big_media_custom = 2130968661;
    public static final int notification_template_big_media_narrow = 2130968662;
    public static final int notification_template_big_media_narrow_custom = 2130968663;
    public static final int notification_template_custom_big = 2130968664;
    public static final int notification_template_icon_group = 2130968665;
    public static final int notification_template_lines_media = 2130968666;
    public static final int notification_template_media = 2130968667;
    public static final int notification_template_media_custom = 2130968668;
    public static final int notification_template_part_chronometer = 2130968669;
    public static final int notification_template_part_time = 2130968670;
  }

  public static final class string
  {
    public static final int status_bar_notification_info_overflow = 2131296276;
  }

  public static final class style
  {
    public static final int TextAppearance_Compat_Notification = 2131361937;
    public static final int TextAppearance_Compat_Notification_Info = 2131361938;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131361939;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131362064;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131362065;
    public static final int TextAppearance_Compat_Notification_Media = 2131361940;
    public static final int TextAppearance_Compat_Notification_Time = 2131361941;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131361942;
    public static final int TextAppearance_Compat_Notification_Title = 2131361943;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131361944;
    public static final int Widget_Compat_NotificationActionContainer = 2131361947;
    public static final int Widget_Compat_NotificationActionText = 2131361948;
  }

  public static final class styleable
  {
    public static final int[] FontFamily = { 2130772181, 2130772182, 2130772183, 2130772184, 2130772185, 2130772186 };
    public static final int[] FontFamilyFont = { 2130772187, 2130772188, 2130772189 };
    public static final int FontFamilyFont_font = 1;
    public static final int FontFamilyFont_fontStyle = 0;
    public static final int FontFamilyFont_fontWeight = 2;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 3;
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    public static final int FontFamily_fontProviderPackage = 1;
    public static final int FontFamily_fontProviderQuery = 2;
  }
}
