/*
 * Records one drive as an ordered list of located signal samples, plus carrier and network-count
 * metadata. It converts the drive to a compact JSON form, back again, and to GeoJSON. toJson() and
 * fromJson() must agree on the per-point array layout [lat, lon, t, cell, wifi], where JSON null
 * marks a missing signal.
 */
package net.cydaria.sentinel

import android.location.Location

import org.json.JSONArray
import org.json.JSONObject

class Drive(val id: String, val created: Long) {
    val pts = ArrayList<DrivePt>()
    var carrier: String = ""
    var networks: Int = 0

    fun miles(): Double {
        var m = 0.0
        val r = FloatArray(1)
        // Sums the straight-line metres between consecutive points. Fewer than two points gives 0.
        for (i in 1 until pts.size) {
            Location.distanceBetween(
                pts[i - 1].lat, pts[i - 1].lon, pts[i].lat, pts[i].lon, r
            )
            m += r[0]
        }
        // 1609.344 metres per mile, so 3218.688 m gives 2.0.
        return m / 1609.344
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("created", created); put("networks", networks)
        put("carrier", carrier)
        put("pts", JSONArray().apply {
            pts.forEach {
                put(
                    JSONArray().put(it.lat).put(it.lon).put(it.t)
                        .put(it.cell ?: JSONObject.NULL)
                        .put(it.wifi ?: JSONObject.NULL)
                )
            }
        })
    }

    companion object {
        fun fromJson(j: JSONObject): Drive {
            val d = Drive(j.getString("id"), j.getLong("created"))
            // optInt and optString return 0 and an empty string when the key is absent, so these
            // fields are optional on load.
            d.networks = j.optInt("networks")
            d.carrier = j.optString("carrier")
            val a = j.getJSONArray("pts")
            for (i in 0 until a.length()) {
                val p = a.getJSONArray(i)
                d.pts += DrivePt(
                    p.getDouble(0), p.getDouble(1), p.getLong(2),
                    if (p.isNull(3)) null else p.getInt(3),
                    if (p.isNull(4)) null else p.getInt(4)
                )
            }
            return d
        }
    }

    /** The points as a GeoJSON FeatureCollection. */
    fun geoJson(): String {
        val feats = JSONArray()
        pts.forEach {
            feats.put(
                JSONObject().put("type", "Feature")
                    .put(
                        "geometry", JSONObject().put("type", "Point")
                            .put("coordinates", JSONArray().put(it.lon).put(it.lat))
                    )
                    .put(
                        "properties", JSONObject().put("time", it.t)
                            .put("cell_dbm", it.cell ?: JSONObject.NULL)
                            .put("wifi_best_dbm", it.wifi ?: JSONObject.NULL)
                    )
            )
        }
        return JSONObject().put("type", "FeatureCollection").put("features", feats)
            .toString()
    }
}
