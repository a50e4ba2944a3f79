package org.pelvoria.apprater;

public final class R {
    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130903151;
        public static final int font = 2130903191;
        public static final int fontProviderAuthority = 2130903193;
        public static final int fontProviderCerts = 2130903194;
        public static final int fontProviderFetchStrategy = 2130903195;
        public static final int fontProviderFetchTimeout = 2130903196;
        public static final int fontProviderPackage = 2130903197;
        public static final int fontProviderQuery = 2130903198;
        public static final int fontStyle = 2130903199;
        public static final int fontWeight = 2130903200;
        public static final int keylines = 2130903228;
        public static final int layout_anchor = 2130903231;
        public static final int layout_anchorGravity = 2130903232;
        public static final int layout_behavior = 2130903233;
        public static final int layout_dodgeInsetEdges = 2130903236;
        public static final int layout_insetEdge = 2130903237;
        public static final int layout_keyline = 2130903238;
        public static final int statusBarBackground = 2130903328;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {
        public static final int bg_color_buttom = 2131034144;
        public static final int bg_default = 2131034145;
        public static final int gray_light = 2131034201;
        public static final int notification_action_color_filter = 2131034217;
        public static final int notification_icon_bg_color = 2131034218;
        public static final int notification_material_background_media_default_color = 2131034219;
        public static final int primary_text_default_material_dark = 2131034224;
        public static final int ripple_material_light = 2131034229;
        public static final int secondary_text_default_material_dark = 2131034230;
        public static final int secondary_text_default_material_light = 2131034231;
        public static final int suggestion_highlight_text = 2131034234;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099727;
        public static final int compat_button_inset_vertical_material = 2131099728;
        public static final int compat_button_padding_horizontal_material = 2131099729;
        public static final int compat_button_padding_vertical_material = 2131099730;
        public static final int compat_control_corner_material = 2131099731;
        public static final int height_gv = 2131099777;
        public static final int margin_buttom = 2131099792;
        public static final int margin_top_textview = 2131099794;
        public static final int minHeight_fragment = 2131099795;
        public static final int notification_action_icon_size = 2131099799;
        public static final int notification_action_text_size = 2131099800;
        public static final int notification_big_circle_margin = 2131099801;
        public static final int notification_content_margin_start = 2131099802;
        public static final int notification_large_icon_height = 2131099803;
        public static final int notification_large_icon_width = 2131099804;
        public static final int notification_main_column_padding_top = 2131099805;
        public static final int notification_media_narrow_margin = 2131099806;
        public static final int notification_right_icon_size = 2131099807;
        public static final int notification_right_side_padding_top = 2131099808;
        public static final int notification_small_icon_background_padding = 2131099809;
        public static final int notification_small_icon_size_as_large = 2131099810;
        public static final int notification_subtext_size = 2131099811;
        public static final int notification_top_pad = 2131099812;
        public static final int notification_top_pad_large_text = 2131099813;
        public static final int pading_gridview = 2131099817;
        public static final int pading_title = 2131099818;
        public static final int pading_top_icon = 2131099819;
        public static final int size_icon = 2131099820;
        public static final int text_size_name = 2131099826;
        public static final int text_size_note = 2131099827;
        public static final int text_size_tilte = 2131099828;
        public static final int width_fragment = 2131099837;
        public static final int width_text_view = 2131099838;
        public static final int with_btn = 2131099840;
    }

