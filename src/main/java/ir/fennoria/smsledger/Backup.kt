/*
 * Exports and restores this app's saved state as one JSON file. Export turns every supported entry
 * of the "tx" preferences into a type-tagged object, adds all stored transactions, writes the file
 * to the cache and offers it through a share chooser. Import reads such a file back, checks its
 * app tag and version, rewrites the preferences, and merges the transactions.
 */
package ir.fennoria.smsledger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Import rejects files with a higher version; lower or missing versions (read as 0) are accepted.
 */
private const val BACKUP_VERSION = 2
private const val BACKUP_APP = "RasaSmsLedger"

/** خروجی کامل اطلاعات (تنظیمات + تمام تراکنش‌های ذخیره‌شده). */
fun exportBackup(ctx: Context) {
    val sp = ctx.getSharedPreferences("tx", Context.MODE_PRIVATE)
    val data = JSONObject()
    // Each value is stored as {t: tag, v: value} so import can call the matching typed putter;
    // other value types, such as Float, are dropped.
    for ((k, v) in sp.all) {
        val o = JSONObject()
        when (v) {
            is String -> { o.put("t", "s"); o.put("v", v) }
            is Boolean -> { o.put("t", "b"); o.put("v", v) }
            is Long -> { o.put("t", "l"); o.put("v", v) }
            is Int -> { o.put("t", "i"); o.put("v", v) }
            is Set<*> -> { o.put("t", "set"); o.put("v", JSONArray(v.map { it.toString() })) }
            else -> continue
        }
        data.put(k, o)
    }
    val txs = JSONArray()
    for (t in TxStore.load(ctx).values) txs.put(TxStore.toJson(t))

    val root = JSONObject()
        .put("app", BACKUP_APP)
        .put("version", BACKUP_VERSION)
        .put("data", data)
        .put("transactions", txs)

    val dir = File(ctx.cacheDir, "exports").also { it.mkdirs() }
    // Removing earlier exports leaves only the newest backup in the cache folder.
    dir.listFiles()?.forEach { it.delete() }
    val file = File(dir, "RasaSmsLedger-backup-${System.currentTimeMillis() / 1000}.json")
    file.writeText(root.toString())
    // The read-grant flag lets whichever app is picked in the chooser open this content URI.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    ctx.startActivity(Intent.createChooser(send, "ذخیرهٔ پشتیبان"))
}

/** بازیابی از فایل پشتیبان؛ نوشتن تنظیمات و ادغام تراکنش‌ها. */
fun importBackup(ctx: Context, uri: Uri) {
    try {
        val text = ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
            ?: error("خواندن فایل ممکن نشد")
        val root = JSONObject(text)
        if (root.optString("app") != BACKUP_APP) error("این فایل پشتیبان این برنامه نیست")
        if (root.optInt("version", 0) > BACKUP_VERSION) error("این پشتیبان از نسخهٔ جدیدتر برنامه است؛ برنامه را به‌روز کنید")
        val data = root.getJSONObject("data")
        val ed = ctx.getSharedPreferences("tx", Context.MODE_PRIVATE).edit()
        var n = 0
        val keys = data.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val o = data.getJSONObject(k)
            // Entries with an unknown tag are skipped and not counted in n.
            when (o.getString("t")) {
                "s" -> ed.putString(k, o.getString("v"))
                "b" -> ed.putBoolean(k, o.getBoolean("v"))
                "l" -> ed.putLong(k, o.getLong("v"))
                "i" -> ed.putInt(k, o.getInt("v"))
                "set" -> {
                    val arr = o.getJSONArray("v")
                    ed.putStringSet(k, (0 until arr.length()).map { arr.getString(it) }.toHashSet())
                }
                else -> continue
            }
            n++
        }
        // The editor never clears, so keys missing from the backup keep their current values.
        ed.apply()

        val txsArr = root.optJSONArray("transactions")
        val txs = if (txsArr == null) emptyList()
        else (0 until txsArr.length()).map { TxStore.fromJson(txsArr.getJSONObject(it)) }
        // Transactions are merged with the stored ones rather than replacing them.
        if (txs.isNotEmpty()) TxStore.merge(ctx, txs)

        Toast.makeText(ctx, "بازیابی شد: ${txs.size} تراکنش و $n تنظیم", Toast.LENGTH_LONG).show()
        (ctx as? Activity)?.recreate()
    } catch (ex: Exception) {
        // If a failure happens after apply, such as a bad transaction entry, the preferences have
        // already been written.
        Toast.makeText(ctx, "بازیابی انجام نشد: ${ex.message}", Toast.LENGTH_LONG).show()
    }
}
