package ir.fennoria.smsledger

// Account state as returned by the server; timestamps are Long.
data class ServerState(val token: String?, val trialStart: Long, val paidUntil: Long,
                       val paywallStart: Long, val trialDays: Long, val serverTime: Long)
