/*
 * Holds ready-made composable lambdas that each draw fixed survey-screen text through T, either
 * one line or a bold heading over a muted line. Two of them are simply set to existing values
 * defined elsewhere.
 */
package net.cydaria.sentinel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Being an object, each val is built once, so every caller gets the same lambda instance.
 */
internal object SurveyTexts {
    /**
     * Its content lives in addressCardText, not in a block here.
     */
    val addressCard: @Composable ColumnScope.() -> Unit =
        addressCardText

    val addressLabel: @Composable () -> Unit = {
        T("Address or business name", 13, C.muted)
    }
    val widthLabel: @Composable () -> Unit = {
        T("Building width, left to right, in feet", 13, C.muted)
    }
    /**
     * The ColumnScope receiver means both T calls render as stacked rows when invoked inside a
     * Column, heading first.
     */
    val photoChoice: @Composable ColumnScope.() -> Unit = {
        T("Take a photo of a floor plan", 18, weight = FontWeight.SemiBold)
        T("A fire-escape map on the wall, a blueprint, or a sketch on paper all work.", 13, C.muted)
    }
    val pictureChoice: @Composable ColumnScope.() -> Unit = {
        T("Choose a picture", 18, weight = FontWeight.SemiBold)
        T("A floor plan image or screenshot already on this phone.", 13, C.muted)
    }
    val blankChoice: @Composable ColumnScope.() -> Unit = {
        T("No plan - use a blank grid", 18, weight = FontWeight.SemiBold)
        T("Treat the box as your floor and tap roughly where you are. Good for a quick look.", 13, C.muted)
    }
    /**
     * Points to leaveDialogTitle, defined below the object.
     */
    val leaveTitle: @Composable () -> Unit =
        leaveDialogTitle

    val savedNote: @Composable () -> Unit = {
        T("Everything measured so far is saved. You can continue this survey later from Home or from the survey history.", 14, C.muted)
    }
    /**
     * Uses 16 and 14 rather than the 18 and 13 pairing of the other headed blocks.
     */
    val partialFloorNote: @Composable ColumnScope.() -> Unit = {
        T("Only part of the floor was walked", 16, weight = FontWeight.SemiBold)
        T("Areas without colour were not measured. Walk those rooms in a new survey for a complete picture.", 14, C.muted)
    }
    val askTitle: @Composable () -> Unit = {
        T("Ask a technician", 18, weight = FontWeight.SemiBold)
    }
    val askLabel: @Composable () -> Unit = {
        T("What do you need help with?", 13, C.muted)
    }
    val nameTitle: @Composable () -> Unit = {
        T("Name this survey", 18, weight = FontWeight.SemiBold)
    }
}

/** The address card's heading over its muted line. */
val addressCardText: @Composable ColumnScope.() -> Unit = {
    T("Find my building by address", 18, weight = FontWeight.SemiBold)
    T("Start typing a street address or a business name and pick it from the list.", 13, C.muted)
}

/** The leave dialog's title. */
val leaveDialogTitle: @Composable () -> Unit = {
    T("Leave this walk?", 18, C.text, FontWeight.Bold)
}
