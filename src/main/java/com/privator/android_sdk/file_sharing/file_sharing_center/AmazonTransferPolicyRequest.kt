package com.privator.android_sdk.file_sharing.file_sharing_center

import com.privator.android_sdk.file_sharing.file_sharing_center.networking.models.AmazonTransferPolicy

/**
 * Upload policy request for an [AmazonTransferPolicy]
 *
 */
internal class AmazonTransferPolicyRequest : UploadPolicyRequest<AmazonTransferPolicy>()
