package ir.fennoria.smsledger

// An amount tied to a year.
data class YearAmount(val year: Int, val amount: Long)
