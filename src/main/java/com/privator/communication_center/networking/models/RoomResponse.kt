/*
 * Pairs a room alias with a user alias; both required.
 */
package com.privator.communication_center.networking.models

class RoomResponse(var roomAlias: String, var userAlias: String)
