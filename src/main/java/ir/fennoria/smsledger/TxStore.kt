/*
 * Keeps the transaction ledger as a JSON array in the app's files directory, keyed by transaction
 * id. load parses the file into a map, while remove and merge load it, change the map and rewrite
 * the file. All three lock on the same object, and the nested load call reenters that lock.
 */
package ir.fennoria.smsledger

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Serializes all access to transactions.json so concurrent writers can never interleave.
object TxStore {
    private const val FILE = "transactions.json"

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    /** Every field is written, parts as encodeParts lines; a missing one loads as its Tx default. */
    fun toJson(t: Tx): JSONObject = JSONObject()
        .put("id", t.id).put("date", t.date).put("amount", t.amount)
        .put("income", t.income).put("body", t.body).put("sender", t.sender)
        .put("fee", t.fee).put("bank", t.bank).put("uncertain", t.uncertain)
        .put("combinedFee", t.combinedFee).put("category", t.category).put("kind", t.kind)
        .put("note", t.note).put("reviewed", t.reviewed).put("ignored", t.ignored)
        .put("party", t.party).put("parts", encodeParts(t.parts))

    fun fromJson(o: JSONObject) = Tx(
        o.getLong("id"), o.getLong("date"), o.getLong("amount"), o.getBoolean("income"),
        o.optString("body"), sender = o.optString("sender"), fee = o.optLong("fee", 0L),
        bank = o.optString("bank"), uncertain = o.optBoolean("uncertain", false),
        combinedFee = o.optBoolean("combinedFee", false), kind = o.optString("kind"),
        note = o.optString("note"), reviewed = o.optBoolean("reviewed", false),
        ignored = o.optBoolean("ignored", false), party = o.optString("party"),
        parts = decodeParts(o.optString("parts")),
    ).run { copy(category = o.optString("category", category)) }

    @Synchronized
    fun load(ctx: Context): Map<Long, Tx> {
        val f = file(ctx)
        if (!f.exists()) return emptyMap()
        return try {
            val a = JSONArray(f.readText())
            (0 until a.length()).map { fromJson(a.getJSONObject(it)) }.associateBy { it.id }
        } catch (e: Exception) {
            // Don't wipe the ledger silently on an unreadable file: move it aside.
            f.renameTo(File(f.parentFile, "$FILE.bad"))
            emptyMap()
        }
    }

    @Synchronized
    fun remove(ctx: Context, id: Long) {
        val map = load(ctx).toMutableMap()
        // An unknown id returns before any write, leaving the file untouched.
        if (map.remove(id) == null) return
        val a = JSONArray(); for (t in map.values) a.put(toJson(t))
        val f = file(ctx)
        // The array is written to a temp file first and then renamed over the original, so
        // transactions.json never holds a half-written array.
        val tmp = File(f.parentFile, "$FILE.tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(f)
    }

    // Merges [incoming] into the ledger without deleting other rows, then returns all, newest first.
    @Synchronized
    fun merge(ctx: Context, incoming: Collection<Tx>): List<Tx> {
        val map = load(ctx).toMutableMap()
        var changed = false
        for (t in incoming) {
            // Data class equality compares every field, so a row identical to the stored one does
            // not count as a change.
            if (map[t.id] != t) { map[t.id] = t; changed = true }
        }
        // The file is rewritten only when at least one row was added or replaced.
        if (changed) {
            val a = JSONArray(); for (t in map.values) a.put(toJson(t))
            val f = file(ctx)
            val tmp = File(f.parentFile, "$FILE.tmp")
            tmp.writeText(a.toString())
            tmp.renameTo(f)
        }
        // Sorted by date descending, so the newest comes first.
        return map.values.sortedByDescending { it.date }
    }
}
