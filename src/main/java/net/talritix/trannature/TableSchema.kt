package net.talritix.trannature

/** One declared table: its stable id, its current name and its columns, as AppDb reconciles them. */
data class TableSchema(val id: Int, val name: String, val columns: List<ColumnSchema>)

/** One declared column: its stable id, its current name and its SQLite type. */
data class ColumnSchema(val id: Int, val name: String, val type: String)
