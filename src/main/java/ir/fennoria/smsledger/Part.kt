/*
 * An amount of money tagged with a kind and category.
 */
package ir.fennoria.smsledger

data class Part(val amount: Long, val kind: String, val cat: String)
