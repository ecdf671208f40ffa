/*
 * Decodes barcodes from camera frames with ZXing and converts what it finds into the SDK's own
 * result types. The enable flag and the current Reader are shared state. enableBarcodeScan and
 * setBarcodeFormatsFilter change them, and every decode call reads them. Each decode overload
 * checks the flag, requires an active license, rotates the frame and wraps all of it or a finder
 * rectangle as luminance. It then binarizes, decodes and maps the result, and returns null when
 * nothing is found. Filter changes and decodes lock the instance, so the reader is never swapped
 * in the middle of a decode.
 */
package io.gallero.sdk.barcode

import android.content.Context
import android.graphics.Rect

import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Reader
import com.google.zxing.Result
import com.google.zxing.ResultPoint
import com.google.zxing.aztec.AztecReader
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.datamatrix.DataMatrixReader
import com.google.zxing.maxicode.MaxiCodeReader
import com.google.zxing.oned.CodaBarReader
import com.google.zxing.oned.Code128Reader
import com.google.zxing.oned.Code39Reader
import com.google.zxing.oned.Code93Reader
import com.google.zxing.oned.EAN13Reader
import com.google.zxing.oned.EAN8Reader
import com.google.zxing.oned.ITFReader
import com.google.zxing.oned.MultiFormatUPCEANReader
import com.google.zxing.oned.UPCAReader
import com.google.zxing.oned.UPCEReader
import com.google.zxing.oned.rss.RSS14Reader
import com.google.zxing.oned.rss.expanded.RSSExpandedReader
import com.google.zxing.pdf417.PDF417Reader
import com.google.zxing.qrcode.QRCodeReader

import io.gallero.sap.SapManager
import io.gallero.sdk.barcode.entity.BarcodeFormat
import io.gallero.sdk.barcode.entity.BarcodeScanningResult

import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject

import net.syvodor.snap.b.c
import net.syvodor.snap.util.YUVUtil
import net.syvodor.snap.util.log.Logger
import net.syvodor.snap.util.log.LoggerProvider

class ZXingBarcodeDetector @Inject constructor(context: Context) : GalleroBarcodeDetector {

    private val logger: Logger = LoggerProvider.getLogger()

    /**
     * Starts true, so frames are decoded until the caller disables scanning. It is atomic because
     * enableBarcodeScan takes no lock, yet its change must still be seen by a decode running on
     * another thread.
     */
    private val barcodeScanEnabled = AtomicBoolean(true)
    /**
     * Starts as a MultiFormatReader with no hints, which means all of ZXing's default formats.
     * setBarcodeFormatsFilter replaces it and reset runs after each decode, both under the
     * instance lock.
     */
    private var reader: Reader = MultiFormatReader()
    /**
     * Only its isLicenseActive property is read, once before each decode.
     */
    private val sapManager: SapManager = c.a()

    override fun enableBarcodeScan(barcodeScanEnabled: Boolean) {
        this.barcodeScanEnabled.set(barcodeScanEnabled)
    }

    /**
     * Builds the reader that every later decode uses. Each call starts from scratch, so formats
     * from an earlier filter never carry over.
     */
    @Synchronized
    override fun setBarcodeFormatsFilter(barcodeFormats: List<BarcodeFormat>) {
        // A single entry gets a dedicated reader, so [QR_CODE] becomes a QRCodeReader and
        // [ALL_FORMATS] an unhinted MultiFormatReader. A single value that reinitReader does not
        // match leaves the previous reader in place.
        if (barcodeFormats.size == 1) {
            reinitReader(barcodeFormats[0])
        } else {
            val hints = HashMap<DecodeHintType, Any>()
            val possibleFormats = ArrayList<com.google.zxing.BarcodeFormat>()

            // Entries with no ZXing counterpart, such as ALL_FORMATS or UNKNOWN, are dropped.
            // [QR_CODE, ALL_FORMATS, EAN_13] therefore yields a hint list of QR_CODE and EAN_13.
            barcodeFormats.forEach {
                val format = getFormat(it)
                if (format != null) {
                    possibleFormats.add(format)
                }
            }

            // An empty list also reaches this line. In that case ZXing's MultiFormatReader falls
            // back to its default reader set when setHints runs.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats)
            val multiFormatReader = MultiFormatReader()
            multiFormatReader.setHints(hints)
            reader = multiFormatReader
        }
    }

