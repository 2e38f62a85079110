/*
 * Checks, under Robolectric, the rules the screens depend on. These cover how parseSms reads
 * amounts, direction, fees and review flags; how parts split a row; how a Party's dues,
 * commitments and statement are computed; how Account and Api behave against a SignInServer; and
 * how a backup exports and is checked and restored. Each test calls the functions directly, with
 * no UI.
 */
package ir.fennoria.smsledger

import android.app.Activity
import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The rules the jobs rest on: the SMS parser, splits, the due schedule, the account, Api and backups. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Parses a body with fixed first two arguments, so rows compare on what the text yields.
     */
    private fun p(s: String) = parseSms(1, 0, s)

    @Test fun parseSmsRules() {
        // an explicit sign, before or after the number, wins over the words
        p("بانک ملت -1,250,000 واریز")!!.let { assertFalse(it.income); assertEquals(1_250_000, it.amount) }
        assertTrue(p("بانک ملت 1,250,000+ برداشت")!!.income)
        // keyword fallback; both kinds of word: the earlier wins, flagged for review
        p("واریز: 300,000 ریال بانک ملت")!!.let { assertTrue(it.income); assertFalse(it.uncertain); assertEquals("بانک ملت", it.bank) }
        p("واریز 300,000 بابت خرید")!!.let { assertTrue(it.income); assertTrue(it.uncertain) }
        // no direction word: an expense for review when it reads as a bank message, else nothing
        p("کارت 6037 مبلغ 40,000")!!.let { assertFalse(it.income); assertTrue(it.uncertain); assertEquals(40_000, it.amount) }
        assertNull(p("سلام 40,000 تومان"))
        assertNull(p("رمز پویا 123456 برداشت 1,000"))
        assertNull(p("کد تایید: 5555 خرید 1,000"))
        // numbers from the balance word on are not read
        p("برداشت 2,000 مانده -9,000,000")!!.let { assertEquals(2_000, it.amount); assertFalse(it.income) }
        // a fee becomes its own expense row, unless the transfer names it as combined
        val t = p("برداشت 2,500,000 کارمزد 5,000")!!
        // The fee row has the negated id, the same date and body, the fee amount, and the expense
        // direction under FEE_CATEGORY.
        assertEquals(Tx(-t.id, 0, 5_000, false, t.body, category = FEE_CATEGORY), feeRow(t))
        p("انتقال + کارمزد 1,005,000 بانک ملت")!!.let { assertTrue(it.combinedFee); assertEquals(0, it.fee); assertNull(feeRow(it)) }
    }

    @Test fun partsAndSplits() {
        // Two fields are amount|category with an empty kind. A non-numeric amount, a blank line
        // and a line of four fields are all dropped.
        assertEquals(listOf(Part(100, "هزینه", "غذا"), Part(200, "", "خرید")), decodeParts("100|هزینه|غذا\n200|خرید\nabc|x|y\n\n5|a|b|c"))
        val t = Tx(1, 0, 100_000, false, "", category = "غذا", kind = "هزینه",
            parts = listOf(Part(30_000, "", "خرید"), Part(50_000, "سود", "")))
        // Only "سود" maps to income here, and every other kind maps to null.
        val rows = listOf(t).expandParts { if (it == "سود") true else null }
        assertEquals(listOf("خرید" to false, "سود" to true, "غذا" to false), rows.map { it.groupName to it.income })
        // The parts come first, in order, then the 20,000 remainder of 100,000 under the row's own
        // category and direction.
        assertEquals(listOf(30_000L, 50_000L, 20_000L), rows.map { it.amount })
        // A part covering the whole amount leaves no remainder row.
        assertEquals(1, listOf(t.copy(parts = listOf(Part(100_000, "", "x")))).expandParts().size)
    }

    @Test fun dueSchedule() {
        // The fields run in partyFields order: monthly 1000 due on day 5 from 1402/11 to 1403/2,
        // 2000 from 1403, and an opening debt of 500.
        val p = Party("a", true, 1000, 1, 5, 1402, 11, listOf(YearAmount(1403, 2000)), 1403, 2, 500)
        val deps = listOf(Tx(1, jalaliToMillis(1402, 12, 10), 1500, true, "", party = "a"),
            Tx(2, jalaliToMillis(1402, 12, 11), 700, false, "", party = "a"), Tx(3, jalaliToMillis(1402, 12, 12), 900, true, "", party = "b"))
        // The statement reads: opening 500, dues for 1402/11 and 1402/12, a 1500 deposit on
        // 1402/12/10, then two dues of 2000. The expense row and party b's deposit are not
        // included.
        assertEquals(listOf(500L, 1000, 1000, -1500, 2000, 2000), p.statement(deps, 1403, 12).map { it.charge - it.deposit })
        // The commitment is 1000 + 1000 + 2000 + 2000 = 6000, which leaves out the opening debt,
        // over four dues.
        assertEquals(6000, p.commitmentUntil(1403, 12)); assertEquals(4, p.duesUntil(1403, 12))
        assertEquals(4000, p.commitmentUntil(1403, 1))
        // the cut-off counts a due on its own day in the commitment, and leaves it out of the statement
        val cut = jalaliToMillis(1403, 1, 5)
        assertEquals(4000, p.commitmentUntil(1403, 12, cut)); assertEquals(3, p.duesUntil(1403, 12, cut))
        assertEquals(4, p.statement(deps, 1403, 12, cut).size)
        // A yearly party due on 6/1 from 1400, paying 3000 and then 5000 from 1402. The last
        // change carries forward, so 1405 is also 5000.
        val y = Party("b", false, 3000, 6, 1, 1400, 1, listOf(YearAmount(1402, 5000)))
        assertEquals(listOf(3000L, 5000, 5000), listOf(1401, 1402, 1405).map { y.amountFor(it) })
        // By 1403/5 only the dues of 1400, 1401 and 1402 count: 3000 + 3000 + 5000 = 11,000. The
        // 1403 due is included once month 6 is reached.
        assertEquals(11_000, y.commitmentUntil(1403, 5)); assertEquals(4, y.duesUntil(1403, 6))
        assertEquals(listOf(3000L, 3000, 5000, -900, 5000), y.statement(deps, 1403, 12).map { it.charge - it.deposit })
        assertEquals(listOf(p, y), decodeParties(encodeParties(listOf(p, y))))
        // Blank lines are skipped and a bad amount becomes 0. Missing fields default to due 1/1,
        // start year 0 and start month 1.
        assertEquals(listOf(Party("x", true, 0, 1, 1, 0, 1), Party("z", false, 0, 1, 1, 0, 1)), decodeParties("x\n\n  \nz|س|abc"))
    }

    @Test fun accountAndApi() {
        val server = SignInServer(1000)
        System.setProperty("smsl.server", server.url)
        val a = Account(app)
        // Before any sync the account runs in free mode and counts as active.
        assertTrue(a.freeMode); assertTrue(a.isActive())
        a.sync()
        // The server's trial start of 1000 ms puts expiry 30 days after it, long past, so the
        // account is inactive.
        assertEquals(1000 + 30 * DAY, a.expiry()); assertFalse(a.isActive())
        a.saveLogin("09121234567", ServerState("t", 1000, 0, 1000, 30, System.currentTimeMillis() + 3_600_000))
        // The server time is an hour ahead, so now() follows the server's clock, not the device's.
        assertTrue(a.now() - System.currentTimeMillis() in 3_590_000..3_600_000)
        val paid = System.currentTimeMillis() + DAY
        a.saveLogin("09121234567", ServerState(null, 1000, paid, 1000, 30, 0))
        // A later state with a null token keeps the saved token "t", and a future paid-until date
        // becomes the expiry.
        assertEquals(paid, a.expiry()); assertTrue(a.isActive()); assertEquals("t", a.token)

        assertEquals(60, Api.requestCode("09121234567").retryAfter)
        // A second immediate request is refused with a positive wait.
        Api.requestCode("09121234567").let { assertNull(it.value); assertTrue(it.retryAfter > 0) }
        assertEquals("کد نادرست است", Api.verify("09121234567", "x").error)
        val s = Api.verify("09121234567", server.codes["09121234567"]!!).value!!
        assertEquals(1000, Api.me(s.token!!).value!!.paywallStart)
        assertEquals("unauthorized", Api.me("t").error)
        server.stop()
        // Once the server is stopped, calls report "network".
        assertEquals("network", Api.config().error)
    }

    @Test fun backupRules() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sp = app.getSharedPreferences("tx", Context.MODE_PRIVATE)
        // Six keys are seeded: a string, a boolean, a long, an int, a string set and a float.
        sp.edit().putString("cat_1", "غذا").putBoolean("rev_1", true).putLong("lastSms", 5).putInt("n", 3)
            .putStringSet("ignoreWords", setOf("a", "b")).putFloat("f", 1f).commit()
        val t = Tx(1, 0, 100, true, "x", "غذا", kind = "هزینه", note = "n", reviewed = true, ignored = true,
            party = "علی", parts = listOf(Part(60, "", "غذا"), Part(40, "درآمد", "حقوق")))
        TxStore.merge(app, listOf(t))
        exportBackup(act)
        val file = File(app.cacheDir, "exports").listFiles()!!.single()
        val root = JSONObject(file.readText())
        fun restore(o: JSONObject): String {
            val f = File(app.cacheDir, "in.json").apply { writeText(o.toString()) }
            importBackup(act, Uri.fromFile(f)); return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("بازیابی انجام نشد: این فایل پشتیبان این برنامه نیست", restore(JSONObject(root.toString()).put("app", "x")))
        assertTrue(restore(JSONObject(root.toString()).put("version", 99)).contains("نسخهٔ جدیدتر"))
        sp.edit().clear().commit(); File(app.filesDir, "transactions.json").delete()
        // The restore reports 1 transaction and 5 settings, because of the six seeded keys the
        // float is not carried.
        assertEquals("بازیابی شد: 1 تراکنش و 5 تنظیم", restore(root))
        assertEquals(listOf("غذا", true, 5L, 3, setOf("a", "b")),
            listOf(sp.getString("cat_1", null), sp.getBoolean("rev_1", false), sp.getLong("lastSms", 0), sp.getInt("n", 0), sp.getStringSet("ignoreWords", null)))
        assertFalse(sp.contains("f"))
        assertEquals(mapOf(1L to t), TxStore.load(app))
        // The restored cat_1 and rev_1 equal the row's own values, and no other override exists,
        // so loadLedger returns the row unchanged.
        assertEquals(listOf(t), loadLedger(app))
    }
}
