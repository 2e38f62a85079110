/*
 * Holds one transaction as an immutable value. Most fields have defaults, so callers set only what
 * they know.
 */
package ir.fennoria.smsledger

// One transaction. 'parts' (when non-empty) holds the breakdown of the amount.
data class Tx(
    val id: Long,
    val date: Long,
    val amount: Long,
    val income: Boolean,
    val body: String,
    val category: String = "\u0628\u062f\u0648\u0646 \u062f\u0633\u062a\u0647",
    val sender: String = "",
    val fee: Long = 0L,
    val bank: String = "",
    val uncertain: Boolean = false,
    val kind: String = "",
    val note: String = "",
    val reviewed: Boolean = false,
    val combinedFee: Boolean = false,
    val ignored: Boolean = false,
    val party: String = "",
    val parts: List<Part> = emptyList(),
) {
    /**
     * Derived on every read by calling jalali on date: year is the first element of its result and
     * month the second.
     */
    val year: Int get() = jalali(date).first
    val month: Int get() = jalali(date).second
}
