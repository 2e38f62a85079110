/*
 * The app's one screen: the trial gate and sign-in around four tabs, the month ledger, the report
 * card, the parties and the settings. What the tabs change is kept in the "tx" preferences, which
 * exportBackup carries: per transaction cat_, kind_, note_, party_, parts_, rev_ and ign_ plus the
 * id, and ignoreWords, expenseCats, incomeCats, kinds, parties and lastSms.
 */
package ir.fennoria.smsledger

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Green marks income and non-negative sums, Red marks expenses, negative sums and anything the
 * user must act on.
 */
val Green = Color(0xFF2E7D32)
val Red = Color(0xFFC62828)

/**
 * These seven prefixes must match the keys loadLedger reads and TxEditor writes. Deleting a
 * transaction removes every "<prefix>_<id>" so none of its edits stay behind in "tx".
 */
private val editKeys = listOf("cat", "kind", "note", "party", "parts", "rev", "ign")

/**
 * Every edit, list and setting shares the private "tx" file, which is what exportBackup and
 * importBackup carry.
 */
private fun prefs(ctx: Context) = ctx.getSharedPreferences("tx", Context.MODE_PRIVATE)
/**
 * Splits a stored multi-line value into trimmed, non-blank lines, so "a\n  \n b " gives [a, b].
 * The default is used only when the key was never saved, so a saved blank value yields an empty
 * list.
 */
private fun SharedPreferences.lines(key: String, def: List<String>) =
    getString(key, null)?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() } ?: def
/**
 * Each line is "name|flag", and only the flag "1" marks income, so "Rent|1" gives an income kind
 * and "Rent|0" an expense kind. With no "|", substringAfter returns the whole line, so the kind
 * counts as income only if the line is exactly "1".
 */
private fun SharedPreferences.kinds() =
    lines("kinds", emptyList()).map { Kind(it.substringBefore("|"), it.substringAfter("|") == "1") }
/**
 * The defaults apply only until the set is first saved. A saved empty set stays empty.
 */
private fun SharedPreferences.ignoreWords() = getStringSet("ignoreWords", null) ?: defaultIgnoreWords.toSet()
// Posted to the main thread, as results of the server calls may come back on another.
private fun toast(ctx: Context, s: String) =
    ContextCompat.getMainExecutor(ctx).execute { Toast.makeText(ctx, s, Toast.LENGTH_LONG).show() }

/** TxStore's rows with the edits kept in "tx" laid over them, newest first. */
fun loadLedger(ctx: Context): List<Tx> {
    // Each stored row is rebuilt with any override from "tx" laid over it. A field with no saved
    // key keeps the row's own value.
    val sp = prefs(ctx)
    // When neither kind_ nor the row has a kind, the kind follows the income flag: an income row
    // with empty kind and no kind_ key becomes "درآمد", and any other becomes "هزینه".
    return TxStore.load(ctx).values.map { t ->
        val i = t.id
        t.copy(category = sp.getString("cat_$i", null) ?: t.category,
            kind = sp.getString("kind_$i", null) ?: t.kind.ifEmpty { if (t.income) "درآمد" else "هزینه" },
            note = sp.getString("note_$i", t.note)!!, party = sp.getString("party_$i", t.party)!!,
            parts = sp.getString("parts_$i", null)?.let(::decodeParts) ?: t.parts,
            reviewed = sp.getBoolean("rev_$i", t.reviewed), ignored = sp.getBoolean("ign_$i", t.ignored))
    }.sortedByDescending { it.date }
}

/** Reads the inbox from lastSms on, leaves out messages holding an ignore word, merges the rest
 *  into TxStore and returns how many of them are new. */
