/*
 * Turns a picked or camera bitmap into a SelectedImage, scaling it down so that neither side
 * exceeds MAX_IMAGE_SIDE while keeping its aspect ratio. Pictures that are already small enough
 * are used as they are.
 */
package ai.graphcore.llamamobiledemo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

/** The longest side of a picture that the model is given. */
private const val MAX_IMAGE_SIDE = 448

/** A picture for the model; [id] tells successive pictures apart. */
class SelectedImage(val id: Long, val name: String, val image: Bitmap)

fun selectedImageFromBitmap(bitmap: Bitmap, name: String, id: Long): SelectedImage {
    /**
     * Example: a 1000x500 bitmap gives a scale of 0.448 and a 448x224 copy. A 4000x5 strip gives a
     * height of 0.56, which maxOf raises to 1.
     */
    val scale = MAX_IMAGE_SIDE.toDouble() / maxOf(bitmap.width, bitmap.height)
    if (scale >= 1) return SelectedImage(id, name, bitmap)
    val width = maxOf(1, (bitmap.width * scale).toInt())
    val height = maxOf(1, (bitmap.height * scale).toInt())
    return SelectedImage(id, name, Bitmap.createScaledBitmap(bitmap, width, height, true))
}

/** Decodes the picture at [uri]; null when it can't be read or decoded. */
fun selectedImageFromUri(context: Context, uri: Uri, id: Long): SelectedImage? {
    val bitmap = try {
        context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
    } catch (e: IOException) {
        null
    }
    return bitmap?.let { selectedImageFromBitmap(it, uri.lastPathSegment ?: "Picture", id) }
}
