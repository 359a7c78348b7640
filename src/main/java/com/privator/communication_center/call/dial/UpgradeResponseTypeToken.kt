package com.privator.communication_center.call.dial

import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.RoomResponse
import com.google.gson.reflect.TypeToken

/**
 * @suppress
 */
internal class UpgradeResponseTypeToken : TypeToken<Response<RoomResponse?>>()
