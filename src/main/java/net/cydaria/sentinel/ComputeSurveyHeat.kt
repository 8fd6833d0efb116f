package net.cydaria.sentinel

/**
 * Computes the [Heat] map from the survey's own readings and aspect.
 */
internal fun computeSurveyHeat(survey: Survey): Heat = computeHeat(survey.readings(), survey.aspect)
