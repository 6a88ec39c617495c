/*
 * Lists the analytics events the app can report, each with the exact string sent as the event
 * name. AnalyticsHelper reads value, not the constant name, so renaming a constant leaves reports
 * unchanged, while editing a value starts a new event in the reports. Constants are grouped by
 * screen or flow: consultation and doctor list, then login, password recovery, registration steps,
 * rating popup, extra profile, settings and tabs.
 */
package ru.zalmevia.mobile.patient.ui.common

enum class AnalyticsEvent(val value: String) {
    APP_LAUNCH("session start"),
    APP_FIRST_LAUNCH("launch first time"),
    ON_BOARDING_GO_TO_APP_ON_BOARDING("pressed go to the app_onboarding"),
    ON_BOARDING_GO_ON_BOARDING("pressed go_onboarding"),
    CONSULTATION_WRITE("\u0441onsultation_write"),
    CONSULTATION_DOCTOR_LIST("\u0441onsultation_doctorlist"),
    CONSULTATION_MAINPAGE("\u0441onsultation_mainpage"),
    SPECIALIZATIONS_FAVORITES("favorites_specializations"),
    /**
     * Child and adult filter presses are reported per screen: here for specializations, and below
     * separately for favorites, a certain specialization and the full doctor list.
     */
    SPECIALIZATIONS_FILTER_CHILD("chld pressed_specializations"),
    SPECIALIZATIONS_FILTER_ADULT("adlt pressed_specializations"),
    SPECIALIZATIONS_FULL_DOCTOR_LIST("full_doctorlist"),
    SPECIALIZATIONS_SEARCH("search_specialization"),
    DOCTOR_LIST_FULL_LIST_FAVORITES("favorites_fulldoctorlist"),
    DOCTOR_LIST_SPECIALIZATION_FAVORITES("favorites_certainspecialization"),
    DOCTOR_LIST_FAVORITES_FILTER_CHILD("chld pressed_favorites"),
    DOCTOR_LIST_SPECIALIZATION_FILTER_CHILD("chld pressed_certain specialization"),
    DOCTOR_LIST_FULL_LIST_FILTER_CHILD("chld pressed_fulldoctorlist"),
    DOCTOR_LIST_FAVORITES_FILTER_ADULT("adlt pressed_favorites"),
    DOCTOR_LIST_SPECIALIZATION_FILTER_ADULT("adlt pressed_certain specialization"),
    DOCTOR_LIST_FULL_LIST_FILTER_ADULT("adlt pressed_fulldoctorlist"),
    DOCTOR_LIST_CLOSED_CARD("closed card pressed"),
    DOCTOR_LIST_SIGN_UP_WITH_OUT_SLOTS_CLOSED_CARD("sign up w/o slots_closedcard"),
    DOCTOR_LIST_SIGN_UP_WITH_SLOTS_CLOSED_CARD("sign up with slots_closedcard"),
    DOCTOR_LIST_FULL_LIST_SEARCH("search_fulldoctorlist"),
    DOCTOR_LIST_SLOT_CHOZEN_CLOSED_CARD("slot chozen_closedcard"),
    DOCTOR_PROFILE_SIGN_UP_WITH_SLOTS_OPEN_CARD("sign up with slots_opencard"),
    DOCTOR_PROFILE_SCROLLING_OPEN_CARD("scrolling_opencard"),
    FULL_CLINICS_ENTERED("full_clinics_entered"),
    PRESS_TO_CITY("press_to_city"),
    TYPING_CITY("typing_city"),
    EMPTY_SEARCH("empty_search"),
    FULL_SEARCH("full_search"),
    SCROLLING("scrolling"),
    CONSULTATION_REPRODUCTOLOG("\u0441onsultation_reproductolog"),

    /**
     * Entry screen events start here: the welcome screen, then its three buttons, followed by the
     * login form fields and outcomes.
     */
    WELCOME_SCREEN("welcome screen"),

    LOGIN_BUTTON("login button"),
    REGISTER_BUTTON("register button"),
    LOGIN_GOSUSLUGI_BUTTON("login_gosuslugi button"),

    LOGIN_PHONE("login phone"),
    LOGIN_PASSWORD("login password"),
    LOGIN_FORM_BUTTON("login form button"),
    LOGIN_FORM_ERROR("login form error"),
    LOGIN_SUCCESS("login success"),

    PASSWORD_RECOVERY("password recovery"),
    RECOVERY_PHONE_ENTERED("recovery_phone entered"),
    RECOVERY_CODE_ENTERED("recovery_code entered"),
    RECOVERY_PASSWORD_ENTERED("recovery_password entered"),

    REGISTER_PHONE("register phone"),
    REGISTER_PHONE_BUTTON("register phone button"),
    REGISTER_PHONE_ERROR("register phone error"),

    /**
     * Registration is reported as three numbered steps, each followed by the field, button and
     * error events that belong to it, and ends with REGISTER_SUCCESS.
     */
    REGISTER_STEP_1("register step_1"),
    REGISTER_CODE("register code"),
    REGISTER_CODE_BUTTON("register code button"),
    REGISTER_CODE_ERROR("register code error"),

    REGISTER_STEP_2("register step_2"),
    REGISTER_PASSWORD("register password"),
    REGISTER_PASSWORD_REPEAT("register password_repeat"),
    REGISTER_PASSWORD_BUTTON("register password button"),
    REGISTER_PASSWORD_ERROR("register password error"),

    REGISTER_STEP_3("register step_3"),
    REGISTER_PROFILE_BUTTON("register profile button"),
    REGISTER_SUCCESS("register success"),

    RATING_POPUP("rating_popup"),
    RATING_POPUP_LATER("rating_popup_later"),
    RATING_POPUP_RESULT("rating_popup_result"),

    EXTRA_PROFILE_ADD("extra_profile_add"),
    EXTRA_PROFILE_CREATED("extra_profile_created"),

    VIEW_SETTINGS("view_settings"),

    TAB_MAIN("tab_main"),
    TAB_DATA("tab_data"),
    TAB_WRITE("tab_write"),
    TAB_CONSULTATIONS("tab_consultations"),
    TAB_DOCTORLIST("tab_doctorlist"),
}
