package net.talritix.trannature

/** One field definition: its name, type, whether it is required, and its choices. */
data class FieldDef(
    val name: String,
    val type: String,
    val required: Boolean,
    val choices: String,
)