    public static final class drawable {
        public static final int bg_buttom = 2131165283;
        public static final int default_app = 2131165315;
        public static final int notification_action_background = 2131165364;
        public static final int notification_bg = 2131165365;
        public static final int notification_bg_low = 2131165366;
        public static final int notification_bg_low_normal = 2131165367;
        public static final int notification_bg_low_pressed = 2131165368;
        public static final int notification_bg_normal = 2131165369;
        public static final int notification_bg_normal_pressed = 2131165370;
        public static final int notification_icon_background = 2131165371;
        public static final int notification_template_icon_bg = 2131165372;
        public static final int notification_template_icon_low_bg = 2131165373;
        public static final int notification_tile_bg = 2131165374;
        public static final int notify_panel_notification_icon_bg = 2131165375;
        public static final int rate_star_big_half = 2131165379;
        public static final int rate_star_big_off = 2131165380;
        public static final int rate_star_big_on = 2131165381;
        public static final int ratingbar = 2131165382;
        public static final int ratingbar_moreapp = 2131165383;
        public static final int star_empty = 2131165388;
        public static final int star_fill = 2131165389;
    }

    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230755;
        public static final int background = 2131230760;
        public static final int blocking = 2131230762;
        public static final int bottom = 2131230763;
        public static final int btn_container = 2131230772;
        public static final int btn_later_yes = 2131230774;
        public static final int btn_no = 2131230775;
        public static final int btn_rate_no = 2131230778;
        public static final int btn_yes = 2131230782;
        public static final int cancel_action = 2131230785;
        public static final int chronometer = 2131230792;
        public static final int end = 2131230837;
        public static final int end_padder = 2131230838;
        public static final int forever = 2131230851;
        public static final int fragmentdialog = 2131230852;
        public static final int gridview = 2131230857;
        public static final int icon = 2131230861;
        public static final int icon_group = 2131230864;
        public static final int icon_more_app = 2131230867;
        public static final int id_set_itemmodel = 2131230879;
        public static final int id_setvewholder = 2131230880;
        public static final int info = 2131230886;
        public static final int italic = 2131230887;
        public static final int left = 2131230897;
        public static final int line1 = 2131230900;
        public static final int line2 = 2131230901;
        public static final int line3 = 2131230902;
        public static final int media_actions = 2131230919;
        public static final int none = 2131230933;
        public static final int normal = 2131230934;
        public static final int notification_background = 2131230935;
        public static final int notification_main_column = 2131230936;
        public static final int notification_main_column_container = 2131230937;
        public static final int progress = 2131230945;
        public static final int ratingBar = 2131230958;
        public static final int ratingBarContainer = 2131230959;
        public static final int right = 2131230963;
        public static final int right_icon = 2131230964;
        public static final int right_side = 2131230965;
        public static final int secondaryProgress = 2131230987;
        public static final int start = 2131231004;
        public static final int status_bar_latest_event_content = 2131231005;
        public static final int tag_transition_group = 2131231009;
        public static final int text = 2131231010;
        public static final int text2 = 2131231011;
        public static final int time = 2131231027;
        public static final int title = 2131231028;
        public static final int title_more_app = 2131231031;
        public static final int top = 2131231034;
        public static final int tv_note_more_app = 2131231048;
        public static final int tv_show_note = 2131231049;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int status_bar_notification_info_maxnum = 2131296266;
    }

    public static final class layout {
        public static final int fragment_dialog = 2131361852;
        public static final int notification_action = 2131361859;
        public static final int notification_action_tombstone = 2131361860;
        public static final int notification_media_action = 2131361861;
        public static final int notification_media_cancel_action = 2131361862;
        public static final int notification_template_big_media = 2131361863;
        public static final int notification_template_big_media_custom = 2131361864;
        public static final int notification_template_big_media_narrow = 2131361865;
        public static final int notification_template_big_media_narrow_custom = 2131361866;
        public static final int notification_template_custom_big = 2131361867;
        public static final int notification_template_icon_group = 2131361868;
        public static final int notification_template_lines_media = 2131361869;
        public static final int notification_template_media = 2131361870;
        public static final int notification_template_media_custom = 2131361871;
        public static final int notification_template_part_chronometer = 2131361872;
        public static final int notification_template_part_time = 2131361873;
        public static final int ratingbar = 2131361874;
        public static final int signle_more_app = 2131361879;
    }

    public static final class string {
        public static final int app_name = 2131623969;
        public static final int cancel = 2131623972;
        public static final int cancel_message = 2131623973;
        public static final int dialog_title = 2131624006;
        public static final int empty = 2131624013;
        public static final int feedback_message = 2131624022;
        public static final int later = 2131624033;
        public static final int no = 2131624043;
        public static final int note_more_app = 2131624044;
        public static final int rate = 2131624055;
        public static final int rate_message = 2131624056;
        public static final int rate_title = 2131624057;
        public static final int send = 2131624073;
        public static final int status_bar_notification_info_overflow = 2131624080;
        public static final int thanks_for_use = 2131624082;
        public static final int yes = 2131624089;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689716;
        public static final int TextAppearance_Compat_Notification_Info = 2131689717;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131689718;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689719;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689720;
        public static final int TextAppearance_Compat_Notification_Media = 2131689721;
        public static final int TextAppearance_Compat_Notification_Time = 2131689722;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131689723;
        public static final int TextAppearance_Compat_Notification_Title = 2131689724;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131689725;
        public static final int Widget_Compat_NotificationActionContainer = 2131689843;
        public static final int Widget_Compat_NotificationActionText = 2131689844;
        public static final int Widget_Support_CoordinatorLayout = 2131689856;
        public static final int myRatingBar = 2131689857;
        public static final int style_for_textview = 2131689862;
        public static final int style_title_text = 2131689867;
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = {2130903228, 2130903328};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130903231, 2130903232, 2130903233, 2130903236, 2130903237, 2130903238};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] FontFamily = {2130903193, 2130903194, 2130903195, 2130903196, 2130903197, 2130903198};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130903191, 2130903199, 2130903200};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
    }
}
