package com.beldevel.app

import com.facebook.react.ReactActivity

/**
 * Hosts the JS app; ride-offer notifications open it.
 */
class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "DriverApp"
}
