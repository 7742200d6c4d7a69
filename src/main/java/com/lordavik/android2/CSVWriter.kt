package com.lordavik.android2

import java.io.File
import java.io.IOException

/**
 * Builds the CSV text of a report and writes it to a file
 */
object CSVWriter {
    /**
     * The titles line, then one line per row with its values in the order of keys; a key that a
     * row lacks gives an empty value, so all rows line up under one set of columns.
     */
    fun getCSV(
        rows: List<Map<String, String>>,
        separator: String,
        quote: String,
        headers: Collection<String>,
        keys: List<String>
    ): String {
        // Titles go out unquoted; only row values get the quote put around them.
        val csv = StringBuilder(headers.joinToString(separator)).append('\n')
        for (row in rows) {
            csv.append(keys.joinToString(separator) { quote + (row[it] ?: "") + quote }).append('\n')
        }
        return csv.toString()
    }

    /**
     * Gives false on an IOException, for example when file is a folder; the file is overwritten,
     * not appended to.
     */
    fun writeToFile(text: String, file: File): Boolean {
        return try {
            file.writeText(text)
            true
        } catch (e: IOException) {
            false
        }
    }
}
