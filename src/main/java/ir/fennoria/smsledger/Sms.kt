/*
 * Turns bank SMS messages into ledger transactions and computes what each party owes. readSms
 * queries the inbox from a given time and passes each message through parseSms, which normalizes
 * digits, filters messages, finds the amount and direction, reads any fee and looks up the bank;
 * near-duplicates are then collapsed. expandParts and feeRow flatten stored transactions into rows
 * for totals. The encode/decode pairs store parts, parties and yearly amount changes as delimited
 * text. Party.statement, commitmentUntil and duesUntil walk the same monthly or yearly due
 * schedule using the Persian-calendar helpers.
 */
package ir.fennoria.smsledger

import android.content.Context
import android.icu.util.Calendar
import android.icu.util.ULocale
import android.provider.Telephony
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Category of bank fee rows. */
const val FEE_CATEGORY = "کارمزد بانکی"
const val MANUAL = "دستی"

// ───────── Default lists ─────────
val defaultIgnoreWords = listOf("سررسید", "وصول نشده", "یادآوری")
// Default categories for each side.
val defaultExpenseCats = listOf("غذا", "حمل‌ونقل", "خرید", "قبض و شارژ", "سلامت", "اجاره", FEE_CATEGORY, "سایر")
val defaultIncomeCats = listOf("حقوق", "فروش", "هدیه", "سایر درآمد")

// ───────── Banks: strict names count only as "بانک <name>"; loose names count anywhere in the text.
private val strictBanks = listOf("ملی", "شهر", "دی", "آینده", "رفاه", "سینا", "مسکن")
private val looseBanks = listOf(
    "صادرات", "ملت", "پاسارگاد", "سپه", "پارسیان", "تجارت", "سامان", "کشاورزی",
    "رسالت", "کارآفرین", "قوامین", "گردشگری", "اقتصاد نوین", "صنعت و معدن",
    "توسعه تعاون", "ایران زمین", "پست بانک")

// ───────── Domain ─────────

/** Kinds that use an income/expense split + categories (vs. a free custom kind). */
fun hasCats(kind: String) = kind == "درآمد" || kind == "هزینه"

/** A transaction's grouping key: its category for kinds with categories, else its kind. */
val Tx.groupName: String get() = if (hasCats(kind)) category else kind

/** Grouping label of a split part: its own kind if set (else [parentKind]); kinds with
 *  categories give the part's category. */
fun Part.label(parentKind: String): String {
    // A part with an empty kind inherits parentKind, so a part of a categorized transaction groups
    // by the part's own cat rather than the parent's.
    val k = kind.ifEmpty { parentKind }
    return if (hasCats(k)) cat else k
}

/**
 * Expand split transactions into single-line rows for aggregation. A split that doesn't cover
 * the whole amount adds one more row for the remainder, keeping the parent's category and
 * direction. A part with its own kind takes its direction from [kindInc] when that gives one.
 * Transactions without parts pass through.
 */
fun List<Tx>.expandParts(kindInc: (String) -> Boolean? = { null }): List<Tx> =
    flatMap { t ->
        if (t.parts.isEmpty()) listOf(t)
        else {
            val used = t.parts.sumOf { it.amount }
            // Example: total 100000 with parts 30000 and 50000 gives rem 20000 and a third row; if
            // the parts equal or exceed the total, rem is zero or negative and no remainder row is
            // made.
            val rem = t.amount - used
            // Every expanded row, remainder included, gets the parent note plus the full amount so
            // it can be traced back; trim drops the leading space when the note is empty.
            val gNote = (t.note + " [بخشی از مبلغ کل ${t.amount}]").trim()
            val parts = t.parts.map { p ->
                val kd = p.kind.ifEmpty { t.kind }
                // Direction is looked up only when the part names its own kind; a null from
                // kindInc (the default always gives null) keeps the parent's income flag.
                val pIncome = if (p.kind.isNotEmpty()) kindInc(p.kind) else null
                // parts is cleared on every row, so the result is flat and expanding it again
                // leaves it unchanged.
                t.copy(kind = kd, amount = p.amount, category = p.cat,
                       income = pIncome ?: t.income, note = gNote, parts = emptyList())
            }
            // Remainder = portion of the total not covered by any part.
            val rest = if (rem > 0) listOf(
                t.copy(amount = rem, note = gNote, parts = emptyList())) else emptyList()
            parts + rest
        }
    }