fun importSms(ctx: Context): Int {
    val sp = prefs(ctx)
    // Reading starts from the saved lastSms, which is 0 when nothing was saved yet.
    val read = readSms(ctx, sp.getLong("lastSms", 0))
    // Blank words are dropped first, because contains("") is true for every body and would filter
    // out the whole inbox.
    val words = sp.ignoreWords().filter { it.isNotBlank() }
    // A message is left out when its body contains any ignore word as a substring, anywhere in the
    // text.
    val got = read.filter { t -> words.none { t.body.contains(it) } }
    // The known ids are taken before the merge, so the returned count covers only ids that were
    // not stored already.
    val known = TxStore.load(ctx).keys
    TxStore.merge(ctx, got)
    // lastSms moves to the newest date read, ignored messages included. When nothing was read it
    // is left unchanged.
    read.maxOfOrNull { it.date }?.let { sp.edit().putLong("lastSms", it).apply() }
    // For example, with three kept messages of which one id was already stored, this returns 2.
    return got.count { it.id !in known }
}

/**
 * The root screen shows the sign-in form while login is set. Otherwise it shows the paywall when
 * the account is not active, and the tabs when it is.
 */
@Composable
fun App() {
    val ctx = LocalContext.current
    val acct = remember { Account(ctx) }
    val scope = rememberCoroutineScope()
    // Starts from the locally stored account state, so the first frame needs no network. The sync
    // below then corrects it.
    var active by remember { mutableStateOf(acct.isActive()) }
    var login by remember { mutableStateOf(false) }
    // The account call runs on the IO dispatcher. active is re-read after withContext returns to
    // the composition's scope.
    suspend fun sync() { withContext(Dispatchers.IO) { acct.sync() }; active = acct.isActive() }
    // Keyed on Unit, so it syncs once when App first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { sync() }
    MaterialTheme {
        // Forces right-to-left layout for the whole UI, whatever the device locale.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(8.dp)) {
                    // The login form takes precedence over the paywall. Its done callback re-reads
                    // isActive, so a successful sign-in lifts the paywall without another sync.
                    if (login) Login(acct) { login = false; active = acct.isActive() }
                    else if (!active) {
                        Text("دورهٔ آزمایشی به پایان رسیده است", fontWeight = FontWeight.Bold)
                        Text("پایان اعتبار: ${dateText(acct.expiry())}")
                        Button({ login = true }) { Text("ورود با شمارهٔ همراه") }
                        // Re-syncs on demand, for the case where the account was extended on the
                        // server.
                        Button({ scope.launch { sync() } }) { Text("تلاش دوباره") }
                    } else Tabs(acct) { login = true }
                }
            }
        }
    }
}

@Composable
private fun Tabs(acct: Account, login: () -> Unit) {
    val ctx = LocalContext.current
    var tab by remember { mutableStateOf(0) }
    // Bumped after every change, so the ledger and the parties are read again.
    var ver by remember { mutableStateOf(0) }
    // Keyed on ver, so switching tabs does not re-read storage; only a change reported by a tab
    // does.
    val txs = remember(ver) { loadLedger(ctx) }
    // An absent "parties" value is read as an empty string.
    val parties = remember(ver) { decodeParties(prefs(ctx).getString("parties", "")!!) }
    TabRow(tab) {
        listOf("دفتر", "کارنامه", "طرف‌حساب‌ها", "تنظیمات").forEachIndexed { i, s ->
            Tab(tab == i, { tab = i }, text = { Text(s, fontSize = 12.sp) })
        }
    }
    // Report only reads, so it gets no change callback. The other three tabs bump ver after they
    // write.
    when (tab) {
        0 -> Ledger(txs) { ver++ }
        1 -> Report(txs, parties)
        2 -> Parties(parties) { ver++ }
        else -> Settings(acct, login) { ver++ }
    }
}

/**
 * A row of single-select chips. The chip equal to sel is marked, and an empty item is shown as
 * "هیچ" so "no choice" can be picked.
 */
@Composable
private fun Choice(label: String, items: List<String>, sel: String, pick: (String) -> Unit) {
    Text(label, fontSize = 13.sp)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        items.forEach { FilterChip(it == sel, { pick(it) }, { Text(it.ifEmpty { "هیچ" }) }, Modifier.padding(end = 4.dp)) }
    }
}

/**
 * The whole row handles the toggle. The Checkbox gets a null callback, so it only draws the state,
 * and a tap anywhere on the row flips it.
 */