    /**
     * Maps names one to one. Values without a branch, including ALL_FORMATS and UNKNOWN, return
     * null so the filter can skip them.
     */
    private fun getFormat(barcodeFormat: BarcodeFormat): com.google.zxing.BarcodeFormat? {

        when (barcodeFormat) {
            BarcodeFormat.AZTEC -> return com.google.zxing.BarcodeFormat.AZTEC
            BarcodeFormat.CODABAR -> return com.google.zxing.BarcodeFormat.CODABAR
            BarcodeFormat.CODE_39 -> return com.google.zxing.BarcodeFormat.CODE_39
            BarcodeFormat.CODE_93 -> return com.google.zxing.BarcodeFormat.CODE_93
            BarcodeFormat.CODE_128 -> return com.google.zxing.BarcodeFormat.CODE_128
            BarcodeFormat.DATA_MATRIX -> return com.google.zxing.BarcodeFormat.DATA_MATRIX
            BarcodeFormat.EAN_8 -> return com.google.zxing.BarcodeFormat.EAN_8
            BarcodeFormat.EAN_13 -> return com.google.zxing.BarcodeFormat.EAN_13
            BarcodeFormat.ITF -> return com.google.zxing.BarcodeFormat.ITF
            BarcodeFormat.MAXICODE -> return com.google.zxing.BarcodeFormat.MAXICODE
            BarcodeFormat.PDF_417 -> return com.google.zxing.BarcodeFormat.PDF_417
            BarcodeFormat.QR_CODE -> return com.google.zxing.BarcodeFormat.QR_CODE
            BarcodeFormat.RSS_14 -> return com.google.zxing.BarcodeFormat.RSS_14
            BarcodeFormat.RSS_EXPANDED -> return com.google.zxing.BarcodeFormat.RSS_EXPANDED
            BarcodeFormat.UPC_A -> return com.google.zxing.BarcodeFormat.UPC_A
            BarcodeFormat.UPC_E -> return com.google.zxing.BarcodeFormat.UPC_E
            BarcodeFormat.UPC_EAN_EXTENSION -> return com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION
            else -> return null
        }
    }

    /**
     * Decodes the whole rotated frame. The early return comes before the license check, so a
     * disabled scanner returns null even when the license is inactive.
     */
    @Synchronized
    override fun decodeWithState(data: ByteArray, width: Int, height: Int, frameOrientation: Int): BarcodeScanningResult? {
        // Skip decoding while scanning is disabled
        if (barcodeScanEnabled.compareAndSet(false, false)) {
            return null
        }

        // The exception is thrown outside the try, so it always reaches the caller instead of
        // being logged as a miss.
        if (!sapManager.isLicenseActive) {
            throw RuntimeException("GalleroSDK: ERROR - GalleroSDK license is not valid or expired.")
        }

        try {
            val rotatedImageData = YUVUtil.rotateYUV21Image(frameOrientation, data, width, height)

            // At 0 or 180 degrees the frame keeps its width and height. At any other orientation
            // the source is read as height wide and width tall, so a 1280×720 frame at 90 is
            // decoded as 720×1280. The last argument turns off horizontal mirroring.
            val source: LuminanceSource = if (frameOrientation % 180 == 0) {
                PlanarYUVLuminanceSource(rotatedImageData, width, height, 0, 0, width, height, false)
            } else {
                PlanarYUVLuminanceSource(rotatedImageData, height, width, 0, 0, height, width, false)
            }

            // HybridBinarizer thresholds the luminance in local blocks, which copes with uneven
            // lighting across the frame.
            val binarizer = HybridBinarizer(source)
            val bitmap = BinaryBitmap(binarizer)

            // MultiFormatReader.decode would reset the reader's hints to none on every call and so
            // discard the format filter. decodeWithState reuses the readers that setHints
            // prepared.
            val result: Result = if (reader is MultiFormatReader) {
                (reader as MultiFormatReader).decodeWithState(bitmap)
            } else {
                reader.decode(bitmap)
            }

            val text = result.text
            val rawBytes = result.rawBytes
            // ZXing's result points are copied as given. How many there are and what they mark
            // depends on the decoded format.
            val cornerPoints = getCornerPoints(result.resultPoints)
            val resultFormat = getAppFormat(result.barcodeFormat)

            return BarcodeScanningResult(text, rawBytes, cornerPoints, resultFormat)
        } catch (e: NotFoundException) {
            logger.logException(e)
        } catch (e: FormatException) {
            logger.logException(e)
        } catch (e: ChecksumException) {
            logger.logException(e)
        } finally {
            // Runs on success, on a miss and on a propagating exception alike. This clears the
            // reader's internal state before the next frame.
            reader.reset()
        }

        return null
    }

