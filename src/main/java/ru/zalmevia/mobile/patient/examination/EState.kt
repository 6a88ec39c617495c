package ru.zalmevia.mobile.patient.examination

import ru.zalmevia.mobile.patient.api.RHSModels.Response.Examination.ExaminationMetaInfo

/**
 * State of the examination kept by BluetoothMonitorService. Every state holds the monitor data of
 * the current recording and the connection status of the monitor.
 */
sealed class EState(val monitorData: ExaminationData.Monitor, var connectionStatus: Int) {

    class Empty(monitorData: ExaminationData.Monitor, connectionStatus: Int) : EState(monitorData, connectionStatus)

    class Recording(monitorData: ExaminationData.Monitor, connectionStatus: Int) : EState(monitorData, connectionStatus)

    class Pause(monitorData: ExaminationData.Monitor, connectionStatus: Int) : EState(monitorData, connectionStatus)

    sealed class Complete(monitorData: ExaminationData.Monitor, connectionStatus: Int) : EState(monitorData, connectionStatus) {

        class Success(
            monitorData: ExaminationData.Monitor,
            connectionStatus: Int,
            val examinationModel: ExaminationMetaInfo
        ) : Complete(monitorData, connectionStatus)

        class Saving(
            monitorData: ExaminationData.Monitor,
            connectionStatus: Int,
            val recordData: ExaminationData.Record
        ) : Complete(monitorData, connectionStatus)
    }
}
