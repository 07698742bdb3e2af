// Stand-in for Firebase's app set-up, which can't be had here: it takes the options and does nothing.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        fun initializeApp(context: Context, options: FirebaseOptions) = FirebaseApp()
    }
}

class FirebaseOptions private constructor() {
    class Builder {
        fun setProjectId(v: String) = this
        fun setApiKey(v: String) = this
        fun setApplicationId(v: String) = this
        fun setGcmSenderId(v: String) = this
        fun build() = FirebaseOptions()
    }
}
