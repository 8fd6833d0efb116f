package net.cydaria.sentinel

/** one HTTPS round trip to the health endpoint; null when there is no answer */
fun pingProbe(): Double? =
    HttpSpeed.pings("https://speedcheck.example/healthz", 1, 2500).firstOrNull()
