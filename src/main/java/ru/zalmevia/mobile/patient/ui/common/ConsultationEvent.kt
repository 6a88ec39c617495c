package ru.zalmevia.mobile.patient.ui.common

/**
 * Набор этапов создания заявки на консультацию.
 */
enum class ConsultationEvent {
    /**
     * NONE is what ConsultationEventManager.reset() publishes to mean there is no pending stage.
     */
    NONE, DOCTOR, DUTY, TECH_SUPPORT, PAYMENT,
}
