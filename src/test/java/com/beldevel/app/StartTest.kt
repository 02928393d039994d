/*
 * Checks the start-up wiring: that Robolectric runs MainApplication, that its packages include
 * React Native's core package, and that the launcher intent opens MainActivity. It then checks
 * that the app package yields exactly the two named modules, and makes one call into each,
 * expecting each promise to settle once.
 */
package com.beldevel.app

import android.content.ComponentName
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

  @Test
  fun appRegistersBothModulesAndLaunchesMainActivity() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    assertTrue(appPackages().any { it is MainReactPackage })
    assertEquals(
      ComponentName(app, MainActivity::class.java),
      app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component,
    )

    val modules = appModules(TestReactContext(app))
    assertEquals(setOf("NativeLocationModule", "OrderSoundModule"), modules.keys)
    // With no cached fix the JS side gets null.
    val position = RecordingPromise()
    (modules.getValue("NativeLocationModule") as NativeLocationModule).getLastKnownPosition(position)
    assertEquals(listOf<ReadableMap?>(null), position.settled)
    val sound = RecordingPromise()
    (modules.getValue("OrderSoundModule") as OrderSoundModule).resetToDefault(sound)
    // Resetting to the default sound resolves true even when no custom sound was ever applied.
    assertEquals(listOf(true), sound.settled)
  }
}
