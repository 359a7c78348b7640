package com.privator.android_sdk.utils.provider

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Data class holding all information of the user.
 * @param userAlias unique alias of the user
 * @param nickName the nick name of the user
 * @param firstName the first name of the user
 * @param lastName  the last name of the user
 * @param email     the email of the user
 * @param imageUri  the [Uri] of the image of the user
 * @param imageUrl  the [String] url where the image is located
 * @param imageResId the resource id of the [Drawable] to use as user profile image
 * @param customAttribute a custom attribute that can be passed during user information retrieval. This will be the resource of the user to pass to the [UserDetailsFormatter] implementation in order to generate the name to show in user view.
 */
data class UserDetails(val userAlias: String, val nickName: String? = null, val firstName: String? = null, val lastName: String? = null, val email: String? = null, val imageUri: Uri? = null, val imageUrl: String? = null, val imageResId: Int? = null, val customAttribute: Serializable? = null) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order, and createFromParcel reads them back in exactly
     * this sequence, so both must change together.
     */
    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        dest.writeString(userAlias)
        dest.writeString(nickName)
        dest.writeString(firstName)
        dest.writeString(lastName)
        dest.writeString(email)
        // Read back with this class's class loader.
        dest.writeParcelable(imageUri, flags)
        dest.writeString(imageUrl)
        // presence flag followed by the value, as read back in createFromParcel
        if (imageResId != null) {
            dest.writeInt(1)
            dest.writeInt(imageResId)
        } else dest.writeInt(0)
        // Goes through Java serialization, so the whole object graph of the attribute must be
        // serializable.
        dest.writeSerializable(customAttribute)
    }

    /**
     * Parcelable looks this creator up under the name CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<UserDetails> {
        override fun createFromParcel(parcel: android.os.Parcel): UserDetails {
            // Arguments are positional and follow the write order; the nullable strings come back
            // as null when written as null.
            return UserDetails(
                    parcel.readString()!!,
                    parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readString(),
                    parcel.readParcelable(UserDetails::class.java.classLoader), parcel.readString(), if (parcel.readInt() != 0) parcel.readInt() else null, parcel.readSerializable() as Serializable?)
        }

        override fun newArray(size: Int): Array<UserDetails?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The builder needed for instantiating a [UserDetails] object
     * @param userAlias unique alias of the user
     */
    class Builder(private var userAlias: String) {

        /**
         * Every field starts null, so build() with only an alias gives a user with no names or
         * image.
         */
        private var nickName: String? = null
        private var firstName: String? = null
        private var lastName: String? = null
        private var email: String? = null
        private var imageUri: Uri? = null
        private var resId: Int? = null
        private var imageUrl: String? = null
        private var customAttribute: Serializable? = null

        /**
         * Sets the nick name of the user
         * @param nickName the nick name of the user
         * @return the [Builder] itself
         */
        fun withNickName(nickName: String) = apply { this.nickName = nickName }

        /**
         * Sets the first name of the user
         * @param firstName the first name of the user
         * @return the [Builder] itself
         */
        fun withFirstName(firstName: String) = apply { this.firstName = firstName }

        /**
         * Sets the last name of the user
         * @param lastName the last name of the user
         * @return the [Builder] itself
         */
        fun withLastName(lastName: String) = apply { this.lastName = lastName }

        /**
         * Sets the email of the user
         * @param email the email of the user
         * @return the [Builder] itself
         */
        fun withEmail(email: String) = apply { this.email = email }

        /**
         * Sets the [Uri] of the image of the user
         * @param imageUri the [Uri] of the image of the user
         * @return the [Builder] itself
         */
        fun withImageUri(imageUri: Uri) = apply {
            // Image sources are mutually exclusive in the builder; the last call wins, e.g.
            // withResId then withImageUrl leaves only the url set.
            resId = null
            imageUrl = null
            this.imageUri = imageUri
        }

        /**
         * Sets the [String] url to use to retrieve the image of the user
         * @param imageUrl the [String] url to use to retrieve the image of the user
         * @return the [Builder] itself
         */
        fun withImageUrl(imageUrl: String) = apply {
            resId = null
            imageUri = null
            this.imageUrl = imageUrl
        }

        /**
         * Sets the resource id of the [Drawable] to use as user profile image
         * @param resId the resource id of the image of the user
         * @return the [Builder] itself
         */
        fun withResId(resId: Int) = apply {
            imageUri = null
            imageUrl = null
            this.resId = resId
        }

        /**
         * Sets a custom attribute for the user. This will be the resource of the user to pass to the [UserDetailsFormatter] implementation
         * in order to generate the name to show in user view
         * @param attribute the custom attribute for the user
         * @return the [Builder] itself
         */
        fun withCustomAttribute(attribute: Serializable) = apply { customAttribute = attribute }

        /**
         * Called after configuring the builder to get the instance of the [UserDetails] object
         * @return the [UserDetails] instance
         */
        fun build(): UserDetails {
            // The builder is not reset, so build() can be called repeatedly with the same values.
            return UserDetails(userAlias, nickName, firstName, lastName, email, imageUri, imageUrl, resId, customAttribute)
        }
    }
}
