/*
 * Drives the plug-in through the harness's messenger on Robolectric, checking that channels are
 * registered and cleared, that thrown errors become error replies, and that state, permission
 * requests, app settings and the adapter name behave as the Dart side sees them. A reply is a
 * list: one element for a result, or class name, message and null for an error.
 */
package ble.pigeon

import android.content.pm.PackageManager
import android.provider.Settings
import ble.pigeon.PluginHarness.Companion.PERMISSIONS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlePluginTest {
    private val harness = PluginHarness()

    @Test
    fun setUpWithSuffixAnswersOnlyOnSuffixedChannels() {
        // Detaching first clears the unsuffixed handlers, so only the suffixed registration can
        // answer.
        harness.plugin.onDetachedFromEngine(harness.engine)
        CentralManagerHost.setUp(harness.messenger, CentralManager(harness.application), "a")
        val channel = harness.channel("initialize.a")
        assertEquals(listOf(ScanFilterArgs(emptyList())), harness.send(channel, emptyList())())
        // With the suffix removed no handler is registered, so the reply stays null.
        assertNull(harness.send(channel.removeSuffix(".a"), emptyList())())
    }

    @Test
    fun detachingLeavesTheChannelsUnanswered() {
        val channel = harness.channel("getState")
        harness.plugin.onDetachedFromEngine(harness.engine)
        // Detaching must leave the messenger with no handlers at all.
        assertTrue(harness.messenger.channels.isEmpty())
        assertNull(harness.send(channel, emptyList())())
    }

    @Test
    fun memberThatThrowsAnswersWithTheErrorList() {
        // setCharacteristicNotification throws synchronously before any connect, and the reply
        // carries the exception's class name and message.
        assertEquals(listOf("IllegalStateException", "${PluginHarness.ADDRESS} is not connected", null),
            harness.call("setCharacteristicNotification", PluginHarness.ADDRESS, 1, true))
    }

    @Test
    fun getStateFollowsPermissionsAndAdapter() {
        // Robolectric starts with the permissions missing and the adapter off, so granting them
        // and then enabling the adapter walks the state through UNAUTHORIZED, POWERED_OFF and
        // POWERED_ON.
        assertEquals(listOf(StatusCode.UNAUTHORIZED), harness.call("getState"))
        shadowOf(harness.application).grantPermissions(*PERMISSIONS)
        assertEquals(listOf(StatusCode.POWERED_OFF), harness.call("getState"))
        shadowOf(harness.adapter).setEnabled(true)
        assertEquals(listOf(StatusCode.POWERED_ON), harness.call("getState"))
    }

    @Test
    fun authorizeRepliesTrueAtOnceWhenGranted() {
        shadowOf(harness.application).grantPermissions(*PERMISSIONS)
        assertEquals(listOf(true), harness.call("authorize"))
        // No request reaches the activity when nothing is missing.
        assertNull(shadowOf(harness.activity).lastRequestedPermission)
    }

    @Test
    fun authorizeRepliesFromThePermissionResult() {
        // Runs twice, so a finished request must leave room for a new one.
        for (result in listOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)) {
            val reply = harness.send(harness.channel("authorize"), emptyList())
            // The reply stays empty until the permission result arrives, which shows authorize
            // waits for it.
            assertNull(reply())
            val request = shadowOf(harness.activity).lastRequestedPermission
            assertEquals(PERMISSIONS.toList(), request.requestedPermissions.toList())
            // The result goes through the activity binding, which reaches the manager as its
            // permission listener; granted answers true, denied false.
            harness.activityBinding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(PERMISSIONS.size) { result })
            assertEquals(listOf(result == PackageManager.PERMISSION_GRANTED), reply())
        }
    }

    @Test
    fun showAppSettingsOpensThisAppsDetails() {
        // A Unit result replies as a one-element list holding null.
        assertEquals(listOf(null), harness.call("showAppSettings"))
        val intent = shadowOf(harness.application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The data string shows the package URI built in showAppSettings.
        assertEquals("package:${harness.application.packageName}", intent.dataString)
    }

    @Test
    fun setNameThenGetNameGivesTheNewName() {
        // Robolectric's adapter keeps the name it is given, so the next read returns it.
        assertEquals(listOf(null), harness.call("setName", "Kitchen"))
        assertEquals(listOf("Kitchen"), harness.call("getName"))
    }
}