@Composable
private fun Check(label: String, v: Boolean, set: (Boolean) -> Unit) =
    Row(Modifier.toggleable(v, onValueChange = set), verticalAlignment = Alignment.CenterVertically) { Checkbox(v, null); Text(label) }

@Composable
private fun Ledger(txs: List<Tx>, changed: () -> Unit) {
    val ctx = LocalContext.current
    val sp = prefs(ctx)
    // Remembered while the Ledger stays composed, giving the (year, month, day) that starts the
    // month browser and prefills AddTx.
    val today = remember { jalali(System.currentTimeMillis()) }
    var y by remember { mutableStateOf(today.first) }
    var m by remember { mutableStateOf(today.second) }
    var edit by remember { mutableStateOf<Tx?>(null) }
    var adding by remember { mutableStateOf(false) }
    // When permission is granted, importSms runs directly inside this result callback, then the
    // toast reports the count and changed() reloads the ledger.
    val read = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) { toast(ctx, "${fa(importSms(ctx).toLong())} تراکنش تازه از پیامک‌ها آمد"); changed() }
        else toast(ctx, "اجازهٔ خواندن پیامک داده نشد")
    }
    // A local copy, so the smart cast to non-null works on a delegated state.
    val e = edit
    // Only one view shows at a time: the editor first, then the add form, then the month list.
    if (e != null) TxEditor(e) { edit = null; changed() }
    else if (adding) AddTx(today) { adding = false; changed() }
    else Column(Modifier.verticalScroll(rememberScrollState())) {
        Row {
            Button({ read.launch(Manifest.permission.READ_SMS) }, Modifier.padding(end = 8.dp)) { Text("خواندن پیامک‌ها") }
            Button({ adding = true }) { Text("افزودن دستی") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Month navigation wraps the year, so going back from month 1 of 1403 lands on month
            // 12 of 1402.
            TextButton({ if (m == 1) { m = 12; y-- } else m-- }) { Text("ماه قبل") }
            Text("${monthNames[m - 1]} ${toFaDigits(y.toString())}", fontWeight = FontWeight.Bold)
            TextButton({ if (m == 12) { m = 1; y++ } else m++ }) { Text("ماه بعد") }
        }
        val month = txs.filter { it.year == y && it.month == m }
        val kinds = sp.kinds()
        // For a kind that has categories, income means being the "درآمد" kind. For other kinds it
        // is the inc flag of the matching custom kind, or null when no custom kind has that name.
        val kindInc = { k: String -> if (hasCats(k)) k == "درآمد" else kinds.firstOrNull { it.name == k }?.inc }
        // Ignored rows stay in the list below, dimmed, but are left out of every total.
        val counted = month.filter { !it.ignored }
        // Totals use the rows split by parts plus a separate row for each fee. For example, a
        // 2,500,000 withdrawal with a 5,000 fee and a 300,000 card payment add up to 2,805,000 of
        // expense.
        val rows = counted.expandParts(kindInc) + counted.mapNotNull { feeRow(it) }
        val inc = rows.filter { it.income }.sumOf { it.amount }
        val exp = rows.filter { !it.income }.sumOf { it.amount }
        Text("درآمد: ${fa(inc)}", color = Green)
        Text("هزینه: ${fa(exp)}", color = Red)
        Text("مانده: ${fa(inc - exp)}", fontWeight = FontWeight.Bold)
        // Each group's sum is signed: income adds and expense subtracts, so a fee-only group shows
        // a negative total.
        rows.groupBy { it.groupName }.forEach { (g, l) ->
            val s = l.sumOf { if (it.income) it.amount else -it.amount }
            Text("$g: ${fa(s)}", color = if (s >= 0) Green else Red, fontSize = 13.sp)
        }
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        // The list shows each transaction unsplit, followed by its fee row when there is one.
        month.flatMap { listOfNotNull(it, feeRow(it)) }.forEach { t ->
            // Fee rows carry a negated id and have nothing of their own to edit.
            Column(Modifier.fillMaxWidth().clickable { if (t.id >= 0) edit = t }
                .alpha(if (t.ignored) 0.4f else 1f).padding(vertical = 6.dp)) {
                Row {
                    Text(fa(t.amount), Modifier.weight(1f), color = if (t.income) Green else Red, fontWeight = FontWeight.Bold)
                    Text(t.groupName)
                }
                Text("${dateText(t.date)} ${timeText(t.date)} ${t.bank}", fontSize = 12.sp, color = Color.Gray)
                if (t.note.isNotBlank()) Text(t.note, fontSize = 12.sp)
                // Stays visible until the user ticks the reviewed box in the editor.
                if (t.uncertain && !t.reviewed) Text("نیاز به بازبینی", color = Red, fontSize = 12.sp)
            }
        }
    }
}

