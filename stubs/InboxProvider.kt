/*
 * Stand-in for the phone's SMS inbox: a content provider for the authority "sms" keeping rows
 * _id, address, body and date in SQLite. It answers queries as given and takes inserts; load fills
 * it from a text file of messages, one a line: date in epoch milliseconds, address, body, split by
 * tabs.
 */
package ir.fennoria.smsledger

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File

class InboxProvider : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)")
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query("sms", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insert("sms", null, values).toString())

    fun load(file: File) = file.readLines().filter { it.isNotBlank() }.forEach {
        val (date, address, body) = it.split("\t", limit = 3)
        insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("date", date.trim().toLong()); put("address", address); put("body", body)
        })
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
