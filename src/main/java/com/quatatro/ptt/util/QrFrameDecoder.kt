package com.quatatro.ptt.util

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

private val QR_HINTS = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
    DecodeHintType.TRY_HARDER to true,
)

/**
 * Reads the text of a QR code in one camera frame: the luminance (Y) plane, one byte per pixel,
 * rows rowStride bytes apart. A frame without a readable code gives null.
 */
fun decodeQrFrame(luminance: ByteArray, width: Int, height: Int, rowStride: Int = width): String? {
    val source = PlanarYUVLuminanceSource(luminance, rowStride, height, 0, 0, width, height, false)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), QR_HINTS).text
    } catch (_: ReaderException) {
        // NotFound, Checksum and Format errors all mean: no code in this frame, try the next.
        null
    }
}
