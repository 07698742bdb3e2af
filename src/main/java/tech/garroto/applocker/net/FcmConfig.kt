package tech.garroto.applocker.net

/** Firebase project constants used to initialise FCM. */
object FcmConfig {
    const val PROJECT_ID     = ""
    const val API_KEY        = ""
    const val APPLICATION_ID = ""
    const val SENDER_ID      = ""
    /**
     * Compile-time constants are inlined into callers, so changing one needs a rebuild.
     */
    const val ENABLED        = false
}
