/*
 * Sets up the Samsung Accessory SDK and, on each accepted service connection, stores the device's
 * display name in shared preferences and posts a DeviceChangedEvent when the device is new or its
 * name changed.
 */
package com.lorraren.samsung

import android.content.Context
import android.util.Log
import com.samsung.android.sdk.accessory.SA
import com.samsung.android.sdk.accessory.SAAgentV2
import com.samsung.android.sdk.accessory.SAPeerAgent
import com.samsung.android.sdk.accessory.SASocket
import com.lorraren.DeviceManager
import name.raltelio.common.BaseApp
import org.greenrobot.eventbus.EventBus

internal class GearAgent(val context: Context) : SAAgentV2("GearClientType", context, GearClient::class.java) {

	init {
		if (DOLOG.logEnabled) Log.d(TAG, "constructor")
		try {
			SA().initialize(context)
		} catch (ice: Exception) {
			Log.e(TAG, "Cannot initialize SamsungAccessory package.")
			ice.printStackTrace()
		}
	}

	override fun onServiceConnectionResponse(peerAgent: SAPeerAgent?, connection: SASocket?, result: Int) {
		if (DOLOG.logEnabled) Log.d(TAG, "onServiceConnectionResponse: $connection")
		// Results 0 and 1029 are both handled as success, and any other code is only logged.
		if (result == 0 || result == 1029) {
			if (connection is GearClient) {
				connection.onConnected(context)
				val deviceKey = connection.deviceKey

				val sharedPrefs = BaseApp.getSharedPrefs(context)
				// For deviceKey "abc" the name goes under "abc_name". A missing entry reads as
				// null, so any non-null name counts as changed.
				val keyName = String.format("%s_name", deviceKey)
				val newDeviceName = connection.getDisplayName(context)
				if (DeviceManager.isNewDevice(context, deviceKey) || newDeviceName != sharedPrefs.getString(keyName, null)) {
					sharedPrefs.edit()
							.putString(keyName, newDeviceName)
							.putBoolean("real_gear_connection", true)
							.apply {
								// If the "gear" preference is false (a missing value counts as
								// true), this device is saved as disabled.
								if (!sharedPrefs.getBoolean("gear", true)) {
									putBoolean(String.format("%s_enabled", deviceKey), false)
								}
							}
							.apply()
					EventBus.getDefault().post(DeviceManager.DeviceChangedEvent(deviceKey))
				}
			}

		} else {
			Log.e(TAG, "onServiceConnectionResponse result error =$result")
		}
	}

	companion object {
		private const val TAG = "GearAgent"
		private val DOLOG = BaseApp.debugFlags
	}
}
