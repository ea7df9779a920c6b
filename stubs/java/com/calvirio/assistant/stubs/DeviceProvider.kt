/*
 * Part of the device stand-in: the phone's contacts and SMS providers, which Robolectric lacks, as
 * SQLite tables queried with the app's own projection, selection and sort order.
 */
package com.calvirio.assistant.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class DeviceProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE phones (display_name TEXT, data1 TEXT)")
        db.execSQL("CREATE TABLE sms (address TEXT, body TEXT, date INTEGER, read INTEGER)")
        return true
    }

    private fun table(uri: Uri) = if (uri.authority == "sms") "sms" else "phones"

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query(table(uri), projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        db.insert(table(uri), null, values)
        return uri
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
