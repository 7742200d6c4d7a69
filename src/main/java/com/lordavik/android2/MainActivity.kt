/*
 * Hosts a web page in a WebView and turns intercepted link clicks into native work: printing or
 * saving PDFs the page returns as base64, printing an HTML report, exporting report rows to CSV,
 * and answering the page's file-upload requests. Each link sets mode flags and calls a load
 * method. That method asks for storage permission, and the permission answer runs
 * permissionGranted, which pulls data from page JavaScript and routes it. A connectivity receiver
 * drives checkNetWorkStatus, which shows a retry dialog when offline or runs a version check that
 * ends in an update prompt or in loadSite. All the paths share mProgressDialog.
 */
package com.lordavik.android2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.text.format.DateFormat
import android.util.Base64
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfSmartCopy
import com.soltario.pdfgenerator.CreatePdf

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject

/**
 * The flags below are set before a permission request and read when its answer arrives, so they
 * must not change between the request and onRequestPermissionsResult.
 */
open class MainActivity : AppCompatActivity() {
    /**
     * Upload callback now waiting for a result; uploadImage answers any older one with null before
     * replacing it, and onActivityResult answers and clears it.
     */
    private var mUploadMessage: ValueCallback<Array<Uri?>>? = null
    /**
     * Set only by onShowFileChooser; being lateinit, it must be assigned before uploadImage or a
     * request-code-2 refusal reads it.
     */
    private lateinit var filePath: ValueCallback<Array<Uri?>>
    /**
     * Folder for every saved PDF and CSV; it ends with "/" so names are appended directly, and
     * fileInMainPath checks each result against it.
     */
    var mainPath = Environment.getExternalStorageDirectory().toString() + "/MI/LocalFile/"
    /**
     * True for 2000 ms after a back press that found no page history.
     */
    private var isDoublePressed: Boolean = false
    private var isPDForReport: Boolean = false
    private var isDownload: Boolean = false
    /**
     * "file:" plus the absolute path of the last photo file made by uploadImage; onActivityResult
     * strips the prefix to measure the file.
     */
    private var mCameraPhotoPath: String? = null
    /**
     * lateinit: onPageFinished creates the first instance, and permissionGranted, showDialog and
     * hideDialog all read isShowing, so they need a finished page load first.
     */
    private lateinit var mProgressDialog: ProgressDialog
    /**
     * Number of PDFs expected in one page response, taken from "count=" in the last intercepted
     * URL; permissionGranted uses the multiple-file parser when it is 2 or more.
     */
    private var urlCount = 0
    /**
     * Each of these four suffixes is appended to BuildConfig.CHECK_URL to recognise one link kind
     * in shouldOverrideUrlLoading.
     */
    private var printPdf: String = "Print"
    private var downloadPdf: String = "Download"
    private var printReport: String = "Html"
    private var downloadReport: String = "download_csv"
    private var isReportDownload: Boolean = false
    /**
     * Byte length of the photo file read in onActivityResult; a non-zero value makes the photo the
     * upload result.
     */
    private var size: Long = 0
    /**
     * Set by previewPDF; the next permissionGranted call only clears it and does no work.
     */
    private var isNewReponse: Boolean = false
    private lateinit var preferences: SharedPreferences
    /**
     * Set by loadSite; the next online check clears it instead of sending another version request.
     */
    private var isUrlLoad: Boolean = false
    /**
     * Set to true and back to false within each online pass of checkNetWorkStatus.
     */
    private var isConnected: Boolean = false
    private var networkDialog: AlertDialog? = null
    private var receiver: NetworkChangeReceiver? = null
    /**
     * True while the no-internet dialog is meant to be up, so that repeated offline broadcasts do
     * not stack dialogs.
     */
    private var isShowed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //Shared preferences data...
        preferences = getSharedPreferences("MOON_BOOK", Context.MODE_PRIVATE)
        // Crash reporting is switched on at every launch, before the page is set up.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        //WebView Setting...
        val webSettings: WebSettings = webView.getSettings()
        webSettings.setAppCacheEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale and uses the
        // network only for entries that are not cached.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowFileAccess = true
        // With android.webkit.WebViewClient not imported, this name resolves to the inner class
        // below, so link interception is installed here.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = ChromeClient()

        // Check Internet connection
        checkInternet()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Undoes the registration made in checkInternet.
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun checkInternet() {
        // The receiver registered here is the only caller of checkNetWorkStatus besides the retry
        // button, so the first page load waits for its first onReceive.
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        receiver = NetworkChangeReceiver()
        registerReceiver(receiver, filter)
    }

