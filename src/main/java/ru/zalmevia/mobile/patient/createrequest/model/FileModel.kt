/*
 * Describes an attached file for display, with an optional path to a preview image.
 */
package ru.zalmevia.mobile.patient.createrequest.model

import ru.zalmevia.mobile.patient.rhsbadgedcontrols.utils.PSFileUtils

class FileModel(
    val name: String,
    val type: PSFileUtils.FileType,
    val size: String,
    val extension: String,
    val previewImagePath: String? = null
)