/**
 * The editing state is seeded once from t. This works because the editor leaves composition
 * through done, so the next transaction gets fresh state.
 */
@Composable
private fun TxEditor(t: Tx, done: () -> Unit) {
    val ctx = LocalContext.current
    val sp = prefs(ctx)
    var kind by remember { mutableStateOf(t.kind) }
    var cat by remember { mutableStateOf(t.category) }
    var note by remember { mutableStateOf(t.note) }
    var party by remember { mutableStateOf(t.party) }
    var rev by remember { mutableStateOf(t.reviewed) }
    var ign by remember { mutableStateOf(t.ignored) }
    // Parts are edited as text, one part per line, and only parsed on save.
    var parts by remember { mutableStateOf(encodeParts(t.parts)) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("${fa(t.amount)} · ${dateText(t.date)}", fontWeight = FontWeight.Bold)
        Text(t.body, fontSize = 12.sp)
        // The two built-in kinds come first, then the custom kinds from settings.
        Choice("نوع", listOf("درآمد", "هزینه") + sp.kinds().map { it.name }, kind) { kind = it }
        // The category chooser appears only for kinds that have categories, and takes its list
        // from the income or the expense categories.
        if (hasCats(kind)) Choice("دسته", if (kind == "درآمد") sp.lines("incomeCats", defaultIncomeCats)
            else sp.lines("expenseCats", defaultExpenseCats), cat) { cat = it }
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("یادداشت") })
        // The leading empty item stands for no party.
        Choice("طرف حساب", listOf("") + decodeParties(sp.getString("parties", "")!!).map { it.name }, party) { party = it }
        Check("بازبینی شد", rev) { rev = it }
        Check("نادیده گرفته شود", ign) { ign = it }
        OutlinedTextField(parts, { parts = it }, Modifier.fillMaxWidth(), label = { Text("بخش‌ها: هر سطر مبلغ|نوع|دسته") })
        Row {
            Button({
                // All seven keys are written on every save. Parts are parsed and re-encoded, so
                // lines decodeParts rejects, such as a non-numeric amount or a blank line, are
                // dropped from what is stored.
                sp.edit().putString("kind_${t.id}", kind).putString("cat_${t.id}", cat).putString("note_${t.id}", note)
                    .putString("party_${t.id}", party).putString("parts_${t.id}", encodeParts(decodeParts(parts)))
                    .putBoolean("rev_${t.id}", rev).putBoolean("ign_${t.id}", ign).apply()
                done()
            }) { Text("ذخیره") }
            TextButton({
                // Removes the stored row, then every edit key for its id.
                TxStore.remove(ctx, t.id)
                // The inner apply is Kotlin's scope function, queuing the removals on the editor.
                // The outer apply() is the editor's own call, which writes them.
                sp.edit().apply { editKeys.forEach { remove("${it}_${t.id}") } }.apply()
                done()
            }) { Text("حذف", color = Red) }
            TextButton(done) { Text("انصراف") }
        }
    }
}

