/*
 * Keeps an SQLite database whose tables match a declared schema, and records each save and delete
 * in an audit table. Whenever the helper creates, upgrades or opens a writable database, reconcile
 * runs in one transaction. It makes the audit and id-mapping tables, follows renames through the
 * stable ids, creates missing tables, adds missing columns, logs type mismatches and stores the
 * current names. auditedSave and auditedDelete put each change and its audit row in one
 * transaction, using JSON snapshots of the row.
 */
package net.talritix.trannature

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import org.json.JSONObject

class AppDb(context: Context) : SQLiteOpenHelper(context, "tramgen.db", null, 1) {
    /**
     * Declared schema; the numeric ids, not the names, tie each table and column to its row in
     * _tramgen_schema_ids, so a renamed entry is found again by its id.
     */
    private val schema = listOf(
        TableSchema(
            id = 1006,
            name = "NatureVideos",
            columns = listOf(
                ColumnSchema(id = 1025, name = "VideoTitle", type = "TEXT"),
ColumnSchema(id = 1026, name = "Description", type = "TEXT"),
ColumnSchema(id = 1027, name = "Category", type = "TEXT"),
ColumnSchema(id = 1028, name = "VideoFile", type = "TEXT"),
ColumnSchema(id = 1029, name = "VideoSource", type = "TEXT"),
ColumnSchema(id = 1030, name = "DateAdded", type = "TEXT"),
ColumnSchema(id = 1031, name = "FileSizeMB", type = "REAL")
            )
        )
    )

