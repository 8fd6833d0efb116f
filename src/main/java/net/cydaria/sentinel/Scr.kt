/*
 * Lists the app's screens as a sealed set, so a when over Scr can be exhaustive. Screens that need
 * data carry it as fields.
 */
package net.cydaria.sentinel

sealed interface Scr {
  data object Home : Scr
  data object NewSurvey : Scr
  data object Surveys : Scr
  data class Run(val s: Survey) : Scr
  data class Result(val id: String) : Scr
  // The speed test. `surveyId` is null for a standalone test, or the id of a
  // survey.
  data class Speed(val surveyId: String?) : Scr
  data object Meter : Scr
  data object Settings : Scr
  data object DriveMode : Scr
  data object Onboard : Scr
  // Account screen; `then` is the screen to go on to afterwards.
  data class Account(val then: Scr) : Scr
}
