/*
 * Wraps one recorded audio file as an item in the records list.
 */
package ru.zalmevia.mobile.patient.createrequest.audiorecord

import java.io.File

class AudioRecordModel(val file: File)
