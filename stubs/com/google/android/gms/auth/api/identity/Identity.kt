/*
 * Stand-in for Play services' phone-number hint, which needs the Play services app. The hint
 * intent names the sheet that would list the device's numbers; the host answers it as the user,
 * with the chosen number in EXTRA_PHONE_NUMBER, and getPhoneNumberFromIntent reads it back.
 */
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic
    fun getSignInClient(activity: Activity) = SignInClient(activity)
}

class GetPhoneNumberHintIntentRequest {
    class Builder {
        fun build() = GetPhoneNumberHintIntentRequest()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class SignInClient(private val activity: Activity) {
    fun getPhoneNumberHintIntent(request: GetPhoneNumberHintIntentRequest): Task<PendingIntent> =
        Tasks.forResult(
            PendingIntent.getActivity(activity, 0, Intent(ACTION_PHONE_NUMBER_HINT), PendingIntent.FLAG_IMMUTABLE),
        )

    fun getPhoneNumberFromIntent(data: Intent?): String =
        data?.getStringExtra(EXTRA_PHONE_NUMBER) ?: throw ApiException(Status(CommonStatusCodes.CANCELED))

    companion object {
        const val ACTION_PHONE_NUMBER_HINT = "com.google.android.gms.auth.api.identity.PHONE_NUMBER_HINT"
        const val EXTRA_PHONE_NUMBER = "phone_number"
    }
}
