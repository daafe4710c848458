package ch.landerel.ccorebtlib.interfaces

import ch.landerel.ccorebtlib.CAppLibError
import ch.landerel.ccorebtlib.entities.service.FileUploader

interface FileUploaderListener {
    /**
     * Progress is in percent of the files received from the car.
     */
    fun onUpdate(state: FileUploader.State, progress: Int, message: String)
    fun onFileUploadError(error: CAppLibError)
}
