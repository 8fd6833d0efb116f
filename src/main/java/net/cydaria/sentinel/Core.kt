/*
 * Turns raw Wi-Fi scan values (signal strength in dBm, frequency in MHz, capability strings, width
 * codes) into display values: a Q tier and its colour, a 0–1 fill fraction, a band, a channel and
 * a security label. It also gives metres per degree of latitude and longitude at a given latitude,
 * and defines small Compose widgets that all take their colours from C. Every function is pure or
 * stateless, so there is no call order to keep.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos

/**
 * The checks run top to bottom, so the first match wins: -65 is below -60 but at least -72, giving
 * OKAY; -80 falls through to WEAK; -120 or lower gives NONE.
 */
fun quality(rssi: Int): Q =
    when {
        rssi <= -120 -> Q.NONE

        rssi >= -60 -> Q.STRONG

        rssi >= -72 -> Q.OKAY

        else -> Q.WEAK
    }

fun qColor(q: Q): Color =
    when (q) {
        Q.STRONG -> C.good

        Q.OKAY -> C.fair

        Q.WEAK -> C.poor

        Q.NONE -> C.muted
    }

/**
 * This is linear from -95 dBm (0) to -35 dBm (1), so -65 gives 30/60 = 0.5; anything outside that
 * range is clamped.
 */
fun pct(rssi: Int): Float =
    ((rssi + 95) / 60f).coerceIn(0f, 1f)

/**
 * The series is in cosines of multiples of the latitude in radians; at the equator it gives
 * 111132.92 - 559.82 + 1.175 ≈ 110574 m.
 */
fun mPerDegLat(lat: Double): Double {
    val la = Math.toRadians(lat)
    return 111132.92 - 559.82 * cos(2 * la) + 1.175 * cos(4 * la)
}

/**
 * At the equator this is 111412.84 - 93.5 ≈ 111319 m, and it falls toward zero at the poles as
 * cos(lat) does.
 */
fun mPerDegLon(lat: Double): Double {
    val la = Math.toRadians(lat)
    return 111412.84 * cos(la) - 93.5 * cos(3 * la)
}


fun band(freq: Int): String =
    if (freq < 3000) "2.4" else if (freq < 5925) "5" else "6"

/**
 * Integer division maps 2437 to 6, 5180 to 36 and 5955 to 1; 2484 is special-cased as 14 because
 * the 2.4 formula would give 15.
 */
fun channel(freq: Int): Int =
    if (freq == 2484) 14 else if (freq < 3000) (freq - 2407) / 5 else if (freq < 5925) (freq - 5000) / 5 else (freq - 5950) / 5

/**
 * Order matters because a capability string can hold several tokens: SAE is checked first, so
 * mixed SAE/RSN reports WPA3; OWE comes before RSN, since Enhanced Open also reports an RSN token;
 * and WPA comes after WPA2 since "WPA2" contains "WPA"; an empty string reports Open.
 */
fun security(caps: String): String =
    when {
        caps.contains("SAE") -> "WPA3"

        caps.contains("EAP") -> "Enterprise"

        caps.contains("OWE") -> "Enhanced Open"

        caps.contains("RSN") || caps.contains("WPA2") -> "WPA2"

        caps.contains("WPA") -> "WPA"

        caps.contains("WEP") -> "WEP"

        else -> "Open"
    }

/** Maps a channel-width code to its width in MHz; unknown codes count as 20 MHz. */
fun widthMhz(w: Int): Int =
    when (w) {
        1 -> 40

        2 -> 80

        3, 4 -> 160

        5 -> 320

        else -> 20
    }

// ---------- Small UI atoms ----------

@Composable
fun T(
    text: String,
    size: Int = 15,
    color: Color = C.text,
    weight: FontWeight = FontWeight.Normal,
    mod: Modifier = Modifier,
    align: TextAlign? = null,
) = Text(
    text, modifier = mod,
    color = color, fontSize = size.sp, fontWeight = weight,
    textAlign = align,
    lineHeight = (size * 1.35f).sp,
)

/** Rounded card; clickable when onClick is given. */
@Composable
fun Card(
    mod: Modifier = Modifier,
    color: Color = C.surface,
    onClick: (() -> Unit)? = null,
    pad: Int = 16,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clipping comes before background and clickable, so both the fill and the touch ripple keep
    // the rounded corners; padding is added last, so it sits inside the coloured, clickable area.
    val m =
        mod
            .clip(RoundedCornerShape(18.dp))
            .background(color)
            .let { if (onClick != null) it.clickable { onClick() } else it }
    Column(modifier = m.padding(pad.dp), content = content)
}

/**
 * Primary buttons are filled, and their fill turns grey when disabled; secondary buttons are
 * outlined.
 */
@Composable
fun Btn(
    text: String,
    mod: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The same shape is used for the clip and the border, so the outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(16.dp)
    val m =
        mod
            .heightIn(min = 54.dp)
            .clip(shape)
            .let {
                if (primary) {
                    it.background(if (enabled) C.accent else C.surface2)
                } else {
                    it.border(2.dp, C.line, shape)
                }
            }
    // With enabled false, taps are ignored but the button is still drawn.
    Box(
        m
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        T(
            text, size = 16,
            color =
                if (primary) {
                    if (enabled) C.onAccent else C.muted
                } else {
                    C.text
                },
            weight = FontWeight.Bold, align = TextAlign.Center,
        )
    }
}

@Composable
fun Chip(
    text: String,
    selected: Boolean,
    mod: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A corner size of 50 percent turns the chip into a pill whatever its width.
    val shape = RoundedCornerShape(50)
    val m =
        mod
            .clip(shape)
            .let {
                if (selected) {
                    it.background(C.accent)
                } else {
                    it.border(1.dp, C.line, shape)
                }
            }.clickable(onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 14.dp)
    Box(m, contentAlignment = Alignment.Center) {
        T(text, size = 14, color = if (selected) C.onAccent else C.text, weight = FontWeight.SemiBold)
    }
}

@Composable
fun Label(text: String) {
    T(text.uppercase(), size = 12, color = C.muted, weight = FontWeight.SemiBold, mod = Modifier.fillMaxWidth())
}
