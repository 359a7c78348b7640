/*
 * Identifies a room by alias alone; the alias is mutable.
 */
package com.privator.communication_center.networking.models

class RoomRequest(var roomAlias: String)