    /**
     * Same flow as the whole-frame overload, but decodes only finderRect. The rectangle is read in
     * the coordinates of the rotated frame.
     */
    @Synchronized
    override fun decodeWithState(data: ByteArray, width: Int, height: Int, frameOrientation: Int, finderRect: Rect): BarcodeScanningResult? {
        // Skip decoding while scanning is disabled
        if (barcodeScanEnabled.compareAndSet(false, false)) {
            return null
        }

        if (!sapManager.isLicenseActive) {
            throw RuntimeException("GalleroSDK: ERROR - GalleroSDK license is not valid or expired.")
        }

        try {
            val rotatedImageData = YUVUtil.rotateYUV21Image(frameOrientation, data, width, height)

            // The crop must fit inside the rotated dimensions. For a 1280×720 frame at 90 degrees,
            // that means inside 720×1280. Otherwise PlanarYUVLuminanceSource throws
            // IllegalArgumentException, which is not caught here.
            val source = if (frameOrientation % 180 == 0) {
                PlanarYUVLuminanceSource(rotatedImageData, width, height,
                        finderRect.left, finderRect.top,
                        finderRect.width(), finderRect.height(), false)
            } else {
                PlanarYUVLuminanceSource(rotatedImageData, height, width,
                        finderRect.left, finderRect.top,
                        finderRect.width(), finderRect.height(), false)
            }

            val binarizer = HybridBinarizer(source)
            val bitmap = BinaryBitmap(binarizer)

            val result: Result = if (reader is MultiFormatReader) {
                (reader as MultiFormatReader).decodeWithState(bitmap)
            } else {
                reader.decode(bitmap)
            }

            val text = result.text
            val rawBytes = result.rawBytes
            val cornerPoints = getCornerPoints(result.resultPoints)
            val resultFormat = getAppFormat(result.barcodeFormat)

            return BarcodeScanningResult(text, rawBytes, cornerPoints, resultFormat)
        } catch (e: NotFoundException) {
            logger.logException(e)
        } catch (e: FormatException) {
            logger.logException(e)
        } catch (e: ChecksumException) {
            logger.logException(e)
        } finally {
            reader.reset()
        }

        return null
    }

    /**
     * Keeps the length and order of ZXing's array and puts null at the same positions. An empty
     * input gives an empty array.
     */
    private fun getCornerPoints(cornerPoints: Array<ResultPoint?>): Array<io.gallero.sdk.barcode.entity.ResultPoint?> {
        val result = ArrayList<io.gallero.sdk.barcode.entity.ResultPoint?>()

        for (resultPoint in cornerPoints) {
            if (resultPoint != null) {
                result.add(io.gallero.sdk.barcode.entity.ResultPoint(resultPoint.x, resultPoint.y))
            } else {
                result.add(null)
            }
        }
        return result.toTypedArray()
    }

