/*
 * Hands an already finished PDF file to the Android print framework without changing it. onLayout
 * describes the file as a single document named after it, and onWrite copies the file's bytes into
 * the descriptor that the print service supplies.
 */
package com.lordavik.android2

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Hands a finished PDF file to the print service as it is
 */
class PDFDocumentAdapter(private val file: File) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // A null signal counts as not cancelled, so layout still finishes.
        if (cancellationSignal?.isCanceled == true) {
            callback.onLayoutCancelled()
            return
        }
        val info = PrintDocumentInfo.Builder(file.name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .build()
        // The layout is always reported as changed and no page count is set.
        callback.onLayoutFinished(info, true)
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        try {
            // The print service owns the destination and closes it.
            val output = FileOutputStream(destination.fileDescriptor)
            // Only the file's stream is closed here. The output stays open because the destination
            // belongs to the print service.
            file.inputStream().use { it.copyTo(output) }
            output.flush()
            // The whole file is copied whatever ranges were asked for, so every page is reported
            // as written.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: IOException) {
            // Only IOException becomes a failed write; any other exception propagates to the
            // caller.
            callback.onWriteFailed(e.message)
        }
    }
}
