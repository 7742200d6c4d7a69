/*
 * Checks the document jobs the page starts through evaluateJavascript answers: printing, saving,
 * merging PDFs, HTML reports, and CSV export and sharing. Each test navigates to a route, answers
 * the pending JavaScript call the way the WebView would, then inspects the files under mainPath,
 * the toasts and the print jobs recorded by the PrintSpooler shadow.
 */
package com.lordavik.android2

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.format.DateFormat

import com.itextpdf.text.Document
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfWriter
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import com.lordavik.android2.Host.answer
import com.lordavik.android2.Host.grant
import com.lordavik.android2.Host.navigate

import forceupdate.ForceUpdateServer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Base64

/**
 * The PrintSpooler shadow replaces PrintManager, so print jobs are recorded instead of reaching a
 * print service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintSpooler::class])
class DocumentJobsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // jobs lives in a companion object shared by all tests, so it must be emptied before each
        // one.
        PrintSpooler.jobs.clear()
        activity = Host.start()
    }

    /**
     * Builds a one-page PDF in memory containing just the given text.
     */
    private fun pdf(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        val document = Document()
        PdfWriter.getInstance(document, out)
        document.open()
        document.add(Paragraph(text))
        document.close()
        return out.toByteArray()
    }

    /** windowsfunction12() as evaluateJavascript hands it over */
    private fun documents(vararg docs: Pair<String, ByteArray>) = "\"[" + docs.joinToString(",") {
        "{\\\"name\\\":\\\"${it.first}\\\",\\\"data\\\":\\\"data:application/pdf;base64,${Base64.getEncoder().encodeToString(it.second)}\\\"}"
    } + "]\""

    /**
     * The PDF is written to the file at once, but the print job only appears after the main looper
     * advances two seconds.
     */
    @Test
    fun printsOnePdf() {
        val bytes = pdf("Invoice 1")
        activity.navigate("https://web.billing-app.example/#/Print")
        activity.answer(documents("Invoice 1" to bytes))
        assertArrayEquals(bytes, File(activity.mainPath, "Invoice 1.pdf").readBytes())
        assertTrue(PrintSpooler.jobs.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, PrintSpooler.jobs.size)
        // spool runs the adapter's layout and write, and the printed bytes must equal the page's
        // PDF exactly.
        assertArrayEquals(bytes, PrintSpooler.spool(PrintSpooler.jobs[0].second))
    }

    @Test
    fun savesOnePdfOnceThePageHasIt() {
        val bytes = pdf("Invoice 1")
        activity.navigate("https://web.billing-app.example/#/Download")
        // A "null" answer means the page has nothing yet. The app then requests the permission
        // again, and after the grant it calls the page once more.
        activity.answer("null")
        activity.grant()
        activity.answer(documents("Invoice 1" to bytes))
        val saved = File(activity.mainPath, "Invoice 1.pdf")
        assertArrayEquals(bytes, saved.readBytes())
        // Note the spacing: a single saved file reads "Saved at: " with a space after the colon.
        assertEquals("Pdf Saved at: " + saved.absolutePath, ShadowToast.getTextOfLatestToast())
        // Saving only: even after the print delay passes, no print job is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(PrintSpooler.jobs.isEmpty())
    }

    /**
     * With count=2, both PDFs are merged into one two-page file, and the second page holds the
     * second document.
     */
    @Test
    fun savesTwoPdfsMerged() {
        activity.navigate("https://web.billing-app.example/#/Download?count=2")
        activity.answer(documents("Invoice 1" to pdf("one"), "Invoice 2" to pdf("two")))
        val merged = File(activity.mainPath, "InvoiceMultiple.pdf")
        val reader = PdfReader(merged.path)
        assertEquals(2, reader.numberOfPages)
        assertEquals("two", PdfTextExtractor.getTextFromPage(reader, 2))
        // The merged toast puts the colon after a space ("Saved at :"), unlike the single-file
        // toast.
        assertEquals("Pdf Saved at :" + merged.absolutePath, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mergesOtherKindsWhenCountFollowsAnotherParameter() {
        // count is still found when it is not the first query parameter, and documents named
        // "Quotation" are merged into DocumentMultiple.pdf.
        activity.navigate("https://web.billing-app.example/#/Download?id=7&count=2")
        activity.answer(documents("Quotation 1" to pdf("one"), "Quotation 2" to pdf("two")))
        assertEquals(2, PdfReader(File(activity.mainPath, "DocumentMultiple.pdf").path).numberOfPages)
    }

    @Test
    fun printsAnHtmlReport() {
        activity.navigate("https://web.billing-app.example/#/Html")
        activity.answer(
            "\"\\u003Chtml>\\u003Cbody>\\u003Ch1>Sales\\u003C/h1>January\\u003Cbr>\\u003Ctable border=\\\"1\\\">" +
                "\\u003Ctr>\\u003Ctd>2026-01-01\\u003C/td>\\u003Ctd>10\\u003C/td>\\u003C/tr>\\u003C/table>\\u003C/body>\\u003C/html>\""
        )
        // The PDF is named after today's date as day_month_year, and the print job carries the
        // same name.
        val name = DateFormat.format("dd_MM_yyyy", System.currentTimeMillis()).toString()
        val text = PdfTextExtractor.getTextFromPage(PdfReader(File(activity.mainPath, "$name.pdf").path), 1)
        for (part in listOf("Sales", "January", "2026-01-01", "10")) assertTrue(text, text.contains(part))
        assertEquals(name, PrintSpooler.jobs.single().first)
    }

    @Test
    fun exportsCsvAndSharesIt() {
        // The page has no report yet: nothing is written
        activity.navigate("https://web.billing-app.example/#/download_csv")
        // The first answer gives the column titles, and the second gives the report. Here it is
        // "null", so no file is written.
        activity.answer("[\"Date\",\"Total\"]")
        activity.answer("null")
        assertFalse(File(activity.mainPath, "Report.csv").exists())
        activity.navigate("https://web.billing-app.example/#/download_csv")
        activity.answer("[\"Date\",\"Total\"]")
        activity.answer(
            "\"{\\\"file_name\\\":\\\"Sales\\\",\\\"file_data\\\":[{\\\"Date\\\":\\\"2026-01-01\\\",\\\"Total\\\":\\\"10\\\"}," +
                "{\\\"Date\\\":\\\"2026-01-02\\\"}]}\""
        )
        // A row without a Total value gets an empty last field, and values are written without
        // quote marks.
        val csv = "Date,Total\n2026-01-01,10\n2026-01-02,\n"
        assertEquals(csv, File(activity.mainPath, "Sales.csv").readText())
        // The started activity is a chooser that wraps the share intent. The file is reached
        // through the FileProvider authority and read back via the content resolver.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uri.toString().startsWith("content://com.lordavik.android2.provider/"))
        assertEquals(csv, activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun decryptAndWriteFailures() {
        val answer = ForceUpdateServer.encrypt(ForceUpdateServer.KEY_TEXT, "{\"status\":\"200\"}", ByteArray(16))
        // Decrypting under a different key is expected to throw, usually because the padding check
        // fails.
        assertThrows(Exception::class.java) { EncryptDecrypt.decrypt("another key", answer) }
        assertThrows(IllegalArgumentException::class.java) { EncryptDecrypt.decrypt(ForceUpdateServer.KEY_TEXT, "not Base64!") }
        // Writing to a path that is a directory raises IOException, which writeToFile turns into
        // false.
        assertFalse(CSVWriter.writeToFile("Date\n", File(activity.mainPath).apply { mkdirs() }))
    }
}
