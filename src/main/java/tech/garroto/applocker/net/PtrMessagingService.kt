package tech.garroto.applocker.net

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import tech.garroto.applocker.data.DeviceState
import tech.garroto.applocker.policy.HeartbeatWorker

/**
 * Minimal FCM listener: any incoming message triggers an immediate heartbeat.
 */
class PtrMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // The payload is not inspected; the heartbeat returns the pending commands.
        HeartbeatWorker.runNow(applicationContext)
    }

    /**
     * Forwards a rotated FCM token to the backend.
     */
    override fun onNewToken(token: String) {
        // Only relevant when activated with backend credentials.
        val state = DeviceState.load(applicationContext)
        // Without an ID and token there is no URL or Authorization header to send with.
        if (!state.activated || state.deviceId.isBlank() || state.deviceToken.isBlank()) return
        // The network call runs on a separate thread.
        Thread {
            // execute() blocks, so it stays off the calling thread. Failures are swallowed and not
            // retried here.
            DeviceApiClient.registerFcmToken(state.deviceId, state.deviceToken, token)
        }.start()
    }
}
