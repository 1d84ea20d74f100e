/*
 * Encodes text into a square black-and-white QR bitmap using zxing, and can also return it as PNG
 * bytes. png calls bitmap and compresses the result. Empty content fails the require with
 * IllegalArgumentException, and zxing encoding errors surface as WriterException.
 */
package com.garvira.planner

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream

/**
 * 把文本内容生成二维码位图或 PNG。
 * 用 zxing 生成，中文按 UTF-8 编码。
 */
object QrCode {
    const val DEFAULT_SIZE = 720

    @Throws(WriterException::class)
    fun bitmap(content: String, size: Int = DEFAULT_SIZE): Bitmap {
        require(content.isNotEmpty()) { "二维码内容不能为空" }
        val hints = hashMapOf<EncodeHintType, Any>(
            // 字节编码，中文按 UTF-8。
            EncodeHintType.CHARACTER_SET to "UTF-8",
            // M 级容错：识别率与密度的折中。
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            // 静默区 1 个模块。
            EncodeHintType.MARGIN to 1,
        )
        // The matrix is requested at the full pixel size, with zxing scaling the modules to fit.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        // Pixels are stored row by row at index y*size+x, so 720 gives 518400 ints.
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val row = y * size
            for (x in 0 until size) {
                // The matrix is indexed column first, then row.
                pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            // The stride equals size because the rows are packed with no padding.
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    }

    @Throws(WriterException::class)
    fun png(content: String, size: Int = DEFAULT_SIZE): ByteArray {
        val bitmap = bitmap(content, size)
        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
    }
}
