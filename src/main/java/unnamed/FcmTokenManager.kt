/*
 * Fetches the Firebase instance ID result on AsyncTask's thread pool and, on success, sends its
 * token to the server through Network.sendBytes. The reply callback counts a StringValueMessage as
 * a failure, and any other reply marks the first run done in DevSettings. Dev builds also log the
 * instance ID with the user's id and name.
 */
package unnamed

import android.os.AsyncTask
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.belberix.App
import com.belberix.network.Network
import com.belberix.utils.DeveloperTools

object FcmTokenManager {

    fun updateToken(token: String?) {
        // A result that carries no token ends the call here without sending anything.
        token ?: return
        logToken()
        Network.sendBytes(token, TokenUpdateCallback())
    }

    fun fetchToken() {
        FirebaseInstanceId.getInstance().
                instanceId.
                addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, TokenTaskListener)
    }

    class TokenUpdateCallback : Network.Request.Callback() {
        override fun onReply(result: PoolEvent) {
            LogDispatcher.logWarning("Received change of FCM token. UUID: ${App.me.id}", "info")

            if (result is StringValueMessage) {
                LogDispatcher.logWarning("Error update FCM token. UUID: ${App.me.id}", "error")
            } else {
                DevSettings.setFirstRunDone()
            }
        }
    }

    object TokenTaskListener : OnCompleteListener<InstanceIdResult> {
        override fun onComplete(task: Task<InstanceIdResult>) {
            // Failed or cancelled tasks are ignored: no token is sent and no retry happens here.
            if (task.isComplete && task.isSuccessful) {
                updateToken(task.result?.token)
            }
        }
    }

    fun logToken() {
        if (DeveloperTools.instance.isDev && App.me != null) {
            val token = FirebaseInstanceId.getInstance().id
            LogDispatcher.logWarning("PlatoUser ${App.me.id} ${App.me.name} FCM Id $token", "info")
        }
    }
}
