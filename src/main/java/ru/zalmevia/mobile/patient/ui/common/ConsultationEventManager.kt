package ru.zalmevia.mobile.patient.ui.common

import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable

/**
 * Хранит последнее событие, связанное с заявками пользователя, и раздаёт его подписчикам.
 */
object ConsultationEventManager {

    /**
     * BehaviorRelay replays the latest event to each new subscriber. Before the first setEvent or
     * reset, subscribers receive nothing, and the relay never errors or completes.
     */
    private val eventRelay = BehaviorRelay.create<ConsultationEvent>()
    val eventObservable: Observable<ConsultationEvent>
        get() = eventRelay

    fun setEvent(event: ConsultationEvent) {
        eventRelay.accept(event)
    }

    fun reset() {
        eventRelay.accept(ConsultationEvent.NONE)
    }
}
