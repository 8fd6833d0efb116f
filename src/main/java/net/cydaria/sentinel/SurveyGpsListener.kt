/*
 * Turns each location update into smoothed plan coordinates and, when the fix is accurate and
 * inside the plan, appends an automatic Tap to the survey. It shares state with its caller through
 * one-element arrays and Compose state. raw holds the smoothed position and is NaN until the first
 * fix, fixOffset is an offset added to it, geo[2] and geo[3] scale plan units for the distance gate, and
 * pendingBreak marks the next tap as a segment start. Accuracy, fix time, the outside flag and the
 * auto-tap count are written back to the Compose state holders.
 */
package net.cydaria.sentinel

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.math.hypot

                                /**
             * Places automatic taps on the survey plan from location fixes. Fixes worse
             * than 12 m are not plotted, the projected position is smoothed by halving
             * the step toward each new fix, and a tap is added once the position has
             * moved far enough from the last tap or enough time has passed.
             */
                        internal class SurveyGpsListener(
                            private val survey: Survey,
                            private val raw: FloatArray,
                            private val fixOffset: FloatArray,
                            private val geo: DoubleArray,
                            private val pendingBreak: BooleanArray,
                            private val gpsAcc: MutableState<Float?>,
                            private val gpsAt: MutableState<Long>,
                            private val gpsOutside: MutableState<Boolean>,
                            private val autoCount: MutableIntState,
                        ) : LocationListener {
                            /**
                             * Provider and status callbacks do nothing; only onLocationChanged
                             * acts.
                             */
                            @Suppress("DEPRECATION")
                            override fun onProviderEnabled(p: String) {}
                            @Suppress("DEPRECATION")
                            override fun onProviderDisabled(p: String) {}
                            @Suppress("DEPRECATION")
                            override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}

                            override fun onLocationChanged(loc: Location) {
                                val now = System.currentTimeMillis()
                                // A fix without an accuracy is treated as 99 m, so it counts as
                                // poor.
                                val acc = if (loc.hasAccuracy()) loc.accuracy else 99f
                                // a poor fix doesn't replace a good one from the last 5 s
                                if (acc > 12f && ((gpsAcc.value ?: 999f) <= 12f) && now - gpsAt.value < 5000) return
                                // Accuracy and time are stored even for a poor fix, so the state
                                // reflects it before the 12 m cut below.
                                gpsAcc.value = acc
                                gpsAt.value = now
                                if (acc > 12f) return
                                val p = survey.geoToPlan(loc.latitude, loc.longitude) ?: return
                                // The first fix sets raw directly. Later fixes move it halfway, so
                                // 0.40 moving toward 0.60 becomes 0.50.
                                if (raw[0].isNaN()) { raw[0] = p.first; raw[1] = p.second }
                                else { raw[0] += (p.first - raw[0]) * 0.5f; raw[1] += (p.second - raw[1]) * 0.5f }
                                val ex = raw[0] + fixOffset[0]; val ey = raw[1] + fixOffset[1]
                                // The 0.15 margin lets a position slightly past the edge still
                                // plot, clamped onto the border below.
                                val out = ex < -0.15f || ex > 1.15f || ey < -0.15f || ey > 1.15f
                                gpsOutside.value = out
                                if (out) return // fix lies well outside the plan
                                val px = ex.coerceIn(0f, 1f); val py = ey.coerceIn(0f, 1f)
                                // For example, a 0.01 step in x with geo[2] of 200 is 2 m, which
                                // passes the 1.5 m gate.
                                val last = survey.taps.lastOrNull()
                                // plan units → meters for the distance gate
                                val moved = if (last == null) 99.0
                                    else hypot((px - last.x) * geo[2], (py - last.y) * geo[3])
                                // Plot when displaced, or every ~4s at the same spot
                                // so a long dwell still leaves a readable trail.
                                if (last == null || moved >= 1.5 || now - last.t >= 4000) {
                                    // pendingBreak applies to the next tap only and is cleared
                                    // once used.
                                    survey.taps.add(Tap(px, py, now, auto = true, brk = pendingBreak[0]))
                                    pendingBreak[0] = false
                                    autoCount.intValue = autoCount.intValue + 1
                                }
                            }
                        }
