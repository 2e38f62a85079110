package ir.fennoria.smsledger

// ---------- مدل‌های داده ----------

data class Kind(val name: String, val inc: Boolean)
