// Stand-in for the device's camera: under Robolectric android.hardware.Camera has no sensor behind
// it. Opening it gives a camera whose preview callback receives the frames that show() makes from
// an image held before it, in the NV21 layout a device camera delivers, so the app's own preview
// callback and decoding see them as they would see a real preview.
package com.belrilix.standin

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
@Implements(Camera::class)
class ShadowCameraStandIn : ShadowCamera() {
    @RealObject private lateinit var camera: Camera
    private var callback: Camera.PreviewCallback? = null

    @Implementation
    override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
        super.setPreviewCallback(cb)
        callback = cb
        open = if (cb != null) this else null
    }

    @Implementation
    override fun release() {
        super.release()
        if (open === this) open = null
    }

    companion object {
        private var open: ShadowCameraStandIn? = null

        /** Holds [image] before the open camera: one preview frame of it reaches the app's callback. */
        fun show(image: Bitmap): Boolean {
            val shadow = open ?: return false
            val camera = shadow.camera
            val w = image.width
            val h = image.height
            camera.parameters = camera.parameters.apply { setPreviewSize(w, h) }
            // Y plane: one luma byte a pixel; then the interleaved chroma plane, grey.
            val frame = ByteArray(w * h * 3 / 2) { 128.toByte() }
            for (y in 0 until h) for (x in 0 until w) {
                val p = image.getPixel(x, y)
                frame[y * w + x] = ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000).toByte()
            }
            shadow.callback?.onPreviewFrame(frame, camera)
            return true
        }
    }
}
