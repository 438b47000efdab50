package com.melvovio.app.modules.common

/** A photo to show: its image and the message shown with it. */
data class Photo(val url: String, val message: String)
