/*
 * Initialises Firebase from the fixed values in FcmConfig so that push messaging can run; when
 * FcmConfig.ENABLED is false it returns at once and Firebase stays uninitialised.
 */
package tech.garroto.applocker.net

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

object FcmRegistrar {
    /** Sets Firebase up from FcmConfig; its device token then reaches PtrMessagingService.onNewToken. */
    fun init(context: Context) {
        if (!FcmConfig.ENABLED) return
        val options = FirebaseOptions.Builder()
            .setProjectId(FcmConfig.PROJECT_ID)
            .setApiKey(FcmConfig.API_KEY)
            .setApplicationId(FcmConfig.APPLICATION_ID)
            .setGcmSenderId(FcmConfig.SENDER_ID)
            .build()
        FirebaseApp.initializeApp(context, options)
    }
}
