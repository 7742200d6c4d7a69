// Stand-in for the outside PDF generator library (no registry here serves it): the members that
// MainActivity calls. create() reads the HTML with jsoup, lays it out with iText's XML Worker as a
// PDF at <filePath><pdfName>.pdf and, when asked, hands that file to the system print service.
package com.soltario.pdfgenerator

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager

import com.itextpdf.text.Document
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfWriter
import com.itextpdf.tool.xml.XMLWorkerHelper
import com.lordavik.android2.PDFDocumentAdapter

import org.jsoup.Jsoup
import org.jsoup.nodes.Document.OutputSettings

import java.io.File
import java.io.FileOutputStream
import java.io.StringReader

class CreatePdf(private val context: Context) {
    private var pdfName = "document"
    private var openPrintDialog = false
    private var baseUrl: String? = null
    private var pageSize = PrintAttributes.MediaSize.ISO_A4
    private var filePath = ""
    private var content = ""
    private var listener: PdfCallbackListener? = null

    interface PdfCallbackListener {
        fun onFailure(errorMsg: String)
        fun onSuccess(file: String)
    }

    fun setPdfName(name: String) = apply { pdfName = name }
    fun openPrintDialog(open: Boolean) = apply { openPrintDialog = open }
    fun setContentBaseUrl(url: String?) = apply { baseUrl = url }
    fun setPageSize(size: PrintAttributes.MediaSize) = apply { pageSize = size }
    fun setFilePath(path: String) = apply { filePath = path }
    fun setContent(html: String) = apply { content = html }
    fun setCallbackListener(callback: PdfCallbackListener) = apply { listener = callback }

    fun create() {
        val file = File(filePath, "$pdfName.pdf")
        try {
            file.parentFile?.mkdirs()
            // jsoup reads the HTML as a browser would and writes it back as well-formed XHTML.
            val page = Jsoup.parse(content, baseUrl ?: "")
            page.outputSettings().syntax(OutputSettings.Syntax.xml)
            // MediaSize is in thousandths of an inch, iText in points.
            val document = Document(Rectangle(pageSize.widthMils * 72f / 1000, pageSize.heightMils * 72f / 1000))
            FileOutputStream(file).use { output ->
                val writer = PdfWriter.getInstance(document, output)
                document.open()
                XMLWorkerHelper.getInstance().parseXHtml(writer, document, StringReader(page.html()))
                document.close()
            }
        } catch (e: Exception) {
            listener?.onFailure(e.message ?: e.toString())
            return
        }
        listener?.onSuccess(file.absolutePath)
        if (openPrintDialog) {
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printManager.print(pdfName, PDFDocumentAdapter(file), null)
        }
    }
}
