/*
 * Runs the app's screens under Robolectric through MainActivity. Each test starts a SignInServer,
 * fills an SMS content provider with messages, grants READ_SMS and launches the activity. It then
 * drives the UI by visible text and checks toasts, on-screen texts and what ended up in TxStore or
 * the "tx" preferences. restart() relaunches the activity, so a check made after it shows that a
 * change survived in storage, not just in composed state.
 */
package ir.fennoria.smsledger

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** One test a job of ../shared/JOBS.md, through MainActivity against the stand-in server and inbox. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty rule, because ActivityScenario launches the activity itself and the rule only finds
     * and drives the nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken once, so message dates, trial starts and expected expiry texts all refer to the same
     * instant.
     */
    private val now = System.currentTimeMillis()
    private val income = "بانک ملت واریز: 15,000,000 ریال مانده: 20,000,000"
    private lateinit var server: SignInServer
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Messages are dated now, now − 1 s and so on, so the first one given is the newest.
     */
    private fun start(vararg sms: String, trialStart: Long = now) {
        server = SignInServer(trialStart)
        // The app reaches this server through the "smsl.server" system property.
        System.setProperty("smsl.server", server.url)
        val inbox = Robolectric.setupContentProvider(InboxProvider::class.java, "sms")
        sms.forEachIndexed { i, b ->
            inbox.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
                put("date", now - i * 1000L); put("address", "+98700"); put("body", b)
            })
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun restart() { scenario.close(); scenario = ActivityScenario.launch(MainActivity::class.java) }
    @After fun stop() = server.stop()

    private fun click(s: String) = rule.onNodeWithText(s).performClick()
    private fun type(label: String, v: String) = rule.onNodeWithText(label).performTextReplacement(v)
    /**
     * Each poll idles the main looper, letting posted toasts and coroutine results run.
     * runCatching swallows the timeout, so the assertion that follows reports what was actually
     * found.
     */
    private fun wait(ok: () -> Boolean) = runCatching { rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); ok() } }
    private fun found(s: String) = rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    private fun shows(s: String) { wait { found(s) }; assertTrue(s, found(s)) }
    /**
     * Checks right away, with no waiting.
     */
    private fun gone(s: String) = rule.onAllNodesWithText(s).assertCountEquals(0)
    private fun toasted(s: String) {
        wait { ShadowToast.getTextOfLatestToast() == s }
        assertEquals(s, ShadowToast.getTextOfLatestToast())
    }
    /**
     * Taps the import button and expects the toast to report exactly n new transactions.
     */
    private fun imported(n: Long) { click("خواندن پیامک‌ها"); toasted("${fa(n)} تراکنش تازه از پیامک‌ها آمد") }

    /**
     * Three of the five messages become transactions: the 15,000,000 deposit, the 2,500,000
     * withdrawal with its 5,000 fee, and the 300,000 card payment, which is flagged for review.
     * The expense total is 2,500,000 + 5,000 + 300,000 = 2,805,000. A second import finds nothing
     * new.
     */
    @Test fun importAndMonthLedger() {
        start(income, "بانک سامان برداشت 2,500,000 ریال کارمزد 5,000", "رمز پویا: 482913 بانک ملت",
            "یادآوری سررسید قسط 3,000,000 ریال بانک ملی", "کارت 6037 بانک ملی 300,000 ریال")
        shows("تنظیمات")
        imported(3)
        shows("درآمد: ${fa(15_000_000)}")
        shows("هزینه: ${fa(2_805_000)}")
        shows("$FEE_CATEGORY: ${fa(-5_000)}")
        shows("نیاز به بازبینی")
        gone(fa(3_000_000))
        imported(0)
    }

    /**
     * The parts are 10,000,000 of income under "حقوق" and 2,000,000 under "هدیه". The 3,000,000
     * left over stays under the row's chosen "حقوق", so that group shows 13,000,000. Ignoring the
     * row afterwards brings income to 0.
     */
    @Test fun editTransaction() {
        start(income)
        imported(1)
        click(fa(15_000_000))
        click("حقوق")
        type("یادداشت", "حقوق آذر")
        type("بخش‌ها: هر سطر مبلغ|نوع|دسته", "10000000|درآمد|حقوق\n2000000|هدیه")
        click("ذخیره")
        restart()
        shows("حقوق: ${fa(13_000_000)}")
        shows("هدیه: ${fa(2_000_000)}")
        shows("حقوق آذر")
        click(fa(15_000_000))
        click("نادیده گرفته شود")
        click("ذخیره")
        shows("درآمد: ${fa(0)}")
    }

    /**
     * Deletion must clear both the ledger on screen and the stored transactions.
     */
    @Test fun deleteTransaction() {
        start(income)
        imported(1)
        click(fa(15_000_000))
        click("حذف")
        restart()
        shows("درآمد: ${fa(0)}")
        gone(fa(15_000_000))
        assertTrue(TxStore.load(app).isEmpty())
    }

    /**
     * Spelled-out text is rejected, while Persian digits with a comma parse as 120,000. The entry
     * is shown as a negative expense group and stored with the manual sender.
     */
    @Test fun addManualTransaction() {
        start()
        click("افزودن دستی")
        type("مبلغ", "دوازده")
        click("ثبت")
        toasted("مبلغ را با رقم بنویسید")
        type("مبلغ", "۱۲۰,۰۰۰")
        click("خرید")
        click("ثبت")
        shows("خرید: ${fa(-120_000)}")
        assertEquals(MANUAL, TxStore.load(app).values.single().sender)
    }

    /**
     * A blank name is refused. A saved party then reopens from its list line. Unticking monthly
     * turns it yearly while keeping its parsed amount changes.
     */
    @Test fun parties() {
        start()
        click("طرف‌حساب‌ها")
        click("افزودن طرف حساب")
        click("ذخیره")
        toasted("نام طرف حساب را بنویسید")
        type("نام", "علی")
        type("مبلغ", "7000")
        type("تغییر مبلغ: سال:مبلغ,…", "1403:9000")
        click("ذخیره")
        click("علی · ماهانه · ${fa(7000)}")
        click("ماهانه (وگرنه سالانه)")
        click("ذخیره")
        assertEquals(listOf(YearAmount(1403, 9000)), decodeParties(app.getSharedPreferences("tx", Context.MODE_PRIVATE).getString("parties", "")!!).single().changes)
        click("علی · سالانه · ${fa(7000)}")
        click("حذف")
        gone("علی · سالانه · ${fa(7000)}")
    }

    /**
     * A monthly 1,000,000 due from month 1 of the current year gives m dues by month m. A 500,000
     * deposit tied to the party leaves m × 1,000,000 − 500,000 owed, which appears both on the
     * card and as the statement's final balance.
     */
    @Test fun reportCardAndStatement() {
        val (y, m) = jalali(now)
        app.getSharedPreferences("tx", Context.MODE_PRIVATE).edit()
            .putString("parties", encodeParties(listOf(Party("علی", true, 1_000_000, 1, 1, y, 1)))).commit()
        start("بانک ملت واریز 500,000 ریال")
        imported(1)
        click(fa(500_000))
        click("علی")
        click("ذخیره")
        click("کارنامه")
        val owed = fa(m * 1_000_000L - 500_000)
        shows(owed)
        click("علی")
        shows("صورت‌حساب علی")
        shows("تعداد سررسیدها: ${fa(m.toLong())}")
        shows(owed)
        click("بازگشت")
        shows("عنوان حساب")
    }

    /**
     * A five-digit number is refused before any request is sent. An immediate resend gets the
     * countdown toast, and a wrong code shows the server's message. The code the server issued
     * signs in, with expiry 30 days after a trial that started now.
     */
    @Test fun signIn() {
        start()
        click("تنظیمات")
        click("ورود با شمارهٔ همراه")
        type("شمارهٔ همراه", "12345")
        click("دریافت کد")
        toasted("شمارهٔ همراه درست نیست")
        type("شمارهٔ همراه", "09121234567")
        click("دریافت کد")
        toasted("کد فرستاده شد")
        click("ارسال دوبارهٔ کد")
        wait { ShadowToast.getTextOfLatestToast().startsWith("ارسال دوباره تا") }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ارسال دوباره تا"))
        type("کد پیامک‌شده", "x")
        click("تأیید")
        toasted("کد نادرست است")
        type("کد پیامک‌شده", server.codes["09121234567"]!!)
        click("تأیید")
        shows("تنظیمات")
        click("تنظیمات")
        shows("شمارهٔ همراه: 09121234567")
        shows("پایان اعتبار: ${dateText(now + 30 * DAY)}")
    }

    /**
     * With the trial begun 31 days ago, expiry falls one day in the past, so the paywall shows and
     * the tabs never appear.
     */
    @Test fun paywallAfterTrial() {
        start(trialStart = now - 31 * DAY)
        shows("دورهٔ آزمایشی به پایان رسیده است")
        click("تلاش دوباره")
        shows("پایان اعتبار: ${dateText(now - DAY)}")
        gone("دفتر")
    }

    /**
     * The ignore word drops the second message, so only one is imported. The custom kind "قسط|0"
     * becomes a choice in the editor and names the row's group. The replaced expense categories
     * show up in the manual form.
     */
    @Test fun settings() {
        start(income, "بانک ملی خرید 300,000 ریال تخفیف")
        click("تنظیمات")
        type("واژه‌های نادیده (هر سطر یکی)", "تخفیف")
        type("دسته‌های هزینه", "کتاب")
        type("نوع‌های دیگر: هر سطر نام|1 درآمد یا نام|0 هزینه", "قسط|0")
        click("ذخیرهٔ تنظیمات")
        click("دفتر")
        imported(1)
        click(fa(15_000_000))
        click("قسط")
        click("ذخیره")
        shows("قسط: ${fa(15_000_000)}")
        click("افزودن دستی")
        shows("کتاب")
    }

    /**
     * Export must open a chooser and leave exactly one file under exports. After wiping the stored
     * transactions and "tx", restoring that file through the picker's result brings back both the
     * row and its note.
     */
    @Test fun backupExportAndImport() {
        start(income)
        imported(1)
        click(fa(15_000_000))
        type("یادداشت", "حقوق آذر")
        click("ذخیره")
        click("تنظیمات")
        click("خروجی پشتیبان")
        scenario.onActivity { assertEquals(Intent.ACTION_CHOOSER, shadowOf(it).nextStartedActivity.action) }
        val file = File(app.cacheDir, "exports").listFiles()!!.single()
        File(app.filesDir, "transactions.json").delete()
        app.getSharedPreferences("tx", Context.MODE_PRIVATE).edit().clear().commit()
        restart()
        click("تنظیمات")
        click("بازیابی پشتیبان")
        scenario.onActivity {
            val a = shadowOf(it)
            a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        click("دفتر")
        shows("حقوق آذر")
        shows("درآمد: ${fa(15_000_000)}")
    }
}
