// Stand-in for the Fetch library's database manager: keeps the downloads in SQLite.
package com.tonyodev.fetch2.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.fetch.NamespaceSettings
import com.tonyodev.fetch2.DownloadStatus
import com.tonyodev.fetch2.FetchError
import com.tonyodev.fetch2.database.migration.Migration
import org.json.JSONObject
import com.tonyodev.fetch2core.Logger
import com.tonyodev.fetch2core.StorageResolver

/**
 * Keeps the downloads in one SQLite table through SQLiteOpenHelper, unlike Fetch, which uses a
 * Room database. The settings, fileExistChecks and storageResolver passed in are held but never
 * read by this class.
 */
class DatabaseManager(
    context: Context,
    val namespace: String,
    val logger: Logger,
    val migrations: Array<Migration>,
    val settings: NamespaceSettings,
    val fileExistChecks: Boolean,
    val storageResolver: StorageResolver
) : SQLiteOpenHelper(context, "$namespace.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE requests (id INTEGER PRIMARY KEY AUTOINCREMENT, namespace TEXT, url TEXT," +
                " file TEXT, group_id INTEGER, priority INTEGER, headers TEXT, downloaded INTEGER," +
                " total INTEGER, status TEXT, error TEXT, created INTEGER)"
        )
    }

    /**
     * Empty here, and the version stays at 1, so the migrations handed to the constructor are
     * never applied, unlike Fetch, which registers its migrations with Room.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** Stores a new download and returns it with the id the table gave it. */
    fun insert(download: Download): Download {
        val id = writableDatabase.insertOrThrow("requests", null, values(download))
        return download.copy(id = id.toInt())
    }

    fun update(download: Download) {
        writableDatabase.update("requests", values(download), "id = ?", arrayOf(download.id.toString()))
    }

    fun delete(id: Int) {
        writableDatabase.delete("requests", "id = ?", arrayOf(id.toString()))
    }

    fun get(id: Int): Download? = query("id = ?", arrayOf(id.toString())).firstOrNull()

    fun getByGroup(group: Int): List<Download> =
        query("namespace = ? AND group_id = ?", arrayOf(namespace, group.toString()))

    fun getAll(): List<Download> = query("namespace = ?", arrayOf(namespace))

    private fun values(download: Download) = ContentValues().apply {
        put("namespace", download.namespace)
        put("url", download.url)
        put("file", download.file)
        put("group_id", download.group)
        put("priority", download.priority)
        put("headers", JSONObject(download.headers).toString())
        put("downloaded", download.downloaded)
        put("total", download.total)
        put("status", download.status.name)
        put("error", download.error.name)
        put("created", download.created)
    }

    private fun query(selection: String, args: Array<String>): List<Download> {
        val list = mutableListOf<Download>()
        readableDatabase.query("requests", null, selection, args, null, null, "id").use { cursor ->
            while (cursor.moveToNext()) {
                list.add(read(cursor))
            }
        }
        return list
    }

    private fun read(cursor: Cursor): Download {
        val json = JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("headers")))
        val headers = json.keys().asSequence().associateWith { json.getString(it) }
        return Download(
            id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
            namespace = cursor.getString(cursor.getColumnIndexOrThrow("namespace")),
            url = cursor.getString(cursor.getColumnIndexOrThrow("url")),
            file = cursor.getString(cursor.getColumnIndexOrThrow("file")),
            group = cursor.getInt(cursor.getColumnIndexOrThrow("group_id")),
            priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority")),
            headers = headers,
            downloaded = cursor.getLong(cursor.getColumnIndexOrThrow("downloaded")),
            total = cursor.getLong(cursor.getColumnIndexOrThrow("total")),
            status = DownloadStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status"))),
            error = FetchError.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("error"))),
            created = cursor.getLong(cursor.getColumnIndexOrThrow("created"))
        )
    }
}

/** Stand-in for the Fetch library's synchronized database wrapper: a plain holder. */
class DatabaseManagerWrapper(val database: DatabaseManager)
