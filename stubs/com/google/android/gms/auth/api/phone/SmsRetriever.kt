/*
 * Stand-in for Play services' SMS Retriever, which needs the Play services app: starting either
 * listener succeeds at once. On a device Play services then broadcasts SMS_RETRIEVED_ACTION with
 * the SMS or a consent intent; here the host (the start example or a test) sends that broadcast.
 */
package com.google.android.gms.auth.api.phone

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
    const val EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT"

    @JvmStatic
    fun getClient(activity: Activity) = SmsRetrieverClient()
}

class SmsRetrieverClient {
    fun startSmsRetriever(): Task<Void?> = Tasks.forResult(null)

    fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void?> = Tasks.forResult(null)
}
