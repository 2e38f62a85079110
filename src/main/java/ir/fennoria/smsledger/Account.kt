/*
 * Caches the login and the server's trial and payment state in private preferences, and decides
 * whether the app is active. sync asks Api.me when a token is stored and Api.config otherwise, and
 * apply writes whatever state comes back. now() adds the learned clock offset, so expiry checks
 * follow server time rather than the device clock.
 */
package ir.fennoria.smsledger

import android.content.Context
import kotlin.math.max

/** Local cache of the account + trial state (mirrors the server). Time used for the
 *  paywall is server-adjusted: localNow + offset (offset = serverTime - localClockAtSync). */
class Account(ctx: Context) {
    private val p = ctx.getSharedPreferences("acct", Context.MODE_PRIVATE)

    val phone get() = p.getString("phone", null)
    val token get() = p.getString("token", null)
    val loggedIn get() = phone != null && token != null

    private val paidUntil get() = p.getLong("paidUntil", 0)
    private val paywallStart get() = p.getLong("paywallStart", 0)
    private val trialDays get() = p.getLong("trialDays", 30)
    private val offset get() = p.getLong("offset", 0)

    /** Estimated real time (device clock + learned server offset). */
    fun now(): Long = System.currentTimeMillis() + offset

    fun saveLogin(phone: String, s: ServerState) {
        // The phone is written in its own edit, separate from the one apply commits.
        p.edit().putString("phone", phone).apply()
        apply(s)
    }

    private fun apply(s: ServerState) {
        val e = p.edit()
        // A response without a token leaves the stored one in place, so a config refresh does not
        // log the user out.
        s.token?.let { e.putString("token", it) }
        e.putLong("paidUntil", s.paidUntil)
            .putLong("paywallStart", s.paywallStart)
            .putLong("trialDays", s.trialDays)
        // The offset only changes when the server sent a time; for example, serverTime 1,000,500
        // against a local 1,000,000 gives 500, putting now() 500 ms ahead.
        if (s.serverTime > 0) e.putLong("offset", s.serverTime - System.currentTimeMillis())
        e.apply()
    }

    /** Refresh state from the server (token if logged in, else config). Silent on failure. */
    fun sync() {
        val t = token
        val r = if (t != null) Api.me(t) else Api.config()
        r.value?.let { apply(it) }
    }

    /**
     * This is true when the server reported paywallStart 0, or before any state has been stored.
     */
    val freeMode get() = paywallStart == 0L
    /**
     * With paywallStart 1,000 and 30 trial days, expiry is 1,000 + 30·DAY unless paidUntil is
     * later; free mode yields Long.MAX_VALUE.
     */
    fun expiry(): Long = max(if (freeMode) Long.MAX_VALUE else paywallStart + trialDays * DAY, paidUntil)
    fun isActive(at: Long = now()): Boolean = freeMode || at <= expiry()
}

const val DAY = 86_400_000L
