package net.cydaria.sentinel

// === Speed-test runner ====================================================

/** What a provider measurement produced; any part may be missing. */
class SpeedOutcome(
    val downMbps: Double? = null,
    val upMbps: Double? = null,
    val rttMs: Double? = null,
    val server: String? = null,
    val error: String? = null,
)
