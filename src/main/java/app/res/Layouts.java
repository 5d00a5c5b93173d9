/*
 * Holds named int constants for layout entries in the same flat form as the drawable table, with
 * no methods or state and values read by name elsewhere. All values share the upper half 0x7F0C
 * and differ in their low 16 bits. They cover 0x7F0C0000 to 0x7F0C001B without a gap, plus one
 * lone value at 0x2D and a run from 0x63 to 0x6C.
 */
package app.res;

public final class Layouts {

		/**
		 * These three fields fill the slots 0x01, 0x0C and 0x12 that the block below skips. With
		 * them, the two groups together leave no value in 0x00–0x1B unused or repeated.
		 */
		public static final int abc_action_bar_up_container                   = 0x7F0C0001;
		public static final int abc_dialog_title_material                     = 0x7F0C000C;
		public static final int abc_popup_menu_header_item_layout             = 0x7F0C0012;

    public static final int abc_action_bar_title_item                   = 0x7F0C0000;
    public static final int abc_action_menu_item_layout                 = 0x7F0C0002;
    public static final int abc_action_menu_layout                      = 0x7F0C0003;
    public static final int abc_action_mode_bar                         = 0x7F0C0004;
    public static final int abc_action_mode_close_item_material         = 0x7F0C0005;
    public static final int abc_activity_chooser_view                   = 0x7F0C0006;
    public static final int abc_activity_chooser_view_list_item         = 0x7F0C0007;
    public static final int abc_alert_dialog_button_bar_material        = 0x7F0C0008;
    public static final int abc_alert_dialog_material                   = 0x7F0C0009;
    public static final int abc_alert_dialog_title_material             = 0x7F0C000A;
    public static final int abc_cascading_menu_item_layout              = 0x7F0C000B;
    public static final int abc_expanded_menu_layout                    = 0x7F0C000D;
    public static final int abc_list_menu_item_checkbox                 = 0x7F0C000E;
    public static final int abc_list_menu_item_icon                     = 0x7F0C000F;
    public static final int abc_list_menu_item_layout                   = 0x7F0C0010;
    public static final int abc_list_menu_item_radio                    = 0x7F0C0011;
    public static final int abc_popup_menu_item_layout                  = 0x7F0C0013;
    public static final int abc_screen_content_include                  = 0x7F0C0014;
    public static final int abc_screen_simple                           = 0x7F0C0015;
    public static final int abc_screen_simple_overlay_action_mode       = 0x7F0C0016;
    public static final int abc_screen_toolbar                          = 0x7F0C0017;
    public static final int abc_search_view                             = 0x7F0C0019;
    public static final int abc_tooltip                                 = 0x7F0C001B;
    /**
     * Declaration order does not follow value order here. This field at 0x18 and
     * abc_select_dialog_material at 0x1A come after abc_tooltip at 0x1B, so finding the next free
     * number means checking every field, not just the last one.
     */
    public static final int abc_search_dropdown_item_icons_2line        = 0x7F0C0018;
    public static final int abc_select_dialog_material                  = 0x7F0C001A;
    /**
     * The notification fields are also out of value order, taking 0x63 to 0x68 among them.
     * Together with the select_dialog and spinner fields after them, they make the contiguous run
     * 0x63 to 0x6C.
     */
    public static final int notification_template_icon_group            = 0x7F0C0066;
    public static final int notification_template_part_chronometer      = 0x7F0C0067;
    public static final int notification_template_part_time             = 0x7F0C0068;
    public static final int notification_action_tombstone               = 0x7F0C0064;
    public static final int notification_action                         = 0x7F0C0063;
    public static final int notification_template_custom_big            = 0x7F0C0065;
    public static final int select_dialog_item_material                 = 0x7F0C0069;
    public static final int select_dialog_multichoice_material          = 0x7F0C006A;
    public static final int select_dialog_singlechoice_material         = 0x7F0C006B;
    public static final int support_simple_spinner_dropdown_item        = 0x7F0C006C;
    /**
     * custom_dialog at 0x2D is the only value between 0x1B and 0x63, and it is declared last even
     * though it is not the largest value.
     */
    public static final int custom_dialog                               = 0x7F0C002D;
}
