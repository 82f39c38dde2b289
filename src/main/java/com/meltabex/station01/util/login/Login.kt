package com.meltabex.station01.util.login

import android.content.Context
import app.login.LoginUtil

/** Whether a user is signed in (no redirect to the login screen). */
fun Context.isLogin(): Boolean = LoginUtil.isLoggedIn(this, false)
