/*
 * Drives one log-file transfer. It requests the files and learns their count from
 * fileTransferStarted. It then appends each frame to a temporary file per file index and
 * acknowledges it. Once the last frame of the announced number of files has arrived, it uploads
 * every stored file. Progress and the final state go to the update callback, which finish clears
 * so nothing is reported after completion.
 */
package ch.landerel.ccorebtlib.entities.service

import android.content.Context

import ch.landerel.ccorebtlib.CAppLib
import ch.landerel.ccorebtlib.Interceptor
import ch.landerel.ccorebtlib.entities.Car
import ch.landerel.ccorebtlib.interfaces.CarActionHandler
import ch.landerel.ccorebtlib.messaging.DataTransfer
import ch.landerel.ccorebtlib.utils.Logger

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Fetches the car's log files and uploads them to CCom; a file CCom does not take is offered by email.
 * The car announces how many files follow, then sends them frame by frame, each frame acknowledged
 * to get the next. Needs API 26 (java.nio.file).
 */
class FileUploader(private val car: Car, private val actions: CarActionHandler, private val context: Context) {
    enum class State {
        REQUESTING, RECEIVING, UPLOADING, COMPLETED, FAILED
    }

    var hasCompleted = false
        private set
    private var update: ((State, Int, String) -> Unit)? = null
    private var numberOfFiles = 0
    private var filesReceived = 0
    /**
     * Holds one temporary file in the cache directory per file index, created when that index's
     * first frame arrives.
     */
    private val files = mutableMapOf<Int, Path>()

    fun performFileUpload(update: (state: State, progress: Int, message: String) -> Unit) {
        this.update = update
        actions.connect(car)
        actions.performService(Interceptor.Service.FILE_UPLOAD, car, null)
        update(State.REQUESTING, 0, "Requesting the log files of $car.")
    }

    /**
     * Status 0 means the car is ready to send.
     */
    fun fileTransferStarted(numberOfFiles: Int, status: Int) {
        if (hasCompleted) return
        when {
            status != 0 -> finish(State.FAILED, "The car refused the file transfer (status $status).")
            numberOfFiles == 0 -> finish(State.COMPLETED, "The car has no log files.")
            else -> {
                this.numberOfFiles = numberOfFiles
                update?.invoke(State.RECEIVING, 0, "Receiving $numberOfFiles files.")
            }
        }
    }

    fun fileTransferUpdated(data: DataTransfer) {
        // Frames that arrive before a successful transfer start are ignored, because numberOfFiles
        // is still 0.
        if (hasCompleted || numberOfFiles == 0) return
        try {
            val path = files.getOrPut(data.fileIndex) {
                Files.createTempFile(context.cacheDir.toPath(), "car${car.carId}_${data.fileIndex}_", ".log")
            }
            Files.write(path, data.content, StandardOpenOption.APPEND)
        } catch (e: IOException) {
            Logger.default?.error("FileUploader", "Cannot store the file of $car: $e")
            finish(State.FAILED, "Cannot store the log file.")
            return
        }
        // Every frame, including a file's last one, is acknowledged after it is stored, which lets
        // the car send the next frame.
        actions.performService(Interceptor.Service.FILE_UPLOAD_FRAME, car, data.acknowledgement())
        if (!data.isLastFrame) return
        // Example: with 3 files announced, the last frame of the second file gives a progress of 2
        // * 100 / 3 = 66.
        filesReceived++
        update?.invoke(State.RECEIVING, filesReceived * 100 / numberOfFiles, "Received file $filesReceived of $numberOfFiles.")
        if (filesReceived == numberOfFiles) upload()
    }

    private fun upload() {
        update?.invoke(State.UPLOADING, 100, "Uploading ${files.size} files.")
        // Counts the outstanding uploads. Each callback decrements it, a failed upload still
        // counts after falling back to email, and the last callback completes the procedure.
        var pending = files.size
        for (path in files.values) {
            CAppLib.getInstance(context).sendFileToCCom(path) { success ->
                if (!success) {
                    car.uploadLogfileByEmail(path, context)
                }
                pending--
                if (pending == 0) finish(State.COMPLETED, "Uploaded the log files of $car.")
            }
        }
    }

    private fun finish(state: State, message: String) {
        hasCompleted = true
        // On finish the progress is 100, whether the transfer failed or not.
        update?.invoke(state, 100, message)
        update = null
    }
}
