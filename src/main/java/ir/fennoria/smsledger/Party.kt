/*
 * Describes a monthly or one-off payment, with amount changes, an optional end and an opening
 * balance.
 */
package ir.fennoria.smsledger

/** تعریفِ یک پرداختِ ماهانه یا یک‌باره. */
data class Party(val name: String, val monthly: Boolean, val amount: Long, val month: Int, val day: Int, val startYear: Int, val startMonth: Int, val changes: List<YearAmount> = emptyList(), val endYear: Int = 0, val endMonth: Int = 0, val opening: Long = 0L, val dueDesc: String = "فروش") {
    /**
     * The end month falls back to 12 when out of range.
     */
    val endM get() = if (endMonth in 1..12) endMonth else 12
}
