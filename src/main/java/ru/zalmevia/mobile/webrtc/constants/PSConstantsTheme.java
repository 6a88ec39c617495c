package ru.zalmevia.mobile.webrtc.constants;

/**
 * Codes 0–2 are doctor theme scopes; 3 is the single patient type.
 */
public class PSConstantsTheme {
    /**
     * Тип темы для врачей - общие темы
     */
    public static final int TYPE_THEME_DOCTOR_ANY = 0;

    /**
     * Тип темы для врачей - темы для конкретной специальности
     */
    public static final int TYPE_THEME_DOCTOR_SPEC = 1;

    /**
     * Тип темы для врачей - темы доктора
     */
    public static final int TYPE_THEME_DOCTOR_MY = 2;

    /**
     * Тип темы для пациента
     */
    public static final int TYPE_THEME_PATIENT = 3;
}
