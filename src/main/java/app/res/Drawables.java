/*
 * Holds a flat table of named int constants, one per drawable entry, with no methods and no state;
 * other code reads these fields by name wherever it needs a drawable identifier. Every value
 * shares the upper half 0x7F08 and differs only in its low 16 bits, so those low bits alone tell
 * two fields apart. The fields fall into two blocks whose values interleave rather than run in
 * order. Together the two blocks cover 0x7F08001C through 0x7F080071 without a gap, and three
 * separate runs lie above that.
 */
package app.res;

/**
 * Each field is a static final int with a constant initializer, so the Java compiler inlines its
 * value into every class that reads it. A changed number here takes effect in those readers only
 * after they are recompiled as well.
 */
public final class Drawables {

    /**
     * The first block is sorted by name, and its values rise with the names but skip numbers such
     * as 0x1D, 0x21 and 0x22. The fields of the second block further down fill exactly those
     * skipped numbers.
     */
    public static final int abc_ab_share_pack_mtrl_alpha                = 0x7F08001C;
    public static final int abc_btn_borderless_material                 = 0x7F08001E;
    public static final int abc_btn_check_material                      = 0x7F08001F;
    public static final int abc_btn_check_material_anim                 = 0x7F080020;
    public static final int abc_btn_colored_material                    = 0x7F080023;
    public static final int abc_btn_default_mtrl_shape                  = 0x7F080024;
    public static final int abc_btn_radio_material                      = 0x7F080025;
    public static final int abc_btn_radio_material_anim                 = 0x7F080026;
    public static final int abc_cab_background_internal_bg              = 0x7F08002B;
    public static final int abc_cab_background_top_material             = 0x7F08002C;
    public static final int abc_cab_background_top_mtrl_alpha           = 0x7F08002D;
    public static final int abc_dialog_material_background              = 0x7F08002F;
    public static final int abc_edit_text_material                      = 0x7F080030;
    public static final int abc_ic_ab_back_material                     = 0x7F080031;
    public static final int abc_ic_commit_search_api_mtrl_alpha         = 0x7F080034;
    public static final int abc_ic_menu_copy_mtrl_am_alpha              = 0x7F080036;
    public static final int abc_ic_menu_cut_mtrl_alpha                  = 0x7F080037;
    public static final int abc_ic_menu_paste_mtrl_am_alpha             = 0x7F080039;
    public static final int abc_ic_menu_selectall_mtrl_alpha            = 0x7F08003A;
    public static final int abc_ic_menu_share_mtrl_alpha                = 0x7F08003B;
    public static final int abc_list_divider_mtrl_alpha                 = 0x7F080047;
    public static final int abc_menu_hardkey_panel_mtrl_mult            = 0x7F080052;
    public static final int abc_popup_background_mtrl_mult              = 0x7F080053;
    public static final int abc_ratingbar_indicator_material            = 0x7F080054;
    public static final int abc_ratingbar_material                      = 0x7F080055;
    public static final int abc_ratingbar_small_material                = 0x7F080056;
    public static final int abc_seekbar_thumb_material                  = 0x7F08005C;
    public static final int abc_seekbar_tick_mark_material              = 0x7F08005D;
    public static final int abc_seekbar_track_material                  = 0x7F08005E;
    public static final int abc_spinner_mtrl_am_alpha                   = 0x7F08005F;
    public static final int abc_spinner_textfield_background_material   = 0x7F080060;
    public static final int abc_switch_thumb_material                   = 0x7F080061;
    public static final int abc_switch_track_mtrl_alpha                 = 0x7F080062;
    public static final int abc_tab_indicator_material                  = 0x7F080063;
    public static final int abc_text_cursor_material                    = 0x7F080065;
    public static final int abc_text_select_handle_left_mtrl_dark       = 0x7F080066;
    public static final int abc_text_select_handle_left_mtrl_light      = 0x7F080067;
    public static final int abc_text_select_handle_middle_mtrl_dark     = 0x7F080068;
    public static final int abc_text_select_handle_middle_mtrl_light    = 0x7F080069;
    public static final int abc_text_select_handle_right_mtrl_dark      = 0x7F08006A;
    public static final int abc_text_select_handle_right_mtrl_light     = 0x7F08006B;
    public static final int abc_textfield_activated_mtrl_alpha          = 0x7F08006C;
    public static final int abc_textfield_default_mtrl_alpha            = 0x7F08006D;
    public static final int abc_textfield_search_activated_mtrl_alpha   = 0x7F08006E;
    public static final int abc_textfield_search_default_mtrl_alpha     = 0x7F08006F;
    public static final int abc_textfield_search_material               = 0x7F080070;
    /**
     * These eight fields take the contiguous run 0x94 to 0x9B in name order, well above the end of
     * the 0x1C–0x71 range.
     */
    public static final int btn_checkbox_checked_mtrl                   = 0x7F080094;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7F080095;
    public static final int btn_checkbox_unchecked_mtrl                 = 0x7F080096;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7F080097;
    public static final int btn_radio_off_mtrl                          = 0x7F080098;
    public static final int btn_radio_off_to_on_mtrl_animation          = 0x7F080099;
    public static final int btn_radio_on_mtrl                           = 0x7F08009A;
    public static final int btn_radio_on_to_off_mtrl_animation          = 0x7F08009B;
    /**
     * The twelve fields from here to notify_panel_notification_icon_bg take the contiguous run
     * 0x147 to 0x152, again with values rising in name order.
     */
    public static final int notification_action_background              = 0x7F080147;
    public static final int notification_bg                             = 0x7F080148;
    public static final int notification_bg_low                         = 0x7F080149;
    public static final int notification_bg_low_normal                  = 0x7F08014A;
    public static final int notification_bg_low_pressed                 = 0x7F08014B;
    public static final int notification_bg_normal                      = 0x7F08014C;
    public static final int notification_bg_normal_pressed              = 0x7F08014D;
    public static final int notification_icon_background                = 0x7F08014E;
    public static final int notification_template_icon_bg               = 0x7F08014F;
    public static final int notification_template_icon_low_bg           = 0x7F080150;
    public static final int notification_tile_bg                        = 0x7F080151;
    public static final int notify_panel_notification_icon_bg           = 0x7F080152;
    /**
     * These last two fields of the first block, at 0x18D and 0x18E, hold the highest values in the
     * class and stand apart from every other run.
     */
    public static final int tooltip_frame_dark                          = 0x7F08018D;
    public static final int tooltip_frame_light                         = 0x7F08018E;