    /**
     * A null format and any ZXing format without a branch both become UNKNOWN, so callers always
     * receive a non-null format.
     */
    private fun getAppFormat(zxingBarcodeFormat: com.google.zxing.BarcodeFormat?): BarcodeFormat {

        when (zxingBarcodeFormat) {
            null -> return BarcodeFormat.UNKNOWN
            com.google.zxing.BarcodeFormat.AZTEC -> return BarcodeFormat.AZTEC
            com.google.zxing.BarcodeFormat.CODABAR -> return BarcodeFormat.CODABAR
            com.google.zxing.BarcodeFormat.CODE_39 -> return BarcodeFormat.CODE_39
            com.google.zxing.BarcodeFormat.CODE_93 -> return BarcodeFormat.CODE_93
            com.google.zxing.BarcodeFormat.CODE_128 -> return BarcodeFormat.CODE_128
            com.google.zxing.BarcodeFormat.DATA_MATRIX -> return BarcodeFormat.DATA_MATRIX
            com.google.zxing.BarcodeFormat.EAN_8 -> return BarcodeFormat.EAN_8
            com.google.zxing.BarcodeFormat.EAN_13 -> return BarcodeFormat.EAN_13
            com.google.zxing.BarcodeFormat.ITF -> return BarcodeFormat.ITF
            com.google.zxing.BarcodeFormat.MAXICODE -> return BarcodeFormat.MAXICODE
            com.google.zxing.BarcodeFormat.PDF_417 -> return BarcodeFormat.PDF_417
            com.google.zxing.BarcodeFormat.QR_CODE -> return BarcodeFormat.QR_CODE
            com.google.zxing.BarcodeFormat.RSS_14 -> return BarcodeFormat.RSS_14
            com.google.zxing.BarcodeFormat.RSS_EXPANDED -> return BarcodeFormat.RSS_EXPANDED
            com.google.zxing.BarcodeFormat.UPC_A -> return BarcodeFormat.UPC_A
            com.google.zxing.BarcodeFormat.UPC_E -> return BarcodeFormat.UPC_E
            com.google.zxing.BarcodeFormat.UPC_EAN_EXTENSION -> return BarcodeFormat.UPC_EAN_EXTENSION
            else -> return BarcodeFormat.UNKNOWN
        }
    }

    /**
     * Called only from setBarcodeFormatsFilter, which holds the instance lock. ALL_FORMATS and
     * UNKNOWN both restore an unhinted MultiFormatReader.
     */
    private fun reinitReader(barcodeFormat: BarcodeFormat) {
        when (barcodeFormat) {
            BarcodeFormat.ALL_FORMATS -> reader = MultiFormatReader()
            BarcodeFormat.AZTEC -> reader = AztecReader()
            BarcodeFormat.CODABAR -> reader = CodaBarReader()
            BarcodeFormat.CODE_39 -> reader = Code39Reader()
            BarcodeFormat.CODE_93 -> reader = Code93Reader()
            BarcodeFormat.CODE_128 -> reader = Code128Reader()
            BarcodeFormat.DATA_MATRIX -> reader = DataMatrixReader()
            BarcodeFormat.EAN_8 -> reader = EAN8Reader()
            BarcodeFormat.EAN_13 -> reader = EAN13Reader()
            BarcodeFormat.ITF -> reader = ITFReader()
            BarcodeFormat.MAXICODE -> reader = MaxiCodeReader()
            BarcodeFormat.PDF_417 -> reader = PDF417Reader()
            BarcodeFormat.QR_CODE -> reader = QRCodeReader()
            BarcodeFormat.RSS_14 -> reader = RSS14Reader()
            BarcodeFormat.RSS_EXPANDED -> reader = RSSExpandedReader()
            BarcodeFormat.UPC_A -> reader = UPCAReader()
            BarcodeFormat.UPC_E -> reader = UPCEReader()
            // Created with null hints, so it tries its default UPC/EAN readers rather than a
            // single one.
            BarcodeFormat.UPC_EAN_EXTENSION -> reader = MultiFormatUPCEANReader(null)
            BarcodeFormat.UNKNOWN -> reader = MultiFormatReader()
            else -> Unit
        }
    }
}
