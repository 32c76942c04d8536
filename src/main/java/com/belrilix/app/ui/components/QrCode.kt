/*
 * Encodes data as a QR code with ZXing and turns the module matrix into an ARGB bitmap once for
 * each distinct string. It then draws the bitmap square and without smoothing.
 */
package com.belrilix.app.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** QR-код строки [data]: чёрные модули на белом поле с отступом в один модуль. */
@Composable
fun QrCode(data: String, contentDescription: String?, modifier: Modifier = Modifier) {
    val bitmap = remember(data) {
        // A requested size of 0 makes ZXing return its natural size, one pixel per module plus the
        // one-module margin. Scaling is left to the Image.
        val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
        // Pixels are row-major: with width 25, index 30 maps to x 5, y 1.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    // FilterQuality.None keeps module edges sharp when the small bitmap is scaled up.
    Image(
        bitmap = bitmap,
        contentDescription = contentDescription,
        modifier = modifier.aspectRatio(1f),
        filterQuality = FilterQuality.None,
    )
}
