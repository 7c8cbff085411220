/*
 * Holds one int constant per drawable resource, so code can name an image or shape by a field
 * instead of by a string. Every value shares the high 16 bits 0x7f07 and differs only in the low
 * 16 bits. Those low bits run from 0x0000 to 0x00b4 without gaps, rising by one with each field in
 * declaration order. Callers pass these ints to Android APIs that take a drawable resource ID, and
 * the framework resolves them against the app's compiled resource table. The class has no methods
 * and no mutable state, so no call order applies.
 */
package com.evmedex.finance;

/**
 * Declared final and holding only static final fields, so it acts purely as a namespace. Each int
 * field is a compile-time constant that javac copies into every class that reads it, so a changed
 * value here reaches those classes only when they are recompiled too.
 */
public final class R$drawable {
  /**
   * Android resource IDs pack three parts as 0xPPTTEEEE: the package byte 0x7f, the type byte 0x07
   * shared by every field in this class, and a 16-bit entry index, which is 0 for this first
   * entry.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070000;
  public static final int abc_action_bar_item_background_material = 0x7f070001;
  public static final int abc_btn_borderless_material = 0x7f070002;
  public static final int abc_btn_check_material = 0x7f070003;
  public static final int abc_btn_check_material_anim = 0x7f070004;
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f070005;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f070006;
  public static final int abc_btn_colored_material = 0x7f070007;
  public static final int abc_btn_default_mtrl_shape = 0x7f070008;
  public static final int abc_btn_radio_material = 0x7f070009;
  /**
   * Worked example: 0x7f07000a has entry index 0x000a, which is 10. That matches this field's
   * position as the eleventh constant, counting from zero at abc_ab_share_pack_mtrl_alpha.
   */
  public static final int abc_btn_radio_material_anim = 0x7f07000a;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f07000b;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f07000c;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f07000d;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f07000e;
  /**
   * Entry 0x000f here is followed by 0x0010 on the next field. That is the carry into the next hex
   * digit of the index, not a gap, so the sequence stays contiguous.
   */
  public static final int abc_cab_background_internal_bg = 0x7f07000f;
  public static final int abc_cab_background_top_material = 0x7f070010;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070011;
  public static final int abc_control_background_material = 0x7f070012;
  public static final int abc_dialog_material_background = 0x7f070013;
  public static final int abc_edit_text_material = 0x7f070014;
  public static final int abc_ic_ab_back_material = 0x7f070015;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f070016;
  public static final int abc_ic_clear_material = 0x7f070017;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070018;
  public static final int abc_ic_go_search_api_material = 0x7f070019;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f07001a;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f07001b;
  public static final int abc_ic_menu_overflow_material = 0x7f07001c;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f07001d;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f07001e;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f07001f;
  public static final int abc_ic_search_api_material = 0x7f070020;
  public static final int abc_ic_voice_search_api_material = 0x7f070021;
  public static final int abc_item_background_holo_dark = 0x7f070022;
  public static final int abc_item_background_holo_light = 0x7f070023;
  public static final int abc_list_divider_material = 0x7f070024;
  public static final int abc_list_divider_mtrl_alpha = 0x7f070025;
  public static final int abc_list_focused_holo = 0x7f070026;
  public static final int abc_list_longpressed_holo = 0x7f070027;
  public static final int abc_list_pressed_holo_dark = 0x7f070028;
  public static final int abc_list_pressed_holo_light = 0x7f070029;
  /**
   * The long names in this block and the next are used exactly as written, because code refers to
   * the field name itself. Renaming a field breaks every reference to it at compile time.
   */
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f07002a;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f07002b;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f07002c;
  public static final int abc_list_selector_disabled_holo_light = 0x7f07002d;
  public static final int abc_list_selector_holo_dark = 0x7f07002e;
  public static final int abc_list_selector_holo_light = 0x7f07002f;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070030;
  public static final int abc_popup_background_mtrl_mult = 0x7f070031;
  public static final int abc_ratingbar_indicator_material = 0x7f070032;
  public static final int abc_ratingbar_material = 0x7f070033;
  public static final int abc_ratingbar_small_material = 0x7f070034;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070035;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070036;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070037;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070038;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070039;
  public static final int abc_seekbar_thumb_material = 0x7f07003a;
  public static final int abc_seekbar_tick_mark_material = 0x7f07003b;
  public static final int abc_seekbar_track_material = 0x7f07003c;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f07003d;
  public static final int abc_spinner_textfield_background_material = 0x7f07003e;
  public static final int abc_star_black_48dp = 0x7f07003f;
  public static final int abc_star_half_black_48dp = 0x7f070040;
  public static final int abc_switch_thumb_material = 0x7f070041;
  public static final int abc_switch_track_mtrl_alpha = 0x7f070042;
  public static final int abc_tab_indicator_material = 0x7f070043;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f070044;
  public static final int abc_text_cursor_material = 0x7f070045;
  public static final int abc_text_select_handle_left_mtrl = 0x7f070046;
  public static final int abc_text_select_handle_middle_mtrl = 0x7f070047;
  public static final int abc_text_select_handle_right_mtrl = 0x7f070048;
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070049;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f07004a;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f07004b;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f07004c;
  public static final int abc_textfield_search_material = 0x7f07004d;
  /**
   * At 0x4e, which is 78, this closes the run of abc_-prefixed entries. That run covers indices 0
   * through 78, 79 constants in all.
   */
  public static final int abc_vector_test = 0x7f07004e;
  /**
   * Index 0x4f (79) starts the entries outside the abc_ prefix. The triple s at the end of this
   * name is part of the identifier, so any code reading the field must spell it the same way.
   */
  public static final int bg_dialog_progresss = 0x7f07004f;
  public static final int bg_logo_btn = 0x7f070050;
  /**
   * The btn_ entries run from 0x51 to 0x58, eight constants. They pair checked, unchecked, on and
   * off states with the transition entries between them, each holding its own index.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f070051;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f070052;
  public static final int btn_checkbox_unchecked_mtrl = 0x7f070053;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070054;
  public static final int btn_radio_off_mtrl = 0x7f070055;
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070056;
  public static final int btn_radio_on_mtrl = 0x7f070057;
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070058;
  /**
   * Entries from here through logo_rectangle (0x59 to 0x68) carry short names with no shared
   * prefix. Each is still a plain int, so the compiler cannot stop one being passed where a layout
   * or string ID is expected.
   */
  public static final int camera = 0x7f070059;
  public static final int camera_click = 0x7f07005a;
  public static final int car = 0x7f07005b;
  public static final int dlg_upgrade_bg = 0x7f07005c;
  public static final int dlg_upgrade_close = 0x7f07005d;
  public static final int driving = 0x7f07005e;
  public static final int goback = 0x7f07005f;
  public static final int ic_album = 0x7f070060;
  public static final int ic_close = 0x7f070061;
  public static final int ic_scan_line = 0x7f070062;
  public static final int icon_check = 0x7f070063;
  public static final int icon_un_checked = 0x7f070064;
  /**
   * The two idcard entries sit next to each other at 0x65 and 0x66, simply because their indices
   * follow the declaration sequence.
   */
  public static final int idcardemblem = 0x7f070065;
  public static final int idcardperson = 0x7f070066;
  public static final int logo = 0x7f070067;
  public static final int logo_rectangle = 0x7f070068;
  /**
   * The notification_ block takes indices 0x69 to 0x74, which is 105 through 116, twelve constants
   * in all.
   */
  public static final int notification_action_background = 0x7f070069;
  public static final int notification_bg = 0x7f07006a;
  public static final int notification_bg_low = 0x7f07006b;
  public static final int notification_bg_low_normal = 0x7f07006c;
  public static final int notification_bg_low_pressed = 0x7f07006d;
  public static final int notification_bg_normal = 0x7f07006e;
  public static final int notification_bg_normal_pressed = 0x7f07006f;
  public static final int notification_icon_background = 0x7f070070;
  public static final int notification_template_icon_bg = 0x7f070071;
  public static final int notification_template_icon_low_bg = 0x7f070072;
  public static final int notification_tile_bg = 0x7f070073;
  public static final int notify_panel_notification_icon_bg = 0x7f070074;
  /**
   * The ps_ block starts at 0x75, which is 117, and ends at ps_view_press, 0x7f0700b2 (178). That
   * makes it the largest group after abc_, with 62 constants.
   */
  public static final int ps_album_bg = 0x7f070075;
  public static final int ps_anim_progress = 0x7f070076;
  public static final int ps_audio_placeholder = 0x7f070077;
  public static final int ps_btn_left_bottom_selector = 0x7f070078;
  public static final int ps_btn_left_normal = 0x7f070079;
  public static final int ps_btn_left_select = 0x7f07007a;
  public static final int ps_btn_right_bottom_selector = 0x7f07007b;
  public static final int ps_btn_right_normal = 0x7f07007c;
  public static final int ps_btn_right_select = 0x7f07007d;
  public static final int ps_btn_selector = 0x7f07007e;
  public static final int ps_cancel_default_bg = 0x7f07007f;
  public static final int ps_checkbox_selector = 0x7f070080;
  public static final int ps_default_num_oval_normal = 0x7f070081;
  public static final int ps_default_num_oval_selected = 0x7f070082;
  public static final int ps_default_num_selector = 0x7f070083;
  public static final int ps_dialog_loading_bg = 0x7f070084;
  public static final int ps_dialog_shadow = 0x7f070085;
  public static final int ps_gif_tag = 0x7f070086;
  /**
   * The audio entries in this block each hold their own index from 0x87 to 0x8b. Code that
   * switches between playing and stopped images must pick the matching field, since the ints
   * themselves carry no meaning.
   */
  public static final int ps_ic_audio = 0x7f070087;
  public static final int ps_ic_audio_placeholder = 0x7f070088;
  public static final int ps_ic_audio_play = 0x7f070089;
  public static final int ps_ic_audio_play_cover = 0x7f07008a;
  public static final int ps_ic_audio_stop = 0x7f07008b;
  public static final int ps_ic_back = 0x7f07008c;
  public static final int ps_ic_black_back = 0x7f07008d;
  public static final int ps_ic_camera = 0x7f07008e;
  public static final int ps_ic_default_arrow = 0x7f07008f;
  public static final int ps_ic_delete = 0x7f070090;
  public static final int ps_ic_editor = 0x7f070091;
  public static final int ps_ic_fast_play = 0x7f070092;
  public static final int ps_ic_grey_arrow = 0x7f070093;
  public static final int ps_ic_no_data = 0x7f070094;
  public static final int ps_ic_normal = 0x7f070095;
  public static final int ps_ic_normal_back = 0x7f070096;
  public static final int ps_ic_placeholder = 0x7f070097;
  /**
   * Selected-state entries like this one and ps_ic_selected at 0x9b are separate resources with
   * separate IDs. Swapping a view's image between states means assigning a different constant, not
   * changing this value.
   */
  public static final int ps_ic_preview_selected = 0x7f070098;
  public static final int ps_ic_progress = 0x7f070099;
  public static final int ps_ic_seek_bar_thumb = 0x7f07009a;
  public static final int ps_ic_selected = 0x7f07009b;
  public static final int ps_ic_shadow_bg = 0x7f07009c;
  public static final int ps_ic_slow_audio = 0x7f07009d;
  public static final int ps_ic_trans_1px = 0x7f07009e;
  public static final int ps_ic_video = 0x7f07009f;
  public static final int ps_ic_video_play = 0x7f0700a0;
  public static final int ps_image_placeholder = 0x7f0700a1;
  public static final int ps_item_select_bg = 0x7f0700a2;
  public static final int ps_layer_progress = 0x7f0700a3;
  public static final int ps_num_oval = 0x7f0700a4;
  public static final int ps_orange_oval = 0x7f0700a5;
  public static final int ps_original_checkbox = 0x7f0700a6;
  public static final int ps_original_wechat_normal = 0x7f0700a7;
  public static final int ps_original_wechat_selected = 0x7f0700a8;
  public static final int ps_preview_checkbox_selector = 0x7f0700a9;
  public static final int ps_preview_gallery_bg = 0x7f0700aa;
  public static final int ps_preview_gallery_frame = 0x7f0700ab;
  /**
   * The normal and pressed seek bar thumb entries take 0xac and 0xad. ps_ic_seek_bar_thumb at 0x9a
   * is a third, distinct ID rather than an alias of either.
   */
  public static final int ps_seek_bar_thumb_normal = 0x7f0700ac;
  public static final int ps_seek_bar_thumb_pressed = 0x7f0700ad;
  public static final int ps_select_complete_bg = 0x7f0700ae;
  public static final int ps_select_complete_normal_bg = 0x7f0700af;
  public static final int ps_transparent_space = 0x7f0700b0;
  public static final int ps_view_normal = 0x7f0700b1;
  public static final int ps_view_press = 0x7f0700b2;
  /**
   * tooltip_frame_dark (0xb3, 179) and tooltip_frame_light (0xb4, 180) end the table. With indices
   * from 0 through 180, the class holds 181 constants.
   */
  public static final int tooltip_frame_dark = 0x7f0700b3;
  public static final int tooltip_frame_light = 0x7f0700b4;
}