    /**
     * Back Pressed and Double Exit...
     */
    override fun onBackPressed() {
        // Page history is used up first; the double-press rule applies only when the WebView
        // cannot go back.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // A second press inside the 2000 ms window lets the activity finish through super; the
            // lines after it still run.
            if (isDoublePressed == true) {
                super.onBackPressed()
            }
            isDoublePressed = true
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_LONG).show()
            // Handler() binds to the calling thread's looper, here the main thread, and clears the
            // flag after 2000 ms, so a later press counts as a first press again.
            Handler().postDelayed({
                isDoublePressed = false
            }, 2000)
        }
    }


    /**
     * Handling the Permission's...
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Code 1 comes from verifyStoragePermissions and code 2 from checkAndRequestPermissions;
        // only the first grant result decides, which is READ_EXTERNAL_STORAGE for code 1 and
        // CAMERA for code 2.
        if (requestCode == 1) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted()
            } else {
                Toast.makeText(this, "Permission required!!!", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == 2) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadImage()
            } else {
                Toast.makeText(this, "Permission required!!!", Toast.LENGTH_LONG).show()
                // Answers the stored upload callback with null so the page's pending file request
                // ends.
                filePath.onReceiveValue(null)
            }
        }
    }

    /**
     * Runs the pending action once the storage permission is granted
     */
    open fun permissionGranted() {
        // previewPDF sets this flag, so a permission answer that follows it clears the flag and
        // fetches nothing.
        if (isNewReponse == true) {
            isNewReponse = false
        } else {
            // True for the PDF print and download links, false for the two report links.
            if (isPDForReport == true) {
                // When no dialog is on screen, a fresh one replaces it and is shown at once;
                // showDialog after that finds it showing and does nothing.
                if (mProgressDialog.isShowing == false) {
                    mProgressDialog = ProgressDialog(this)
                    mProgressDialog.setMessage("Please wait...")
                    mProgressDialog.setCancelable(true)
                    mProgressDialog.show()
                    // The spinner view exists only after show() has inflated the dialog layout, so
                    // the tint is applied after that call.
                    mProgressDialog.findViewById<ProgressBar>(
                        android.R.id.progress
                    )
                        .indeterminateTintList = ColorStateList.valueOf(
                        Color.parseColor(
                            "#005bbe"
                        )
                    )
                    showDialog()
                }

                // evaluateJavascript hands back the function's result JSON-encoded: a JavaScript
                // null or undefined arrives as "null", and a string arrives wrapped in quotes,
                // which is why quotes are stripped before the emptiness test.
                webView.evaluateJavascript("javascript:windowsfunction12()") { value ->
                    if (value != "null" && value.replace("\"", "") != "") {
                        // A count of 2 or more is parsed as an array of file objects; 0 or 1 is
                        // parsed as a single file.
                        if (urlCount >= 2) {
                            getMultiplePdfData(value, urlCount)
                        } else {
                            getSinglePdfData(value)
                        }
                    } else {
                        // With no data yet, this requests permission again and re-enters here with
                        // the same print or download choice, so it repeats until the page returns data.
                        verifyStoragePermissions()
                    }
                }
            } else {
                // isReportDownload false prints the report as HTML turned into a PDF; true exports
                // it as CSV.
                if (isReportDownload == false) {
                    if (mProgressDialog.isShowing == false) {
                        mProgressDialog = ProgressDialog(this)
                        mProgressDialog.setMessage("Please wait...")
                        mProgressDialog.setCancelable(true)
                        mProgressDialog.show()
                        mProgressDialog.findViewById<ProgressBar>(
                            android.R.id.progress
                        )
                            .indeterminateTintList = ColorStateList.valueOf(
                            Color.parseColor(
                                "#005bbe"
                            )
                        )
                        showDialog()
                    }
                    webView.evaluateJavascript("javascript:reportprintforwin()") { value ->
                        if (value != "null") {
                            if (value.replace("\"", "") != "") {
                                val invoice = value.replace("\\u003C", "<")
                                htmlToPdf(invoice)
                            }
                        }
                    }
                } else {
                    // Header titles come first, then csvExportDownload fetches the rows, so the
                    // two page calls run one after the other.
                    webView
                        .evaluateJavascript(
                            "javascript:windowsfunctionforReports_title()"
                        ) { value ->
                            var headerList = setOf<String>()
                            // With no usable title value, headerList stays empty and the export
                            // still runs.
                            if (value != "null" && value.isNotBlank() && value.isNotEmpty()) {
                                val filterHeader = value.trim().replace("\"", "")
                                    .replace("[", "")
                                    .replace("]", "")
                                    .replace("\\", "")
                                // For a result ["Name","Amount"], stripping quotes, brackets and
                                // backslashes leaves Name,Amount, which gives {Name, Amount};
                                // toSet drops repeats and keeps first-seen order, and a title that
                                // contains a comma is split in two.
                                headerList = filterHeader.splitToSequence(",").toSet()
                            }
                            csvExportDownload(headerList)
                        }
                }
            }
        }
    }

    /**
     * Export CSV Data
     */
    private fun csvExportDownload(headerList: Set<String>) {
        // The page result is read as a JSON object with an optional "file_name" (default "Report")
        // and a "file_data" array of row objects; nothing is written when "file_data" is absent or
        // the value is null or blank.
        var csvFileName = ""
        val data = arrayListOf<Map<String, String>>()
        webView
            .evaluateJavascript("javascript:windowsfunctionforReports()") { value ->
                if (value != "null" && value.isNotBlank() && value.isNotEmpty()) {
                    // Removes the opening quote of the encoded string and every backslash, turning
                    // escaped quotes back into plain JSON quotes before parsing.
                    val csvData = JSONObject(value.replaceFirst("\"", "").replace("\\", ""))
                    csvFileName = if (csvData.has("file_name")) {
                        csvData.getString("file_name")
                    } else {
                        "Report"
                    }
                    if (csvData.has("file_data")) {
                        val jsonArrKeys = ArrayList<String>()
                        val jsonArray = csvData.getJSONArray("file_data")
                        for (j in 0 until jsonArray.length()) {
                            val objMap = mutableMapOf<String, String>()
                            val objData = jsonArray.getJSONObject(j)
                            val iter = objData.keys()
                            while (iter.hasNext()) {
                                val key = iter.next()
                                // Collects every key from every row in order of first appearance,
                                // so a key that appears only in a later row still gets a column in
                                // the list handed to getCSV.
                                if (!jsonArrKeys.contains(key)) {
                                    jsonArrKeys.add(key)
                                }
                                objMap[key] = objData.getString(key)
                            }
                            data.add(objMap)
                        }
                        val directory = File(mainPath)
                        if (!directory.exists()) {
                            directory.mkdirs()
                        }
                        // fileInMainPath throws IOException for a file_name that resolves outside
                        // mainPath; "Sales" becomes mainPath + "Sales.csv".
                        val csvFile = fileInMainPath(csvFileName.plus(".csv"))
                        csvFile.mkdirs()
                        // An existing file of the same name is deleted and recreated empty, so
                        // older contents never mix with the new export.
                        if (csvFile.exists()) {
                            csvFile.delete()
                        }
                        csvFile.createNewFile()
                        if (CSVWriter.writeToFile(
                                CSVWriter.getCSV(data, ",", "", headerList, jsonArrKeys),
                                csvFile
                            )
                        ) {
                            // The file is shared as a content URI from the FileProvider authority,
                            // not as a raw path; writeToFile returning false shows the alert below
                            // instead.
                            val share = Intent(Intent.ACTION_SEND)
                            share.setType("text/*")
                            share.putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(
                                    this,
                                    "com.lordavik.android2.provider",
                                    csvFile
                                )
                            )
                            startActivity(Intent.createChooser(share, "share CSV Report With"))
                        } else {
                            val builder =
                                AlertDialog.Builder(
                                    this,
                                    R.style.AlertDialogTheme
                                )
                            builder.setCancelable(false)
                            builder.setTitle(R.string.alert)
                            builder.setMessage(R.string.something_went_wrong)
                                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                            builder.show()
                        }
                    }
                }
            }
    }

    /**
     * Function Call's
     */
    open fun loadPrintUrl() {
        // Print: isDownload false makes both PDF paths end in printPdf.
        this.isPDForReport = true
        this.isDownload = false
        verifyStoragePermissions()
    }

    open fun loadDownloadUrl() {
        // Download: isDownload true makes both PDF paths end in a toast that shows the saved path.
        this.isPDForReport = true
        this.isDownload = true
        verifyStoragePermissions()
    }

    open fun loadReportPrint() {
        // Report print: permissionGranted takes the reportprintforwin branch and renders HTML
        // through htmlToPdf.
        this.isPDForReport = false
        this.isReportDownload = false
        verifyStoragePermissions()
    }

    open fun loadReportDownload() {
        this.isPDForReport = false
        this.isReportDownload = true
        verifyStoragePermissions()
    }

    /**
     * Only isNewReponse is set, so the permission answer that follows is used up without fetching
     * anything.
     */
    open fun previewPDF() {
        this.isNewReponse = true
        verifyStoragePermissions()
    }

    private fun getMultiplePdfData(value: String, count: Int) {
        var res = value
        var base64 = ArrayList<String>()
        var pdfName = ArrayList<String>()
        if (res != "null") {
            // Strips the encoded array's outer "[ and ]" and splits the items on ",{", so each
            // piece is one file object.
            res = res.replace("\"[", "")
            res = res.replace("]\"", "")
            val arrayData = res.split(",{")
            for (i in arrayData.indices) {
                res = arrayData[i]
                val str = res.split(";base64,")
                if (str[0] != "" && str[1] != "") {
                    // For an item like {\"name\":\"Invoice
                    // 7\",\"file\":\"data:application/pdf;base64,AAAA\"}, the text before
                    // ";base64," is cut at the first comma and then at ':', giving \"Invoice 7\",
                    // and removing \" leaves Invoice 7; a name that contains ':' or ',' is cut
                    // short.
                    val fNameArr = str[0].split(",")[0].split(":")
                    if (fNameArr.isNotEmpty()) {
                        pdfName.add(fNameArr[1].replace("\\\"", "").replace("\\\"", ""))
                    }
                    // The text after ";base64," is AAAA\"} here; removing "} and then the
                    // backslash leaves AAAA.
                    res = str[1]
                    res = res.replace("\"}", "")
                    res = res.replace("\\", "")
                    base64.add(res)
                }
                // Tested after each item, so with count 3 the files are written once, right after
                // the third item has been collected.
                if (count == base64.size) {
                    base64toPdfMultiple(base64, pdfName)
                }
            }
        } else {
            Handler().postDelayed({
                hideDialog()
                Toast.makeText(this, "Please try again.", Toast.LENGTH_SHORT).show()
            }, 2000)
        }
    }

    private fun base64toPdfMultiple(base64: ArrayList<String>, pdfName: ArrayList<String>) {
        // Loop through individual file's
        val files = ArrayList<String>()
        var pdfsFile: File? = null
        var path = mainPath
        var value = ""
        // Names and base64 payloads are paired by index; each item goes to mainPath/<name>.pdf,
        // replacing any file of that name, and its path is recorded for combinePDF.
        for (i in 0 until base64.size) {
            value = pdfName[i]

            val mainDir = File(path)
            if (!mainDir.exists()) {
                mainDir.mkdirs()
            }

            val pdfFile = fileInMainPath(value.plus(".pdf"))
            if (pdfFile.exists()) {
                pdfFile.delete()
            }
            pdfFile.createNewFile()
            files.add(pdfFile.toString())
            val fos = FileOutputStream(pdfFile)
            val pdfAsBytes = Base64.decode(base64[i], Base64.DEFAULT)
            fos.write(pdfAsBytes)
            fos.close()
            fos.flush()
        }

        // The combined file is named after the document type of the last file, or
        // DocumentMultiple.pdf if the last name matches none of these kinds
        val pdfsVal = value.lowercase(Locale.getDefault())
        // The checks run in this order, so a last name of "Invoice 12" gives InvoiceMultiple.pdf,
        // while a name holding both "payment receipt" and "invoice" gives PaymentMultiple.pdf.
        if (pdfsVal.contains("payment receipt")) {
            pdfsFile = File(path.plus("/PaymentMultiple.pdf"))
        } else if (pdfsVal.contains("invoice")) {
            pdfsFile = File(path.plus("/InvoiceMultiple.pdf"))
        } else if (pdfsVal.contains("estimate")) {
            pdfsFile = File(path.plus("/EstimateMultiple.pdf"))
        } else if (pdfsVal.contains("purchase order")) {
            pdfsFile = File(path.plus("/PurchaseOrderMultiple.pdf"))
        } else if (pdfsVal.contains("credit note")) {
            pdfsFile = File(path.plus("/CreditNoteMultiple.pdf"))
        } else {
            pdfsFile = File(path.plus("/DocumentMultiple.pdf"))
        }

        if (pdfsFile!!.exists() == false) {
            pdfsFile.mkdir()
        }
        // Any earlier combined file is deleted and an empty one created, so combinePDF always
        // writes into a new file.
        if (pdfsFile.exists()) {
            pdfsFile.delete()
        }
        try {
            pdfsFile.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        combinePDF(pdfsFile, files)
    }

    /**
     * PdfSmartCopy appends every page of each input, in list order, into outputFile; open() must
     * come before the first addDocument.
     */
    open fun combinePDF(outputFile: File, filePathArray: ArrayList<String>) {
        val document = Document()
        try {
            // A failure while copying is only printed; the method still closes the document and
            // goes on to print or toast.
            val copy = PdfSmartCopy(document, FileOutputStream(outputFile))
            document.open()
            for (filePath in filePathArray) {
                val reader = PdfReader(filePath)
                copy.addDocument(reader)
                reader.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: DocumentException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // close() finishes writing the combined file, and only after it is the file handed on.
        document.close()

        // Same ending as base64toPdfSingle: print when not downloading, otherwise hide the dialog
        // and show where the file was saved.
        if (isDownload == false) {
            printPdf(outputFile)
        } else {
            hideDialog()
            Toast.makeText(this, "Pdf Saved at :" + outputFile.absolutePath, Toast.LENGTH_LONG)
                .show()
        }
    }


    fun getSinglePdfData(value: String) {
        var res = value
        var base64 = ""
        var pdfName = ""
        if (res != "null") {
            // The value holds the file name part and the base64 data separated by ";base64,"
            val arrayData = res.split(";base64,")
            if (arrayData.size > 1 && arrayData[0] != "" && arrayData[1] != "") {
                val fNameArr = arrayData[0].split(",")[0].split(":")
                if (fNameArr.isNotEmpty()) {
                    pdfName = fNameArr[1].replace("\\\"", "").replace("\\\"", "")
                }
                res = arrayData[1]
                // Removes the tail \"}]" left by the array wrapping; "AAAA\"}]\"" becomes AAAA.
                res = res.replace("\\\"}]\"", "")
                base64 = res
            }
            base64toPdfSingle(base64, pdfName)
        } else {
            Handler().postDelayed({
                hideDialog()
                Toast.makeText(this, "Please try again.", Toast.LENGTH_LONG).show()
            }, 2000)
        }
    }


    private fun base64toPdfSingle(base64: String, pdfName: String) {
        // Every exception here, including fileInMainPath rejecting a name, ends in a hidden dialog
        // and a retry toast.
        try {
            val directory = File(mainPath)
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // "Invoice 7" becomes mainPath + "Invoice 7.pdf".
            val pdfFile = fileInMainPath(pdfName.plus(".pdf"))
            pdfFile.mkdirs()
            if (pdfFile.exists()) {
                pdfFile.delete()
            }
            pdfFile.createNewFile()
            val pdfAsBytes = Base64.decode(base64, Base64.DEFAULT)
            val os = FileOutputStream(pdfFile)
            os.write(pdfAsBytes)
            os.close()
            os.flush()
            if (isDownload == false) {
                printPdf(pdfFile)
            } else {
                hideDialog()
                Toast.makeText(this, "Pdf Saved at: " + pdfFile.absolutePath, Toast.LENGTH_LONG)
                    .show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideDialog()
            Toast.makeText(this, "Please try again.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Resolves a file name below mainPath and rejects names that lead outside of it
     */
    @Throws(IOException::class)
    private fun fileInMainPath(name: String): File {
        // Both sides are canonical, so "..", "." and symbolic links are resolved before the
        // comparison.
        val base = File(mainPath).canonicalFile
        val file = File(mainPath.plus(name))
        // The trailing separator keeps a sibling such as LocalFile2 from passing; with name
        // "../x.pdf" the canonical path ends in /MI/x.pdf, which is outside LocalFile, so it
        // throws.
        if (!file.canonicalPath.startsWith(base.path + File.separator)) {
            throw IOException("Invalid file name: $name")
        }
        return file
    }

    private fun htmlToPdf(html: String) {
        // The file is named after the current day in dd_MM_yyyy form, so a second report on the
        // same day reuses that name.
        val date = DateFormat.format("dd_MM_yyyy", System.currentTimeMillis()).toString()
        // Reached only from the report-print branch, where isReportDownload is false, so
        // openPrintDialog receives true; onSuccess does nothing, and onFailure shows the library's
        // message.
        CreatePdf(this)
            .setPdfName(date)
            .openPrintDialog(!isReportDownload)
            .setContentBaseUrl(null)
            .setPageSize(PrintAttributes.MediaSize.ISO_A4)
            .setFilePath(mainPath)
            .setContent(html)
            .setCallbackListener(object : CreatePdf.PdfCallbackListener {
                override fun onFailure(errorMsg: String) {
                    Toast.makeText(this@MainActivity, errorMsg, Toast.LENGTH_SHORT).show()
                }

                override fun onSuccess(file: String) {
                }
            })
            .create()

        // The dialog is hidden after a fixed 2000 ms whether or not create() has finished.
        Handler().postDelayed({
            hideDialog()
        }, 2000)
    }

    /**
     * Print's the selected pdf file
     */
    private fun printPdf(pdfValue: File) {
        // After 2000 ms the dialog is hidden and the file is handed to the system print service
        // through PDFDocumentAdapter, as a job named "Document" with default attributes.
        Handler().postDelayed({
            hideDialog()
            val printManager =
                getSystemService(Context.PRINT_SERVICE) as PrintManager
            val printAdapter = PDFDocumentAdapter(pdfValue)
            printManager.print(
                "Document",
                printAdapter,
                PrintAttributes.Builder().build()
            )
        }, 2000)
    }

    /**
     * Camera and Storage Access to Upload Files...
     */
    private inner class ChromeClient : WebChromeClient() {

        override fun onShowFileChooser(
            view: WebView,
            filePathCallback: ValueCallback<Array<Uri?>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // The callback is stored until permission is granted; uploadImage hands it the chosen
            // files, and a refusal answers it with null.
            filePath = filePathCallback
            // From API 23 this waits for the runtime answer, which reaches uploadImage through
            // onRequestPermissionsResult; returning true tells the WebView the callback will be
            // answered.
            checkAndRequestPermissions()
            return true
        }
    }

    // Create an image file
    @Throws(IOException::class)
    fun createImageFile(): File? {
        // The timestamp is to the second; createTempFile adds random digits, so two photos in the
        // same second still get separate files.
        @SuppressLint("SimpleDateFormat") val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss")
            .format(Date())
        val imageName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        // Throws IOException when the public Pictures folder cannot take the file; uploadImage
        // then drops the camera option.
        return File.createTempFile(imageName, ".jpg", storageDir)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    open fun uploadImage() {
        // Only one callback can be pending, so an older one is answered with null first.
        if (mUploadMessage != null) {
            mUploadMessage!!.onReceiveValue(null)
        }
        mUploadMessage = filePath
        Log.e("FileCooserParams => ", filePath.toString())

        // Create camera captured image file path and name
        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera option is offered only when some app can handle image capture.
        if (takePictureIntent?.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
            } catch (ex: IOException) {
            }
            // Without a photo file the camera intent is dropped and the chooser offers file
            // picking alone.
            if (photoFile != null) {
                mCameraPhotoPath = "file:" + photoFile.absolutePath
                // The camera app writes the full image to this content URI, which points at
                // photoFile.
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, "com.lordavik.android2.provider", photoFile)
                )
            } else {
                takePictureIntent = null
            }
        }

        // Create file chooser intent
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        // Single selection only, so onActivityResult normally gets one URI in dataString.
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        contentSelectionIntent.type = "*/*" // Set the type to all files
        var intentArray: Array<Intent?>
        if (takePictureIntent != null) {
            intentArray = arrayOf(takePictureIntent)
        } else {
            // Without a camera intent the chooser gets no extra initial intents.
            intentArray = arrayOfNulls(0)
        }

        // Combine them into the chooser intent
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        // Request code 1 is the value onActivityResult checks for.
        startActivityForResult(Intent.createChooser(chooserIntent, "Select images"), 1)
    }

    /**
     * View class WebViewClient
     */
    private inner class WebViewClient : android.webkit.WebViewClient() {
        /**
         * Returning true for every URL stops the WebView from following any link itself; only the
         * explicit loadUrl calls below and loadSite change the page.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            urlCount = 0
            if (url.contains("count")) {
                // Takes the number after "count=", e.g. "...?id=5&count=3" gives 3; a URL with
                // "count" but no number there, such as "#/account", counts as 0.
                val countArr = url.split("count=")
                urlCount = countArr.getOrNull(1)?.substringBefore("&")?.toIntOrNull() ?: 0
                // Any URL containing "count" ends with at least 1, so urlCount is 0 only when
                // "count" is absent.
                if (urlCount == 0) {
                    urlCount = 1
                }
            }
            // These tests are independent, so a URL that matches several calls each in turn and
            // the last one's flags win.
            if (url.contains("${BuildConfig.CHECK_URL}$printPdf")) {
                loadPrintUrl()
            }
            if (url.contains("${BuildConfig.CHECK_URL}$downloadPdf")) {
                loadDownloadUrl()
            }
            if (url.contains("${BuildConfig.CHECK_URL}$printReport")) {
                loadReportPrint()
            }
            if (url.contains("${BuildConfig.CHECK_URL}$downloadReport")) {
                loadReportDownload()
            }
            // The help and privacy links are reloaded explicitly, because the true returned below
            // cancels the click's own navigation.
            if (url.contains("https://support.billing-app.example/hc/en-us")) {
                view.loadUrl("https://support.billing-app.example/hc/en-us")
            }
            if (url.contains("privacypolicy")) {
                view.loadUrl("https://www.billing-app.example/privacypolicy")
            }

            // Any URL containing "action" anywhere also triggers previewPDF, after any of the
            // calls above.
            if (url.contains("action")) {
                previewPDF()
            }
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // A new, never-shown dialog replaces the old one, so isShowing checks later see false;
            // one already on screen is dismissed first so that it does not stay up.
            if (::mProgressDialog.isInitialized) hideDialog()
            mProgressDialog = ProgressDialog(this@MainActivity)
            mProgressDialog.dismiss()
        }
    }

    /**
     * From API 23 permission is requested every time; when it is already granted the answer comes
     * back without a prompt and still goes through onRequestPermissionsResult with code 1.
     */
    open fun verifyStoragePermissions() {
        val permissionsNeeded = arrayListOf<String>()
        permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The list always holds two entries, so this test always passes.
        if (permissionsNeeded.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Below API 23 the permissions come from install time and permissionGranted runs
                // directly.
                requestPermissions(permissionsNeeded.toTypedArray(), 1)
            } else {
                permissionGranted()
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun checkAndRequestPermissions() {
        val permissionsNeeded = arrayListOf<String>()
        permissionsNeeded.add(Manifest.permission.CAMERA)
        permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissionsNeeded.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsNeeded.toTypedArray(), 2)
            } else {
                uploadImage()
            }
        }
    }

    /**
     * ActivityForResult for Get Path's
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the chooser result with a pending callback is handled here; everything else goes to
        // super.
        if (requestCode == 1 && mUploadMessage != null) {
            try {
                // With no photo path yet, the !! throws inside this try and only a log line
                // results.
                val file = File(mCameraPhotoPath!!.replace("file:", ""))
                size = file.length()
            } catch (e: Exception) {
                Log.e("Error!", "Error while opening image file" + e.localizedMessage)
            }
            // Neither a returned intent nor a photo path means the chooser was cancelled.
            if (data != null || mCameraPhotoPath != null) {
                var images: ClipData? = null
                try {
                    images = data!!.clipData
                } catch (e: Exception) {
                    Log.e("Error!", e.toString())
                }
                val count = if (images == null && data != null && data.dataString != null) {
                    data.dataString!!.length
                } else {
                    images?.itemCount ?: 0
                }
                var results = arrayOfNulls<Uri>(count)
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    // A non-empty photo file wins over a picked file: with size 204800 the result
                    // is the single file: URI of the photo.
                    if (size != 0L) {
                        // A non-empty photo file means a photo was taken
                        if (mCameraPhotoPath != null) {
                            results = arrayOf(Uri.parse(mCameraPhotoPath))
                        }
                    } else {
                        // Without clipData the single picked URI from dataString is used;
                        // otherwise every clip item's URI is copied in order.
                        if (data!!.clipData == null) {
                            results = arrayOf(Uri.parse(data.dataString))
                        } else {
                            var i = 0
                            while (i < images!!.itemCount) {
                                val path = images.getItemAt(i).uri
                                results[i] = path
                                i++
                            }
                        }
                    }
                }
                // The callback is answered once and then cleared, so the next onShowFileChooser
                // starts clean.
                mUploadMessage!!.onReceiveValue(results)
                mUploadMessage = null
            } else {
                // No picked file and no photo file: the chooser was cancelled
                mUploadMessage!!.onReceiveValue(null)
                mUploadMessage = null
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    open fun buildDialog() {
        // The dialog cannot be cancelled; Try closes it, flips isShowed back to false and checks
        // again, which reopens it when still offline.
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setCancelable(false)
        builder.setTitle(R.string.title_internet)
        builder.setMessage(R.string.desc_internet)
            .setPositiveButton(R.string.btnTry) { dialog, p1 ->
                isShowed = !isShowed
                checkNetWorkStatus()
            }
        networkDialog = builder.create()
        networkDialog?.show()
    }

    /**
     * Network Information
     */
    fun checkNetWorkStatus() {
        // True when any network reports CONNECTED.
        if (isConnectingToInternet(this)) {
            isShowed = false
            if (networkDialog?.isShowing == true) {
                networkDialog?.dismiss()
            }
            // isConnected is reset to false at the end of every online pass, so this test passes
            // on each call and isUrlLoad alone decides whether a request goes out.
            if (isConnected == false) {
                isConnected = true
                if (isUrlLoad == false) {
                    val params = HashMap<String, String>()
                    // The version request carries only the platform field.
                    params["platform"] = "android_clone"
                    APIRequest(this, object : ResponseHandler {
                        override fun onResponseComplete(response: String?, requestCode: Int) {
                            // The literal "error" marks a failed request; like any other failure
                            // it falls back to loadSite.
                            if (response != "error") {
                                try {
                                    val res = JSONObject(response)
                                    if (res.has("status") && res.getString("status") == "200") {
                                        val dataObj = res.getJSONObject("data")
                                        val verValue = dataObj.getString("version")
                                        // A non-numeric version throws here, and the catch below
                                        // loads the site.
                                        val code = verValue.toInt()
                                        val isForceUpdate = dataObj.getString("is_forceupdate")
                                        // The prompt shows only when the server version is above
                                        // the app's: type "1" until "Later" is tapped, type "2"
                                        // every time.
                                        if (((isForceUpdate == "1" && preferences.getBoolean(
                                                "LATER_CLICKED",
                                                false
                                            ) == false) ||
                                                    (isForceUpdate == "2")) && code > BuildConfig.VERSION_CODE
                                        ) {
                                            // With server version 42, app version 40,
                                            // is_forceupdate "1" and LATER_CLICKED unset, the
                                            // prompt shows; after Later, the same reply loads the
                                            // site directly.
                                            alertCheckVersion(
                                                dataObj.getString("message"),
                                                isForceUpdate
                                            )
                                        } else {
                                            loadSite()
                                        }
                                    } else {
                                        // Any other answer, or a parse error below, loads the site as
                                        // an error does.
                                        loadSite()
                                    }
                                } catch (ext: Exception) {
                                    loadSite()
                                }
                            } else {
                                loadSite()
                            }
                        }
                    }).doRequest(params, 1234, BuildConfig.FORCE_UPDATE, false, "POST");
                } else {
                    // Right after loadSite, one online broadcast is used up here; the next one
                    // sends the version request again.
                    isUrlLoad = false
                }

            }

            isConnected = false
        } else {
            // Offline: only one no-internet dialog is opened until Try resets isShowed.
            if (isShowed == false) {
                isShowed = true
                buildDialog()
            }
        }
    }

    /**
     * Loads the site; isUrlLoad keeps the next connectivity broadcast from checking again
     */
    private fun loadSite() {
        webView.loadUrl(BuildConfig.BASE_URL)
        isUrlLoad = true
    }

    open fun alertCheckVersion(body: String?, isForceUpdate: String) {
        // Type "1" offers Update and Later; type "2" offers Update alone and cannot be cancelled,
        // so the page is not loaded from that dialog.
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Alert")
        builder.setMessage(body)
        builder.setCancelable(false)

        // Update opens the store app through the market scheme and falls back to the store web
        // page when no app handles that scheme.
        if (isForceUpdate.equals("1", ignoreCase = true)) {
            builder.setPositiveButton("Update") { dialog, which ->
                val appPackageName: String = packageName
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }

            // Later stores LATER_CLICKED, so later type "1" replies skip the prompt, and then
            // loads the site.
            builder.setNegativeButton("Later") { dialog, which ->
                dialog.dismiss()
                preferences.edit().putBoolean("LATER_CLICKED", true).apply()
                loadSite()
            }
            val dialog = builder.create()
            dialog.show()

            // Dialog buttons exist only after show(), so their labels are changed after it;
            // setAllCaps(false) keeps the text as written.
            val posButton: Button = dialog.getButton(
                android.app.AlertDialog.BUTTON_POSITIVE
            )
            posButton.setAllCaps(false)

            val negButton: Button = dialog.getButton(
                android.app.AlertDialog.BUTTON_NEGATIVE
            )
            negButton.setAllCaps(false)
        } else if (isForceUpdate.equals("2", ignoreCase = true)) {
            // Type "2" has no Later path and does not store a preference, so the prompt returns on
            // every check while the server version is higher.
            builder.setPositiveButton("Update") { dialog, which ->
                dialog.dismiss()
                val appPackageName: String = packageName
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            }
            val dialog = builder.create()
            dialog.show()

            val posButton: Button = dialog.getButton(
                android.app.AlertDialog.BUTTON_POSITIVE
            )
            posButton.setAllCaps(false)
        }
    }

    /**
     * Needs mProgressDialog to have been created by onPageFinished.
     */
    private fun showDialog() {
        if (!mProgressDialog.isShowing) mProgressDialog.show()
    }

    /**
     * Safe to call repeatedly; it dismisses only a dialog that is showing.
     */
    private fun hideDialog() {
        if (mProgressDialog.isShowing) mProgressDialog.dismiss()
    }

    /**
     * IS Internet Connected or not
     */
    open fun isConnectingToInternet(_context: Context): Boolean {
        // Every network the manager lists is checked, not only the active one.
        val connectivity =
            _context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity != null) {
            val info = connectivity.allNetworkInfo
            if (info != null) for (i in info.indices) if (info[i].state == NetworkInfo.State.CONNECTED) {
                return true
            }
        }
        return false
    }

    /**
     * BroadCast Receiver
     */
    inner class NetworkChangeReceiver : BroadcastReceiver() {
        /**
         * Every connectivity change re-runs the online or offline handling.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            checkNetWorkStatus()
        }
    }
}