@Composable
private fun AddTx(today: Triple<Int, Int, Int>, done: () -> Unit) {
    val ctx = LocalContext.current
    val sp = prefs(ctx)
    var amount by remember { mutableStateOf("") }
    var income by remember { mutableStateOf(false) }
    // Prefilled as year/month/day, the form parsed when the entry is saved.
    var date by remember { mutableStateOf("${today.first}/${today.second}/${today.third}") }
    var note by remember { mutableStateOf("") }
    var cat by remember { mutableStateOf("") }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        OutlinedTextField(amount, { amount = it }, label = { Text("مبلغ") })
        Check("درآمد", income) { income = it }
        OutlinedTextField(date, { date = it }, label = { Text("تاریخ: سال/ماه/روز") })
        OutlinedTextField(note, { note = it }, label = { Text("یادداشت") })
        Choice("دسته", if (income) sp.lines("incomeCats", defaultIncomeCats) else sp.lines("expenseCats", defaultExpenseCats), cat) { cat = it }
        Row {
            Button({
                // Thousands commas are stripped, and the add-manual test shows "۱۲۰,۰۰۰" parsing
                // to 120000. Any other non-digit text gives null and the toast below.
                val a = normalizeDigits(amount).replace(",", "").trim().toLongOrNull()
                // Pieces that are not numbers are dropped, so "1403/9/x" leaves two numbers and is
                // rejected. Only the count of numbers is checked here, not their ranges.
                val d = normalizeDigits(date).split("/").mapNotNull { it.trim().toIntOrNull() }
                if (a == null) toast(ctx, "مبلغ را با رقم بنویسید")
                else if (d.size != 3) toast(ctx, "تاریخ را به شکل سال/ماه/روز بنویسید")
                else {
                    val ms = jalaliToMillis(d[0], d[1], d[2])
                    // The id is built from the manual sender, the date's millis and the note.
                    val id = stableId(MANUAL, ms, note)
                    TxStore.merge(ctx, listOf(Tx(id, ms, a, income, note, sender = MANUAL)))
                    // Note and category are also stored as edits in "tx". The category is written
                    // only when one was picked, otherwise loadLedger keeps the row's own category.
                    sp.edit().putString("note_$id", note).apply { if (cat.isNotEmpty()) putString("cat_$id", cat) }.apply()
                    done()
                }
            }) { Text("ثبت") }
            TextButton(done) { Text("انصراف") }
        }
    }
}

/**
 * The yearly report card, which switches to a single party's statement when stmtParty is set.
 */
@Composable
private fun Report(txs: List<Tx>, parties: List<Party>) {
    val now = remember { jalali(System.currentTimeMillis()) }
    val year = remember { mutableStateOf(now.first) }
    val stmtParty = remember { mutableStateOf<Party?>(null) }
    // The current year is counted up to the current month, and every other year through month 12.
    val endM = if (year.value == now.first) now.second else 12
    val p = stmtParty.value
    if (p != null) Column(Modifier.verticalScroll(rememberScrollState())) {
        // The current time is the cut-off for both the due count and the statement. The rules test
        // shows a due falling on the cut-off day is left out of the statement.
        val cut = System.currentTimeMillis()
        Text("صورت‌حساب ${p.name}", fontWeight = FontWeight.Bold)
        Text("تعداد سررسیدها: ${fa(p.duesUntil(year.value, endM, cut).toLong())}")
        // A running balance where charges raise and deposits lower it. Rows of +500, +1000, +1000
        // and −1500 give balances of 500, 1500, 2500 and 1000.
        var bal = 0L
        p.statement(txs, year.value, endM, cut).forEach { r ->
            bal += r.charge - r.deposit
            Row(Modifier.padding(vertical = 4.dp)) {
                Text(dateText(r.date), Modifier.weight(1.2f), fontSize = 12.sp)
                Text(r.desc, Modifier.weight(2f), fontSize = 12.sp)
                // The amount is shown in red when the row carries a charge.
                Text(fa(r.charge + r.deposit), Modifier.weight(1.2f), color = if (r.charge > 0) Red else Green, fontSize = 12.sp)
                Text(fa(bal), Modifier.weight(1.2f), fontSize = 12.sp)
            }
        }
        TextButton({ stmtParty.value = null }) { Text("بازگشت") }
    } else Column(Modifier.verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ year.value-- }) { Text("سال قبل") }
            Text(toFaDigits(year.value.toString()), fontWeight = FontWeight.Bold)
            TextButton({ year.value++ }) { Text("سال بعد") }
        }
        // The year and party states are passed in as mutable states, so the card can pick a party
        // and open the statement above. The third argument tells it whether any party has a
        // positive amount.
        ReportCardContent(txs.filter { it.year == year.value }, parties, parties.any { it.amount > 0 }, endM, year, stmtParty)
    }
}

