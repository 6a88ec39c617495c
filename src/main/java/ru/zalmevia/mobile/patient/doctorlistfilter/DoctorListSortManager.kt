/*
 * A process-wide registry that keeps one DoctorListSort per integer list key, shared by every
 * caller. The four KEY_ constants name the keys, but any Int is accepted.
 */
package ru.zalmevia.mobile.patient.doctorlistfilter

object DoctorListSortManager {

    const val KEY_ALL = 1
    const val KEY_FAVORITE = 2
    const val KEY_SPECIALIZATION = 3
    const val KEY_CLINIC = 4

    private val sortMap = mutableMapOf<Int, DoctorListSort>()

    /**
     * Never returns null: a missing key gets a fresh all-null DoctorListSort stored for it, so
     * later gets return that same instance until set, remove or clear replaces it.
     */
    operator fun get(key: Int): DoctorListSort {
        val data = sortMap[key]

        return if (data == null) {
            val newData = DoctorListSort()
            sortMap[key] = newData
            newData
        } else {
            data
        }
    }

    operator fun set(key: Int, sort: DoctorListSort) {
        sortMap[key] = sort
    }

    fun remove(key: Int) {
        sortMap.remove(key)
    }

    fun clear() = sortMap.clear()
}