    override fun onCreate(db: SQLiteDatabase) = reconcile(db)
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = reconcile(db)
    /**
     * Reconciling on every open, not only on a version change, lets schema edits apply while the
     * version stays at 1; read-only opens skip it because the DDL would need write access.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        if (!db.isReadOnly) reconcile(db)
    }

    /**
     * Wraps an identifier in double quotes and doubles any inner quote, so my"t becomes "my""t"
     * and can be spliced into SQL text.
     */
    private fun quote(name: String) = "\"${name.replace("\"", "\"\"")}\""

    private fun exists(db: SQLiteDatabase, name: String): Boolean =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", arrayOf(name)).use { it.moveToFirst() }

    /**
     * Maps each column name, lowercased, to its declared type, uppercased, in table order; a table
     * that does not exist gives an empty map.
     */
    private fun columns(db: SQLiteDatabase, name: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        db.rawQuery("PRAGMA table_info(${quote(name)})", null).use {
            val nameIndex = it.getColumnIndexOrThrow("name")
            val typeIndex = it.getColumnIndexOrThrow("type")
            while (it.moveToNext()) result[it.getString(nameIndex).lowercase()] = it.getString(typeIndex).uppercase()
        }
        return result
    }

    // Brings the physical tables and columns in line with the declared schema, following renames tracked by stable ids.
    private fun reconcile(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS _tramgen_audit (audit_id INTEGER PRIMARY KEY AUTOINCREMENT, event_time INTEGER NOT NULL, username TEXT NOT NULL, action TEXT NOT NULL, table_name TEXT NOT NULL, record_id INTEGER NOT NULL, details TEXT NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS \"_tramgen_schema_ids\" (kind TEXT NOT NULL, object_id INTEGER NOT NULL, parent_id INTEGER NOT NULL, physical_name TEXT NOT NULL, declared_type TEXT NOT NULL DEFAULT '', PRIMARY KEY(kind, object_id))")
            for (t in schema) {
                // The name stored for this table id by the last reconcile, or null the first time.
                val mappedTable = mapped(db, "table", t.id)?.first
                // Renames only when the old table still exists and the new name is free, so a
                // rerun after a finished rename, or a name clash, changes nothing.
                if (mappedTable != null && mappedTable != t.name && exists(db, mappedTable) && !exists(db, t.name)) {
                    db.execSQL("ALTER TABLE ${quote(mappedTable)} RENAME TO ${quote(t.name)}")
                }
                if (!exists(db, t.name)) {
                    // Every created table gets an autoincrement id column, which rows, snapshot
                    // and the audited methods all select and filter on.
                    val defs = listOf("\"id\" INTEGER PRIMARY KEY AUTOINCREMENT") + t.columns.map { "${quote(it.name)} ${it.type}" }
                    db.execSQL("CREATE TABLE ${quote(t.name)} (${defs.joinToString(", ")})")
                }
                remember(db, "table", t.id, 0, t.name)
                for (c in t.columns) {
                    // Columns are read again on each pass because an earlier pass may have renamed
                    // or added one.
                    val current = columns(db, t.name)
                    val mappedColumn = mapped(db, "column", c.id)?.first
                    // Names are compared lowercased to match the keys from columns(), since SQLite
                    // treats column names case-insensitively.
                    if (mappedColumn != null && mappedColumn != c.name && current.containsKey(mappedColumn.lowercase()) && !current.containsKey(c.name.lowercase())) {
                        db.execSQL("ALTER TABLE ${quote(t.name)} RENAME COLUMN ${quote(mappedColumn)} TO ${quote(c.name)}")
                    }
                    val actual = columns(db, t.name)[c.name.lowercase()]
                    if (actual == null) {
                        db.execSQL("ALTER TABLE ${quote(t.name)} ADD COLUMN ${quote(c.name)} ${c.type}")
                    } else if (actual != c.type) {
                        Log.w("TRAMGEN-Migration", "Type change requires validation: ${t.name}.${c.name} ($actual -> ${c.type})")
                    }
                    // Stores the current name and type so a later rename of this column can be
                    // followed from its id.
                    remember(db, "column", c.id, t.id, c.name, c.type)
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the stored physical name and declared type, or null when the id was never recorded.
     */
    private fun mapped(db: SQLiteDatabase, kind: String, id: Int): Pair<String, String>? =
        db.rawQuery("SELECT physical_name, declared_type FROM \"_tramgen_schema_ids\" WHERE kind=? AND object_id=?", arrayOf(kind, id.toString())).use {
            if (it.moveToFirst()) Pair(it.getString(0), it.getString(1)) else null
        }

    /**
     * INSERT OR REPLACE on the (kind, object_id) key keeps one row per id, overwriting the
     * previous name.
     */
    private fun remember(db: SQLiteDatabase, kind: String, id: Int, parent: Int, name: String, type: String = "") {
        db.execSQL("INSERT OR REPLACE INTO \"_tramgen_schema_ids\" (kind, object_id, parent_id, physical_name, declared_type) VALUES (?, ?, ?, ?, ?)", arrayOf(kind, id, parent, name, type))
    }

    data class AuditEntry(val time: Long, val user: String, val action: String, val table: String, val recordId: Long, val details: String)

    /**
     * At most the 250 newest audit rows, newest first by audit_id.
     */
    fun auditEntries(): List<AuditEntry> {
        val result = mutableListOf<AuditEntry>()
        readableDatabase.rawQuery("SELECT event_time, username, action, table_name, record_id, details FROM _tramgen_audit ORDER BY audit_id DESC LIMIT 250", null).use {
            while (it.moveToNext()) result += AuditEntry(it.getLong(0), it.getString(1), it.getString(2), it.getString(3), it.getLong(4), it.getString(5))
        }
        return result
    }

    /** Every row of a table, oldest first, as column name to value (null where SQL holds NULL). */
    fun rows(table: String): List<Map<String, String?>> =
        readableDatabase.rawQuery("SELECT * FROM ${quote(table)} ORDER BY id", null).use { c ->
            buildList { while (c.moveToNext()) add((0 until c.columnCount).associate { c.getColumnName(it) to if (c.isNull(it)) null else c.getString(it) }) }
        }

    /**
     * Inserts when recordId is null, else updates exactly one row; an update that matches no row
     * throws "Record not found" and the transaction rolls back. Returns the row id.
     */
    fun auditedSave(table: String, recordId: Long?, values: ContentValues, username: String): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val before = recordId?.let { snapshot(db, table, it) }
            // insertOrThrow throws on failure, so no -1 id reaches the audit.
            val id = if (recordId == null) db.insertOrThrow(quote(table), null, values) else {
                check(db.update(quote(table), values, "id=?", arrayOf(recordId.toString())) == 1) { "Record not found" }
                recordId
            }
            val after = snapshot(db, table, id)
            // An insert logs the full row; an update logs only changed fields, e.g. Category going
            // from Sea to Forest gives {"Category":{"old":"Sea","new":"Forest"}}.
            writeAudit(db, username, if (recordId == null) "Insert" else "Update", table, id, before?.let { changedValues(it, after) } ?: after)
            db.setTransactionSuccessful(); return id
        } finally { db.endTransaction() }
    }

    fun auditedDelete(table: String, id: Long, username: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The snapshot is taken before the delete so the audit keeps the removed values; a
            // missing id throws and rolls back.
            val before = snapshot(db, table, id)
            check(db.delete(quote(table), "id=?", arrayOf(id.toString())) == 1) { "Record not found" }
            writeAudit(db, username, "Delete", table, id, before)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Returns "{}" when no row has this id; values are stored as strings and NULL as JSON null.
     */
    private fun snapshot(db: SQLiteDatabase, table: String, id: Long): String = db.rawQuery("SELECT * FROM ${quote(table)} WHERE id=?", arrayOf(id.toString())).use {
        if (!it.moveToFirst()) return "{}"
        JSONObject().apply { for (i in 0 until it.columnCount) put(it.getColumnName(i), if (it.isNull(i)) JSONObject.NULL else it.getString(i)) }.toString()
    }

    private fun changedValues(before: String, after: String): String {
        val old = JSONObject(before); val new = JSONObject(after); val changes = JSONObject(); val keys = new.keys()
        // Only keys of the new snapshot are walked, and values are compared as strings.
        while (keys.hasNext()) { val k = keys.next(); if (old.optString(k) != new.optString(k)) changes.put(k, JSONObject().put("old", old.opt(k)).put("new", new.opt(k))) }
        return changes.toString()
    }

    private fun writeAudit(db: SQLiteDatabase, username: String, action: String, table: String, id: Long, details: String) {
        // event_time is the wall clock in epoch milliseconds.
        db.insertOrThrow("_tramgen_audit", null, ContentValues().apply { put("event_time", System.currentTimeMillis()); put("username", username); put("action", action); put("table_name", table); put("record_id", id); put("details", details) })
    }
}