/**
 * The labels follow the order of the fields encodeParties writes, one per field. Index 1 has no
 * label because it is the monthly flag, stored as "م" for monthly or "س" for yearly and shown as a
 * checkbox.
 */
private val partyFields = listOf("نام", "", "مبلغ", "ماه سررسید", "روز سررسید", "سال شروع", "ماه شروع",
    "تغییر مبلغ: سال:مبلغ,…", "سال پایان", "ماه پایان", "بدهی اولیه", "شرح سررسید")

/**
 * edit is null for the list, equals parties.size for a new party, and holds the list index for an
 * existing one.
 */
@Composable
private fun Parties(parties: List<Party>, changed: () -> Unit) {
    val ctx = LocalContext.current
    var edit by remember { mutableStateOf<Int?>(null) }
    // The whole list is rewritten on each save, then the form closes and ver is bumped so Tabs
    // re-reads the parties.
    fun save(l: List<Party>) { prefs(ctx).edit().putString("parties", encodeParties(l)).apply(); edit = null; changed() }
    val e = edit
    if (e == null) Column(Modifier.verticalScroll(rememberScrollState())) {
        Button({ edit = parties.size }) { Text("افزودن طرف حساب") }
        parties.forEachIndexed { i, p ->
            Text("${p.name} · ${if (p.monthly) "ماهانه" else "سالانه"} · ${fa(p.amount)}",
                Modifier.fillMaxWidth().clickable { edit = i }.padding(vertical = 8.dp))
        }
    } else Column(Modifier.verticalScroll(rememberScrollState())) {
        // The form holds the party's fields as encodeParties writes them; decodeParties reads them
        // back with its defaults, and gives nothing for a blank name.
        val f = remember(e) { encodeParties(listOf(parties.getOrNull(e)
            ?: Party("", true, 0, 1, 1, jalali(System.currentTimeMillis()).first, 1))).split("|").toMutableStateList() }
        // Field 1 becomes the monthly checkbox, and every other field becomes a text box.
        partyFields.forEachIndexed { i, label ->
            if (i == 1) Check("ماهانه (وگرنه سالانه)", f[1] == "م") { f[1] = if (it) "م" else "س" }
            else OutlinedTextField(f[i], { f[i] = it }, Modifier.fillMaxWidth(), label = { Text(label) })
        }
        Row {
            Button({
                // The fields are digit-normalised and re-joined with "|" so decodeParties parses
                // them exactly as it parses stored text. This also applies its defaults, so a
                // non-numeric amount becomes 0.
                val p = decodeParties(normalizeDigits(f.joinToString("|"))).firstOrNull()
                if (p == null) toast(ctx, "نام طرف حساب را بنویسید")
                else save(parties.toMutableList().apply { if (e < size) set(e, p) else add(p) })
            }) { Text("ذخیره") }
            // Delete is offered only for a party that already exists.
            if (e < parties.size) TextButton({ save(parties.filterIndexed { i, _ -> i != e }) }) { Text("حذف", color = Red) }
            TextButton({ edit = null }) { Text("انصراف") }
        }
    }
}

