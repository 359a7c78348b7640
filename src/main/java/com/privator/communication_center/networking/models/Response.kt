/*
 * Generic envelope of status, typed data and error, all nullable.
 */
package com.privator.communication_center.networking.models

class Response<T> constructor(
    var status: String? = null,
    var data: T? = null,
    var error: ResponseError? = null
)
