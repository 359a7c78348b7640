/*
 * Fetches an upload policy from the environment's /connect/api/upload/policy endpoint and decodes
 * it into the subclass's policy type. Subclasses bind T to a concrete class. getPolicyClass
 * recovers that class from the generic superclass and caches it. upload enqueues the OkHttp call
 * and suspends until AwaitCallback resumes the coroutine.
 */
package com.privator.android_sdk.file_sharing.file_sharing_center

import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.file_sharing.file_sharing_center.await.AwaitCallback
import com.privator.android_sdk.file_sharing.file_sharing_center.await.CallCancelHandler
import com.privator.android_sdk.file_sharing.file_sharing_center.networking.models.PrivatorTransferPolicy
import com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload.UploadType
import com.google.gson.Gson
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl
import okhttp3.Request

internal abstract class UploadPolicyRequest<T : PrivatorTransferPolicy> {
    private var policyClass: Class<T>? = null
    val gson: Gson

    init {
        // PrivatorSDK must be initialized before construction; otherwise the !! throws.
        val sdk = (PrivatorSDK.getInstance()!! as PrivatorSDK)
        gson = sdk.gson
    }

    fun getPolicyClass(): Class<T> {
        if (policyClass == null) {
            val type = javaClass.genericSuperclass as ParameterizedType
            // Class.toString gives text like "class pkg.Policy", so the part after the first space
            // is the class name. This needs the direct superclass to name T with a concrete class.
            policyClass = Class.forName(type.actualTypeArguments[0].toString().split(" ")[1]) as Class<T>
        }

        return policyClass!!
    }

    suspend fun upload(credentials: String, uploadType: UploadType, environment: com.privator.android_sdk.Environment): T? {
        val sdk = (PrivatorSDK.getInstance()!! as PrivatorSDK)
        // Returns null, without sending a request, when the base URL plus path does not parse.
        val url = HttpUrl.parse("${environment.url}/connect/api/upload/policy") ?: return null
        val urlWithParams = url.newBuilder().addQueryParameter("uploadType", uploadType.value).build()
        val request = Request.Builder()
                .url(urlWithParams)
                .addHeader("Authorization", "Bearer $credentials")
                .build()
        val call = sdk.httpStack.newCall(request)
        val clazz = getPolicyClass()

        return suspendCancellableCoroutine<T?> { continuation ->
            call.enqueue(AwaitCallback(continuation, call, gson, clazz))
            // Cancelling the coroutine hands the call to CallCancelHandler.
            continuation.invokeOnCancellation(CallCancelHandler(call, gson, clazz))
        }
    }
}
