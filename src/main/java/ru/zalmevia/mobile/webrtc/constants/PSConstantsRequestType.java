package ru.zalmevia.mobile.webrtc.constants;

/**
 * Status codes (0–4) and type codes (3–5) overlap, so a value only has meaning together with the
 * group it came from.
 */
public class PSConstantsRequestType {
    /**
     * Статус открыта
     */
    public static final int TYPE_STATUS_OPEN = 0;

    /**
     * Статус в работе
     */
    public static final int TYPE_STATUS_IN_WORK = 1;

    /**
     * Статус закрыта
     */
    public static final int TYPE_STATUS_CLOSED = 2;

    /**
     * Статус консилиум
     */
    public static final int TYPE_STATUS_CONSILIUM = 3;

    /**
     * Статус оплата
     */
    public static final int TYPE_STATUS_PAYMENT = 4;

    /**
     * Тип чат
     */
    public static final int TYPE_CHAT = 3;

    /**
     * Тип ответ
     */
    public static final int TYPE_ANSWER = 4;

    /**
     * Тип протокол
     */
    public static final int TYPE_PROTOCOL = 5;
}
