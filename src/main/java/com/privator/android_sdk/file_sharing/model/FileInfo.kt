/*
 * Carries the name, type, size, URL and sender of a shared file so Android can pass it between
 * components inside a Parcel. writeToParcel and createFromParcel must handle the five fields in
 * the same order, with the size written and read as a long.
 */
package com.privator.android_sdk.file_sharing.model

import android.os.Parcel
import android.os.Parcelable

/**
 * FileInfo model. Contains all file relative info
 */
data class FileInfo(val fileName: String,
                    val fileType: String,
                    val fileSize: Long,
                    val fileUrl: String,
                    val sender: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileName)
        parcel.writeString(fileType)
        parcel.writeLong(fileSize)
        parcel.writeString(fileUrl)
        parcel.writeString(sender)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FileInfo> = object : Parcelable.Creator<FileInfo> {

            // Each readString result is forced non-null with !!, so a parcel with a null string in
            // any slot throws instead of producing a FileInfo.
            override fun createFromParcel(`in`: Parcel): FileInfo = FileInfo(`in`.readString()!!,
                `in`.readString()!!,
                `in`.readLong(),
                `in`.readString()!!,
                `in`.readString()!!)

            override fun newArray(size: Int): Array<out FileInfo?>? = arrayOfNulls(size)
        }
    }
}
