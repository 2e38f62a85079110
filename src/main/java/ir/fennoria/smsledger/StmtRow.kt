package ir.fennoria.smsledger

// --- Statement ------------------------------------------------------------------
// One row of a bank statement: a dated line with a charge and a deposit amount.
data class StmtRow(val date: Long, val desc: String, val charge: Long, val deposit: Long)