@Composable
private fun Settings(acct: Account, login: () -> Unit, changed: () -> Unit) {
    val ctx = LocalContext.current
    val sp = prefs(ctx)
    // A cancelled picker gives a null uri, and then nothing is restored.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importBackup(ctx, uri)
    }
    // The four text boxes are seeded once, from the saved values or the defaults. Kinds are shown
    // as raw "name|flag" text.
    val f = remember {
        mutableStateListOf(sp.ignoreWords().joinToString("\n"), sp.lines("expenseCats", defaultExpenseCats).joinToString("\n"),
            sp.lines("incomeCats", defaultIncomeCats).joinToString("\n"), sp.getString("kinds", "")!!)
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text("شمارهٔ همراه: ${acct.phone ?: "وارد نشده"}")
        Text(if (acct.freeMode) "حالت رایگان" else "پایان اعتبار: ${dateText(acct.expiry())}")
        Button(login) { Text("ورود با شمارهٔ همراه") }
        listOf("واژه‌های نادیده (هر سطر یکی)", "دسته‌های هزینه", "دسته‌های درآمد", "نوع‌های دیگر: هر سطر نام|1 درآمد یا نام|0 هزینه")
            .forEachIndexed { i, l -> OutlinedTextField(f[i], { f[i] = it }, Modifier.fillMaxWidth(), label = { Text(l) }) }
        Button({
            // Ignore words are trimmed, blanks dropped and duplicates merged by the set.
            // Categories and kinds are stored raw, and lines() cleans them when they are read.
            sp.edit().putStringSet("ignoreWords", f[0].lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet())
                .putString("expenseCats", f[1]).putString("incomeCats", f[2]).putString("kinds", f[3]).apply()
            toast(ctx, "تنظیمات ذخیره شد")
            // Bumping ver lets the ledger pick up new kinds and categories at once.
            changed()
        }) { Text("ذخیرهٔ تنظیمات") }
        Row {
            Button({ exportBackup(ctx) }, Modifier.padding(end = 8.dp)) { Text("خروجی پشتیبان") }
            // Any file type can be picked; importBackup decides whether the content is a backup.
            Button({ open.launch(arrayOf("*/*")) }) { Text("بازیابی پشتیبان") }
        }
    }
}

@Composable
private fun Login(acct: Account, done: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    // Starts at 0, so the first request is never held back.
    var resendAt by remember { mutableStateOf(0L) }
    // "network" and "server" get fixed messages. Any other error text from the server is shown as
    // is, and a null error gives an empty toast.
    fun say(e: String?) = toast(ctx, when (e) { "network" -> "اتصال به سرور ممکن نشد"; "server" -> "خطای سرور"; else -> e.orEmpty() })
    fun request() {
        // Seconds left are rounded up, so 1,500 ms left shows as 2. Once the wait is over the
        // value is 0 or less, since −500 ms gives 0, and a new request is allowed.
        val left = (resendAt - System.currentTimeMillis() + 999) / 1000
        if (!isMobileNumber(phone)) toast(ctx, "شمارهٔ همراه درست نیست")
        else if (left > 0) toast(ctx, "ارسال دوباره تا ${fa(left)} ثانیهٔ دیگر")
        else scope.launch {
            val r = withContext(Dispatchers.IO) { Api.requestCode(phone) }
            // The wait is taken from every reply, refused requests included, so the server's
            // retryAfter always governs the next attempt.
            resendAt = System.currentTimeMillis() + r.retryAfter * 1000L
            // value is nullable, so only an explicit true counts as sent.
            if (r.value == true) { sent = true; toast(ctx, "کد فرستاده شد") } else say(r.error)
        }
    }
    Column {
        Text("ورود با کد یک‌بارمصرف", fontWeight = FontWeight.Bold)
        OutlinedTextField(phone, { phone = it }, label = { Text("شمارهٔ همراه") })
        Button(::request) { Text(if (sent) "ارسال دوبارهٔ کد" else "دریافت کد") }
        if (sent) {
            OutlinedTextField(code, { code = it }, label = { Text("کد پیامک‌شده") })
            Button({
                scope.launch {
                    val r = withContext(Dispatchers.IO) { Api.verify(phone, code) }
                    // On success the login is saved and done() re-reads the account state.
                    // Otherwise the server's error is shown, as with a wrong code.
                    r.value?.let { acct.saveLogin(phone, it); done() } ?: say(r.error)
                }
            }) { Text("تأیید") }
        }
        TextButton(done) { Text("بازگشت") }
    }
}
