/*
 * Shows a user's avatar from the first non-null source, in the order URI, resource id, URL; when
 * all three are null, the view is left unchanged.
 */
package com.privator.android_sdk.utils

import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView

internal fun PrivatorAvatarImageView.displayImage(userDetails: UserDetails) {
    userDetails.run {
        if (imageUri != null) setImageUri(imageUri!!)
        else if (imageResId != null) setImageResource(imageResId!!)
        else if (imageUrl != null) setImageUrl(imageUrl!!)
    }
}
