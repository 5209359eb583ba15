/*
 * Checks decodeQrFrame against synthetic luminance frames drawn with the ZXing QR writer, and
 * feeds the decoded text into parseInviteQr. The frames are 320 by 240 with a row stride of 352,
 * so each row carries 32 padding bytes that are not image.
 */
package com.quatatro.ptt.util

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrFrameDecoderTest {
    /** A camera-like Y plane: the code drawn at an offset, with padding bytes after each row. */
    private fun frame(text: String, width: Int = 320, height: Int = 240, rowStride: Int = 352): ByteArray {
        // A 200 by 200 matrix; with the offsets below it covers rows 20 to 219 and columns 60 to
        // 259, inside the 240 rows and 320 columns.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Every byte starts light, including the padding bytes at the end of each row.
        val bytes = ByteArray(rowStride * height) { 0xE0.toByte() }
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // Dark modules go at row offset 20 and column offset 60, stepping by the stride; for
            // example, module (0,0) lands at 20 × 352 + 60 = 7100.
            if (matrix[x, y]) bytes[(y + 20) * rowStride + x + 60] = 0x10
        }
        return bytes
    }

    @Test
    fun frameWithInviteQrGivesTheInvite() {
        // The name is percent-encoded UTF-8, and the expected result holds it decoded.
        val text = decodeQrFrame(frame("https://t.example/invite/482913?name=%E8%BD%A6%E9%98%9F"), 320, 240, 352)
        assertEquals(QrParseResult.CodeWithName("482913", "车队"), text?.let(::parseInviteQr))
    }

    @Test
    fun frameWithoutCodeOrWithForeignCodeGivesNoInvite() {
        // A uniform frame with no code in it decodes to null.
        assertNull(decodeQrFrame(ByteArray(352 * 240) { 0x7F }, 320, 240, 352))
        // This frame decodes, but its text has no invite code, so parseInviteQr returns null.
        assertNull(decodeQrFrame(frame("hello world"), 320, 240, 352)?.let(::parseInviteQr))
    }
}