/**
 * One part per line with fields split by |, so no kind or category may contain | or a newline or
 * it won't decode back the same.
 */
fun encodeParts(p: List<Part>) = p.joinToString("\n") { "${it.amount}|${it.kind}|${it.cat}" }
/** Decode split lines, either "amount|kind|cat" or "amount|cat". */
fun decodeParts(s: String): List<Part> = s.split("\n").mapNotNull {
    val a = it.split("|")
    // Lines whose first field isn't a whole number, a blank line included, are dropped.
    val amt = a.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
    when (a.size) {
        3 -> Part(amt, a[1], a[2])
        // The two-field form yields an empty kind, which label and expandParts resolve to the
        // parent's kind.
        2 -> Part(amt, "", a[1])
        else -> null
    }
}

fun encodeChanges(c: List<YearAmount>) = c.joinToString(",") { "${it.year}:${it.amount}" }
/**
 * Blank or malformed entries are skipped, and the result is sorted by year, which amountFor relies
 * on; example: "1403:7000,1401:5000" decodes to 1401 then 1403.
 */
fun decodeChanges(s: String) = s.split(",").mapNotNull {
    if (it.isBlank()) null else {
        val a = it.split(":"); val y = a.getOrNull(0)?.trim()?.toIntOrNull(); val m = a.getOrNull(1)?.trim()?.toLongOrNull()
        if (y != null && m != null) YearAmount(y, m) else null
    }
}.sortedBy { it.year }

/**
 * Twelve |-separated fields per party, one party per line; the second is a one-letter
 * monthly/yearly flag, and changes nest their own comma and colon separators inside one field.
 */
fun encodeParties(p: List<Party>) = p.joinToString("\n") {
    "${it.name}|${if (it.monthly) "م" else "س"}|${it.amount}|${it.month}|${it.day}|" +
        "${it.startYear}|${it.startMonth}|${encodeChanges(it.changes)}|" +
        "${it.endYear}|${it.endMonth}|${it.opening}|${it.dueDesc}"
}

fun decodeParties(s: String): List<Party> = s.split("\n").mapNotNull {
    val a = it.split("|")
    val name = a.getOrNull(0)?.trim() ?: return@mapNotNull null
    // Lines with a blank name, such as an empty trailing line, are skipped.
    if (name.isEmpty()) return@mapNotNull null
    // Missing or unparsable fields fall back to defaults (monthly unless the flag is exactly the
    // yearly letter, amounts 0, month and day 1, endYear 0 meaning no end, a fixed default
    // description), so shorter lines still load.
    Party(
        name = name,
        monthly = a.getOrNull(1) != "س",
        amount = a.getOrNull(2)?.toLongOrNull() ?: 0L,
        month = a.getOrNull(3)?.toIntOrNull() ?: 1,
        day = a.getOrNull(4)?.toIntOrNull() ?: 1,
        startYear = a.getOrNull(5)?.toIntOrNull() ?: 0,
        startMonth = a.getOrNull(6)?.toIntOrNull() ?: 1,
        changes = decodeChanges(a.getOrNull(7) ?: ""),
        endYear = a.getOrNull(8)?.toIntOrNull() ?: 0,
        endMonth = a.getOrNull(9)?.toIntOrNull() ?: 0,
        opening = a.getOrNull(10)?.toLongOrNull() ?: 0L,
        dueDesc = a.getOrNull(11)?.trim()?.ifEmpty { "فروش" } ?: "فروش"
    )
}

/**
 * Takes the last change at or before year, relying on year order; example: base 3000 with changes
 * 1401:5000 and 1403:7000 gives 3000 for 1400, 5000 for 1402, 7000 for 1403.
 */
