/*
 * Holds string constants used as event names, covering screen shows, button clicks, the
 * subscription dialog, success and error results for OCR, text translation and speech recognition,
 * billing, and ad loading. Each value is the constant's name in lower case, except the three
 * EVENT_AD_ constants, whose values contain "google_ad" and end in "request", "failed" and
 * "loaded".
 */
package com.selbenia.korean.english.translator.app;

public class EventConstant {
    public static final String EVENT_SHOW_TEXT_TRANSLATE                = "event_show_text_translate";
    public static final String EVENT_SHOW_VOICE_TRANSLATE               = "event_show_voice_translate";
    public static final String EVENT_CLICK_LANGUAGE_CHANGE              = "event_click_language_change";
    public static final String EVENT_CLICK_PLAY_ORIGIN_CONTENT          = "event_click_play_origin_content";
    public static final String EVENT_CLICK_PLAY_TRANSLATED_CONTENT      = "event_click_play_translated_content";
    public static final String EVENT_CLICK_HOME_MENU                    = "event_click_home_menu";
    public static final String EVENT_CLICK_ORIGIN_AUDIO                 = "event_click_origin_audio";
    public static final String EVENT_CLICK_ORIGIN_CAMERA                = "event_click_origin_camera";
    /**
     * The left and right country clicks are kept as two names, so the side tapped can be told
     * apart.
     */
    public static final String EVENT_CLICK_AUDIO_LEFT_COUNTRY           = "event_click_audio_left_country";
    public static final String EVENT_CLICK_AUDIO_RIGHT_COUNTRY          = "event_click_audio_right_country";
    /**
     * The three subscription dialog events cover showing, closing and confirming the dialog.
     */
    public static final String EVENT_SUB_DIALOG_SHOW                    = "event_sub_dialog_show";
    public static final String EVENT_SUB_DIALOG_CLOSE                   = "event_sub_dialog_close";
    public static final String EVENT_SUB_DIALOG_CONFIRM                 = "event_sub_dialog_confirm";
    public static final String EVENT_SUB_GOOGLE_LOAD_SUCCESS            = "event_sub_google_load_success";
    public static final String EVENT_SUB_GOOGLE_LOAD_ERROR              = "event_sub_google_load_error";
    /**
     * Each operation's result has a success and an error name.
     */
    public static final String EVENT_STATE_OCR_SUCCESS                  = "event_state_ocr_success";
    public static final String EVENT_STATE_OCR_ERROR                    = "event_state_ocr_error";
    public static final String EVENT_STATE_TRANS_TEXT_SUCCESS           = "event_state_trans_text_success";
    public static final String EVENT_STATE_TRANS_TEXT_ERROR             = "event_state_trans_text_error";
    public static final String EVENT_BILLING_SUCCESS                    = "event_billing_success";
    public static final String EVENT_STATE_SPEED_RECOGNITION_SUCCESS    = "event_state_speed_recognition_success";
    public static final String EVENT_STATE_SPEED_RECOGNITION_ERROR      = "event_state_speed_recognition_error";
    /**
     * These two names are separate from the three EVENT_AD_ names below, and none of the five
     * share a value.
     */
    public static final String EVENT_LOAD_AD_FROM_REQUEST               = "event_load_ad_from_request";
    public static final String EVENT_LOAD_AD_FROM_LOADED                = "event_load_ad_from_loaded";
    public static final String EVENT_AD_REQUEST                         = "event_google_ad_request";
    public static final String EVENT_AD_LOAD_ERROR                      = "event_google_ad_failed";
    public static final String EVENT_AD_LOAD_SUCCESS                    = "event_google_ad_loaded";
}
