package net.cydaria.sentinel

// === Speed-test runner ====================================================

/** What a provider measurement produced; any part may be missing. */
class SpeedOutcome(
    val downMbps: Double?,
    val upMbps: Double?,
    val rttMs: Double?,
    val server: String?,
    val error: String?,
)
