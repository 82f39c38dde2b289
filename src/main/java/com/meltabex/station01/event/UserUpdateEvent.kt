package com.meltabex.station01.event

/** Posted after the signed-in user's profile changed on the server (update_user): the Me tab reloads the user. */
class UserUpdateEvent