fun Party.amountFor(year: Int) = changes.lastOrNull { it.year <= year }?.amount ?: amount

/** Per-party statement through the end of month [y]/[m]. [untilMs]: also cut rows at this
 *  time if it comes earlier; null = end of the month. */
fun Party.statement(deposits: List<Tx>, y: Int, m: Int, untilMs: Long? = null): List<StmtRow> {
    // The cut is the first day of the next month, so month 12 of 1402 ends at day 1 of month 1 of
    // 1403.
    val ny = if (m == 12) y + 1 else y
    val nm = if (m == 12) 1 else m + 1
    val end = jalaliToMillis(ny, nm, 1)
    // Rows dated at or after cutoff are excluded; untilMs can only move the cut earlier.
    val cutoff = if (untilMs == null) end else minOf(end, untilMs)
    val dues = mutableListOf<StmtRow>()
    if (monthly) {
        var cy = startYear; var cm = startMonth
        // Walks months from the start; once a month passes the end or reaches the cutoff the
        // counters stop advancing, so every remaining iteration returns at once. The repeat count
        // bounds the walk at 1200 months.
        repeat(1200) {
            if (endYear != 0 && (cy > endYear || (cy == endYear && cm > endM))) return@repeat
            val d = jalaliToMillis(cy, cm, day)
            if (d >= cutoff) return@repeat
            // Each due has the year's amount from amountFor as debit and 0 as credit; its text
            // holds the month name and Persian-digit year.
            dues.add(StmtRow(d, "$dueDesc ${monthNames[cm - 1]} ${toFaDigits(cy.toString())}", amountFor(cy), 0))
            cm++; if (cm > 12) { cm = 1; cy++ }
        }
    } else {
        var cy = startYear
        repeat(300) {
            if (endYear != 0 && (cy > endYear || (cy == endYear && month > endM))) return@repeat
            val d = jalaliToMillis(cy, month, day)
            if (d >= cutoff) return@repeat
            dues.add(StmtRow(d, "$dueDesc سالانه ${toFaDigits(cy.toString())}", amountFor(cy), 0))
            cy++
        }
    }
    // Credits are income transactions whose party equals this name exactly and dated before the
    // cutoff; a note, if present, is appended to the row text.
    val deps = deposits.filter { it.income && it.party == name && it.date < cutoff }
        .map { StmtRow(it.date, if (it.note.isBlank()) "واریز" else "واریز: ${it.note}", 0, it.amount) }
    // sortedBy is stable, so a due and a deposit at the same time keep the due first.
    val all = (dues + deps).sortedBy { it.date }
    if (opening > 0) {
        val od = jalaliToMillis(startYear, startMonth, 1)
        // The opening balance is added only when positive and its date, the first of the start
        // month, is before the cutoff; it is placed first without re-sorting.
        if (od < cutoff) return listOf(StmtRow(od, "بدهی اولیه", opening, 0)) + all
    }
    return all
}

/** Sum of dues through month [y]/[m] whose date is not after [untilMs] (null = no limit). */
fun Party.commitmentUntil(y: Int, m: Int, untilMs: Long? = null): Long {
    // Unlike statement, the time limit is inclusive (<=) and months after y/m stop the walk
    // whatever their time, so a due dated exactly at untilMs counts here but is cut from
    // statement.
    val limit = untilMs ?: Long.MAX_VALUE
    var total = 0L
    if (monthly) {
        var cy = startYear; var cm = startMonth
        repeat(1200) {
            if (endYear != 0 && (cy > endYear || (cy == endYear && cm > endM)) ||
                cy > y || (cy == y && cm > m)
            ) return@repeat
            // A due inside y/m but after limit adds nothing, yet the walk still advances.
            if (jalaliToMillis(cy, cm, day) <= limit) total += amountFor(cy)
            cm++; if (cm > 12) { cm = 1; cy++ }
        }
    } else {
        var cy = startYear
        repeat(300) {
            if (endYear != 0 && (cy > endYear || (cy == endYear && month > endM)) ||
                cy > y || (cy == y && month > m)
            ) return@repeat
            if (jalaliToMillis(cy, month, day) <= limit) total += amountFor(cy)
            cy++
        }
    }
    return total
}

