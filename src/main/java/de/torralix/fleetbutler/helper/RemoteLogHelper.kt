/*
 * Uploads the HyperLog device log file to the backend. The pending logs and the file are deleted
 * only after a successful upload, so after a failure they stay pending for the next call.
 */
package de.torralix.fleetbutler.helper

import android.content.Context
import android.util.Log

import com.hypertrack.hyperlog.HyperLog

import de.torralix.fleetbutler.api.BasicCallback
import de.torralix.fleetbutler_sdk.Api
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.EmptyHash

import java.io.FileNotFoundException

import org.json.JSONObject

class RemoteLogHelper {
    companion object {
        private val TAG = RemoteLogHelper::class.java.name

        @JvmStatic
        fun uploadPendingLogs(context: Context?) {
            // A null context, or no pending logs, returns without doing any work.
            if(context != null && HyperLog.hasPendingDeviceLogs()) {
                val deviceLogsInFile = HyperLog.getDeviceLogsInFile(context, false)
                if(deviceLogsInFile != null) {
                    val params = Api.ParamsForUploadDeviceLogfileBuilder()
                    try{
                        // If the file cannot be opened, the stack trace is printed and the upload
                        // request is still sent without a log file set.
                        params.setLogfile(deviceLogsInFile)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                    Api.getInstance().uploadDeviceLogfile(context, params, object : BasicCallback<EmptyHash>(context){
                        override fun success(empty: EmptyHash) {
                            super.success(empty)

                            // Deletion happens only here on success, so a failed upload keeps the
                            // logs for a retry. If deleting the file fails, the error is only
                            // logged.
                            HyperLog.deleteLogs()

                            if(!deviceLogsInFile.delete()) {
                                Log.e(TAG, "Failed to delete uploaded log file!")
                            }
                        }

                        override fun failure(error: Callback.Error, json: JSONObject?) {
                            //We simply wait for the next try to re-upload these logs
                        }
                    })
                }
            }
        }
    }
}
