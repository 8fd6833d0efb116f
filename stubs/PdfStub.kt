/*
 * Stands in for the native side of android.graphics.pdf.PdfDocument (the platform's PDF writer),
 * which Robolectric does not have; src/test/resources/robolectric.properties applies it to every run.
 * Each page the app starts is a raster canvas on a Bitmap of the page's size: the page's canvas takes
 * over that canvas's native handle and frees it when the app finishes the page. writeTo writes, with
 * PDFBox, a PDF of one page per finished page, of its size, that shows the page's bitmap as its image.
 * Under Robolectric's legacy graphics the canvas is a shadow and the pages stay blank.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class PdfStub {
    @Implementation fun nativeCreateDocument() = next.incrementAndGet().also { pages[it] = mutableListOf() }
    @Implementation fun nativeFinishPage(doc: Long) {}
    @Implementation fun nativeClose(doc: Long) { pages.remove(doc)?.forEach(Bitmap::recycle) }
    @Implementation fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = PDDocument().use { pdf ->
        for (bm in pages.getValue(doc)) {
            val w = bm.width
            val h = bm.height
            val argb = IntArray(w * h).also { bm.getPixels(it, 0, w, 0, 0, w, h) }
            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, argb, 0, w) }
            val page = PDPage(PDRectangle(w.toFloat(), h.toFloat())).also(pdf::addPage)
            PDPageContentStream(pdf, page).use { it.drawImage(LosslessFactory.createFromImage(pdf, img), 0f, 0f, w.toFloat(), h.toFloat()) }
        }
        pdf.save(out)
    }

    companion object {
        private val next = AtomicLong()
        private val pages = ConcurrentHashMap<Long, MutableList<Bitmap>>()
        private val initRaster = Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.java).apply { isAccessible = true }

        @JvmStatic @Implementation fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long {
            val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { pages.getValue(doc) += it }
            return initRaster.invoke(null, bm.nativeInstance) as Long
        }
    }
}