/** Number of dues through month [y]/[m] whose date is not after [untilMs] (null = no limit). */
fun Party.duesUntil(y: Int, m: Int, untilMs: Long? = null): Int {
    // Same schedule and stop rules as commitmentUntil, counting dues instead of summing their
    // amounts.
    val limit = untilMs ?: Long.MAX_VALUE
    var n = 0
    if (monthly) {
        var cy = startYear; var cm = startMonth
        repeat(1200) {
            if (endYear != 0 && (cy > endYear || (cy == endYear && cm > endM)) ||
                cy > y || (cy == y && cm > m)
            ) return@repeat
            if (jalaliToMillis(cy, cm, day) <= limit) n++
            cm++; if (cm > 12) { cm = 1; cy++ }
        }
    } else {
        var cy = startYear
        repeat(300) {
            if (endYear != 0 && (cy > endYear || (cy == endYear && month > endM)) ||
                cy > y || (cy == y && month > m)
            ) return@repeat
            if (jalaliToMillis(cy, month, day) <= limit) n++
            cy++
        }
    }
    return n
}

// ───────── Shared helpers ─────────

fun detectBank(text: String): String {
    // This substring match returns before either list is checked.
    if (text.contains("بلو")) return "بلو بانک"
    // Loose names are tried in list order and the first contained one wins; the post bank entry
    // already includes the bank word so it is returned unchanged, others get it prepended.
    looseBanks.firstOrNull { text.contains(it) }?.let { return if (it == "پست بانک") it else "بانک $it" }
    strictBanks.firstOrNull { text.contains("بانک $it") }?.let { return "بانک $it" }
    // No match yields an empty bank name.
    return ""
}

/** Whether [a] is an Iranian mobile number (spaces ignored). */
fun isMobileNumber(a: String) = a.replace(" ", "").matches(Regex("^(\\+98|0098|98|0)?9\\d{9}$"))

/** Bank deduction row for a transaction, if it carries a fee. */
fun feeRow(tx: Tx): Tx? {
    if (tx.fee <= 0) return null
    // Ids from stableId are never negative, so negating gives the fee row its own negative id; the
    // row is always an expense in the fee category with no fee, parts or review flag.
    return tx.copy(id = -tx.id, amount = tx.fee, income = false, category = FEE_CATEGORY,
        fee = 0, uncertain = false, parts = emptyList())
}

/**
 * Shifts ASCII digits into the Persian digit block: '5' (code 53) becomes 53 - 48 + 0x06F0 =
 * 0x06F5.
 */
fun toFaDigits(s: String) = s.map { c -> if (c in '0'..'9') (c.code - 48 + 0x06F0).toChar() else c }.joinToString("")

fun fa(n: Long): String = NumberFormat.getInstance(Locale("fa", "IR")).format(n)

/**
 * Indexed by month - 1, as statement does with the 1-based months used here.
 */
val monthNames = listOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
    "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")

/** Calendar in the Persian (Jalali) system. */
private fun persianCalendar(): Calendar =
    Calendar.getInstance(ULocale("fa_IR@calendar=persian"))

