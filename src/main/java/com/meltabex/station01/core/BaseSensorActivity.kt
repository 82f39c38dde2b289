/*
 * Base activity that watches the proximity sensor and reports near and far changes to subclasses
 * through onProximityStateChanged. onCreate looks up the sensor, onResume registers the listener
 * and onPause removes it. The skipEvent flag set on pause drops the first reading that arrives
 * after resume. Subclasses can suppress handling with shouldIgnoreProximity, and a per-user
 * ear-mode preference forces the near state.
 */
package com.meltabex.station01.core

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import com.meltabex.station01.utils.SpUtil

abstract class BaseSensorActivity : BaseAct(), SensorEventListener {

    lateinit var sensorManager: SensorManager

    var proximitySensor: Sensor? = null
    var skipEvent = false

    /**
     * Holds 0 after a far reading, 2 after a near reading or while ear mode is on, and 1 while the
     * subclass ignores the sensor.
     */
    var proximityState = 0
        private set

    open fun onProximityStateChanged(state: Int) {}

    // 子类可以重写这个方法来决定是否忽略距离传感器事件
    open fun shouldIgnoreProximity(): Boolean {
        return false
    }

    fun initSensor() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSensor()
    }

    override fun onPause() {
        sensorManager.unregisterListener(this)
        super.onPause()
        // Set after unregistering so the first reading after resume is dropped; onSensorChanged
        // then clears it.
        skipEvent = true
    }

    override fun onResume() {
        runCatching {
            // Devices without a proximity sensor register nothing and never receive events.
            proximitySensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        }
        super.onResume()
    }

    override fun onSensorChanged(e: SensorEvent?) {
        runCatching {
            if (shouldIgnoreProximity()) {
                proximityState = 1
                // Because runCatching is inline, this return leaves onSensorChanged itself, so
                // skipEvent is not cleared on this path.
                return
            }
            if (SpUtil.getBoolean(this, "modelEar" + App.userId, false)) {
                proximityState = 2
                return
            }
            // 选择性启用/禁用距离传感器事件
            if (!skipEvent && proximitySensor != null && e != null) {
                // Uses maximumRange as the far threshold, and fires only on a change. With a max
                // range of 5.0, a value of 5.0 means far (callback 1, state 0), while 0.0 means
                // near (callback 2).
                if (e.values[0] >= proximitySensor!!.maximumRange && proximityState != 0) {
                    proximityState = 0
                    onProximityStateChanged(1)
                } else if (proximityState != 2 && e.values[0] < proximitySensor!!.maximumRange) {
                    proximityState = 2
                    onProximityStateChanged(2)
                }
            }
        }
        skipEvent = false
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

}