    /**
     * The second block is also sorted by name with rising values, and each value lands in a gap
     * left by the first block. For example, 0x7F08001D sits between abc_ab_share_pack_mtrl_alpha
     * at 0x1C and abc_btn_borderless_material at 0x1E.
     */
    public static final int abc_action_bar_item_background_material     = 0x7F08001D;
    /**
     * Fields that differ only by a numeric suffix, such as _000 and _015, sit in adjacent slots
     * (0x21 and 0x22 here), so their suffix order matches their value order.
     */
    public static final int abc_btn_check_to_on_mtrl_000                = 0x7F080021;
    public static final int abc_btn_check_to_on_mtrl_015                = 0x7F080022;
    public static final int abc_btn_radio_to_on_mtrl_000                = 0x7F080027;
    public static final int abc_btn_radio_to_on_mtrl_015                = 0x7F080028;
    public static final int abc_btn_switch_to_on_mtrl_00001             = 0x7F080029;
    public static final int abc_btn_switch_to_on_mtrl_00012             = 0x7F08002A;
    public static final int abc_control_background_material             = 0x7F08002E;
    public static final int abc_ic_arrow_drop_right_black_24dp          = 0x7F080032;
    public static final int abc_ic_clear_material                       = 0x7F080033;
    public static final int abc_ic_go_search_api_material               = 0x7F080035;
    public static final int abc_ic_menu_overflow_material               = 0x7F080038;
    public static final int abc_ic_search_api_material                  = 0x7F08003C;
    public static final int abc_ic_star_black_16dp                      = 0x7F08003D;
    public static final int abc_ic_star_black_36dp                      = 0x7F08003E;
    public static final int abc_ic_star_black_48dp                      = 0x7F08003F;
    public static final int abc_ic_star_half_black_16dp                 = 0x7F080040;
    public static final int abc_ic_star_half_black_36dp                 = 0x7F080041;
    public static final int abc_ic_star_half_black_48dp                 = 0x7F080042;
    public static final int abc_ic_voice_search_api_material            = 0x7F080043;
    public static final int abc_item_background_holo_dark               = 0x7F080044;
    public static final int abc_item_background_holo_light              = 0x7F080045;
    /**
     * This field takes 0x46, and the list fields after it take 0x48 to 0x51, so together they wrap
     * around abc_list_divider_mtrl_alpha at 0x47 in the first block, where name order places it.
     */
    public static final int abc_list_divider_material                   = 0x7F080046;
    public static final int abc_list_focused_holo                       = 0x7F080048;
    public static final int abc_list_longpressed_holo                   = 0x7F080049;
    public static final int abc_list_pressed_holo_dark                  = 0x7F08004A;
    public static final int abc_list_pressed_holo_light                 = 0x7F08004B;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7F08004C;
    public static final int abc_list_selector_background_transition_holo_light = 0x7F08004D;
    public static final int abc_list_selector_disabled_holo_dark        = 0x7F08004E;
    public static final int abc_list_selector_disabled_holo_light       = 0x7F08004F;
    public static final int abc_list_selector_holo_dark                 = 0x7F080050;
    public static final int abc_list_selector_holo_light                = 0x7F080051;
    /**
     * The scrubber fields take 0x57 to 0x5B, which is exactly the gap between
     * abc_ratingbar_small_material at 0x56 and abc_seekbar_thumb_material at 0x5C.
     */
    public static final int abc_scrubber_control_off_mtrl_alpha         = 0x7F080057;
    public static final int abc_scrubber_control_to_pressed_mtrl_000    = 0x7F080058;
    public static final int abc_scrubber_control_to_pressed_mtrl_005    = 0x7F080059;
    public static final int abc_scrubber_primary_mtrl_alpha             = 0x7F08005A;
    public static final int abc_scrubber_track_mtrl_alpha               = 0x7F08005B;
    public static final int abc_tab_indicator_mtrl_alpha                = 0x7F080064;
    /**
     * This field takes 0x71, directly after abc_textfield_search_material at 0x70. Every slot from
     * 0x1C to 0x71 is now taken, so any new constant given a value in that range would repeat an
     * existing one.
     */
    public static final int abc_vector_test                             = 0x7F080071;

}