fun jalali(ms: Long): Triple<Int, Int, Int> {
    val c = persianCalendar().apply { timeInMillis = ms }
    // ICU months are 0-based, hence + 1, giving month 1 to 12.
    return Triple(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
}

fun dateText(ms: Long): String {
    val (y, m, d) = jalali(ms)
    // Month and day are zero-padded before digit conversion, so 1402, 5, 3 gives 1402/05/03 in
    // Persian digits.
    return toFaDigits("$y/${m.toString().padStart(2, '0')}/${d.toString().padStart(2, '0')}")
}

/** Time of day (Persian digits), same timezone as [dateText]. */
fun timeText(ms: Long): String =
    toFaDigits(SimpleDateFormat("HH:mm", Locale.US).format(Date(ms)))

fun jalaliToMillis(y: Int, m: Int, d: Int): Long {
    val c = persianCalendar()
    // Month goes back to ICU's 0-based form; time is set to midnight in the calendar's default
    // time zone.
    c.set(y, m - 1, d, 0, 0, 0)
    // This set call leaves the current time's milliseconds in place, so they are cleared
    // separately.
    c.set(Calendar.MILLISECOND, 0)
    return c.timeInMillis
}

fun normalizeDigits(s: String): String = buildString {
    for (ch in s) append(when {
        // Persian and Arabic-Indic digits become ASCII by offset from each block's zero; the
        // Arabic thousands separator and comma become ',', and Arabic yeh and kaf their Persian
        // forms, so later searches need one spelling only.
        ch in '۰'..'۹' -> ch - 0x06F0 + '0'.code
        ch in '٠'..'٩' -> ch - 0x0660 + '0'.code
        ch == '٬' || ch == '،' -> ','
        ch == 'ي' -> 'ی'
        ch == 'ك' -> 'ک'
        else -> ch
    }.toChar())
}

/**
 * Earliest position of any word in text, or -1 when none occurs.
 */
private fun firstIndex(text: String, words: List<String>): Int =
    words.map { text.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: -1

/** Deterministic id (64-bit FNV-1a over sender, date and trimmed body): re-importing the
 *  same SMS yields the same id. */
fun stableId(sender: String, date: Long, body: String): Long {
    var h = -0x340d631b7bdddcdbL
    // Only the trimmed body is hashed, so leading or trailing whitespace doesn't change the id.
    for (b in "$sender|$date|${body.trim()}".toByteArray()) {
        // Bytes are signed in Kotlin, so each is masked to 0..255 before the xor.
        h = (h xor (b.toLong() and 0xff)) * 0x100000001b3L
    }
    // Clearing the sign bit keeps ids non-negative, which feeRow's negated ids depend on.
    return h and Long.MAX_VALUE
}

/**
 * Direction words for parseSms when no explicit sign is found; list order doesn't matter since
 * firstIndex takes the earliest position in the text.
 */
private val expenseWords = listOf("برداشت", "خرید", "پرداخت", "کسر", "انتقال", "قبض", "شارژ", "پرداختی")
private val incomeWords = listOf("واریز", "دریافت", "افزایش", "سود", "بستانکار")

/**
 * Matching messages are dropped before any amount is read; the lookbehind stops the first word
 * matching right after another letter, and IGNORE_CASE covers the Latin terms.
 */
private val skipRegex = Regex(
    "(?<!\\p{L})رمز|کد\\s*(?:تایید|تأیید|فعال\\s*سازی|فعال‌سازی|یکبار|یک\\s*بار|ورود|امنیتی|پویا)|کد\\s*:|\\botp\\b|password|cvv2?",
    RegexOption.IGNORE_CASE
)

// ───────── Parser ─────────
fun parseSms(id: Long, date: Long, raw: String, sender: String = ""): Tx? {
    // All later regexes see ASCII digits; raw is still used for body and id.
    val text = normalizeDigits(raw)
    if (skipRegex.containsMatchIn(text)) return null

    // Text from the first balance keyword on is cut, so numbers after it are never read as the
    // amount or sign; the > 0 filter ignores a keyword at position 0.
    val keyIdx = listOf("مانده", "موجودی").map { text.indexOf(it) }.filter { it > 0 }.minOrNull()
    val s = if (keyIdx != null) text.substring(0, keyIdx) else text

    // Example: "-1,250,000" gives sign - and 1,250,000; a sign right after a digit or / : . - is
    // rejected, so in "12-300" the 300 isn't taken as negative.
    val leadSign = Regex("(?<![\\d/:.\\-])([+-])\\s*(\\d[\\d,]{2,})").find(s)
    // Sign after the number, as in "1,250,000-"; it must not be followed by a digit, so
    // "1,000-2,000" doesn't match.
    val tailSign = Regex("(?<![\\d/:.,\\-])(\\d[\\d,]{2,})([+-])(?!\\s*\\d)").find(s)
    // When both forms match, the earlier one in s wins; signed is a (sign, digits) pair or null.
    val signed = listOfNotNull(
        leadSign?.let { it.range.first to (it.groupValues[1] to it.groupValues[2]) },
        tailSign?.let { it.range.first to (it.groupValues[2] to it.groupValues[1]) }
    ).minByOrNull { it.first }?.second

    // Fallback order: signed number, number after an amount or action keyword, number before the
    // rial word, then any comma-grouped number; with none, no transaction is made.
    val amountStr = signed?.second
        ?: Regex("(?:مبلغ|برداشت|واریز|خرید|پرداخت|انتقال|کسر)\\s*[:：]?\\s*(\\d[\\d,]*)").find(s)?.groupValues?.get(1)
        ?: Regex("(\\d[\\d,]*)\\s*ریال").find(s)?.groupValues?.get(1)
        ?: Regex("\\d{1,3}(?:,\\d{3})+").find(s)?.value
        ?: return null

    // Commas are removed, so 1,250,000 becomes 1250000; a value too large for Long drops the
    // message.
    val amount = amountStr.replace(",", "").toLongOrNull() ?: return null
    if (amount <= 0) return null

    val exp = firstIndex(s, expenseWords)
    val inc = firstIndex(s, incomeWords)
    var uncertain = false

    // An explicit sign decides first; with neither word list present the message needs a finance
    // word and becomes an expense flagged for review; one list alone decides; with both, the
    // earlier word wins and review is flagged.
    val income = when {
        signed?.first == "+" -> true
        signed?.first == "-" -> false
        exp < 0 && inc < 0 -> {
            val finance = listOf("مانده", "موجودی", "حساب", "کارت", "بانک")
            if (finance.none { text.contains(it) }) return null
            uncertain = true; false
        }
        exp < 0 -> true
        inc < 0 -> false
        else -> { uncertain = true; inc < exp }
    }

    // A combined transfer-plus-fee phrase marks the transaction internal and suppresses a separate
    // fee; otherwise the number after the fee word becomes fee, which feeRow later turns into its
    // own row.
    val combinedFee = Regex("انتقال\\s*\\+\\s*کارمزد").containsMatchIn(text)
    val separateFee = if (combinedFee) 0L
        else Regex("کارمزد\\s*[:：]?\\s*(\\d[\\d,]*)").find(text)?.groupValues?.get(1)?.replace(",", "")?.toLongOrNull() ?: 0L

    return Tx(
        id = stableId(sender, date, raw),
        date = date, amount = amount, income = income, body = raw.trim(),
        sender = sender, fee = separateFee, bank = detectBank(text),
        uncertain = uncertain, combinedFee = combinedFee
    )
}

fun readSms(ctx: Context, from: Long): List<Tx> {
    // The cursor is newest first, so the final distinctBy keeps the newest of each duplicate; the
    // minute bucket is date / 60000, so copies at 10:00:59 and 10:01:01 fall in different buckets
    // and both stay.
    val out = mutableListOf<Tx>()
    // Only inbox messages dated at or after from are read; the time is passed as a selection
    // argument rather than placed in the query text.
    val c = ctx.contentResolver.query(
        Telephony.Sms.Inbox.CONTENT_URI,
        arrayOf(Telephony.Sms._ID, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.ADDRESS),
        "${Telephony.Sms.DATE} >= ?",
        arrayOf(from.toString()),
        "${Telephony.Sms.DATE} DESC"
    )
    c?.use { cur ->
        while (cur.moveToNext()) {
            // A null body or address becomes an empty string; messages parseSms rejects are
            // skipped.
            parseSms(cur.getLong(0), cur.getLong(2), cur.getString(1) ?: "", cur.getString(3) ?: "")?.let { out.add(it) }
        }
    }
    // Identical whitespace-normalized body within the same minute = one txn.
    return out.distinctBy { Pair(it.body.replace(Regex("\\s+"), " "), it.date / 60_000) }
}
