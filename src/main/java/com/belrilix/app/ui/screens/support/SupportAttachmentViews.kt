/*
 * Renders a support-chat attachment. Images are downloaded through the repository off the main
 * thread, decoded and shown as a cropped 200x140 thumbnail. Other files, and images whose download
 * or decode fails, show a tappable chip with an icon and a one-line filename. The thumbnail keeps
 * its bitmap and loading state keyed by uuid, so a different attachment resets both and restarts
 * the download. Every tappable path reports the attachment's uuid through onPreview.
 */
package com.belrilix.app.ui.screens.support

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belrilix.app.R
import com.belrilix.app.data.support.SupportAttachment
import com.belrilix.app.domain.support.SupportRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Контент вложения в пузыре чата: картинка — превью (тап → onPreview), остальное — чип файла. */
@Composable
fun ChatAttachmentContent(
    attachment: SupportAttachment,
    repository: SupportRepository,
    onPreview: (String) -> Unit,
) {
    if (attachment.isImage) {
        AttachmentImageThumb(
            attachment = attachment,
            repository = repository,
            onClick = { onPreview(attachment.uuid) },
        )
    } else {
        AttachmentFileChip(attachment = attachment, onClick = { onPreview(attachment.uuid) })
    }
}

@Composable
private fun AttachmentImageThumb(
    attachment: SupportAttachment,
    repository: SupportRepository,
    onClick: () -> Unit,
) {
    val uuid = attachment.uuid
    // Keying remember by uuid drops the old bitmap when the same slot shows another attachment.
    var bitmap by remember(uuid) { mutableStateOf<ImageBitmap?>(null) }
    var loading by remember(uuid) { mutableStateOf(true) }

    // Runs once per uuid; a uuid change cancels the running download and starts a new one.
    LaunchedEffect(uuid) {
        loading = true
        // The blocking download runs on the IO pool; the state writes after it resume on the
        // effect's own dispatcher.
        val result = withContext(Dispatchers.IO) {
            repository.downloadAttachment(attachment.uuid)
        }
        // On failure bitmap stays null; decodeByteArray also gives null for bytes it cannot
        // decode.
        result.onSuccess { bytes ->
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
        // Cleared on success and failure alike, so the when below leaves the spinner either way.
        loading = false
    }

    // Local copy lets the delegated state be smart-cast to non-null in the Image branch.
    val loaded = bitmap
    // Order matters: while loading, the spinner wins; afterwards a null bitmap (e.g. download ok,
    // decode null) falls to the chip.
    when {
        // The spinner box is not clickable, so no preview opens before the download settles.
        loading -> Box(
            modifier = Modifier
                .size(200.dp, 140.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) }

        loaded != null -> Image(
            bitmap = loaded,
            contentDescription = attachment.filename,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(200.dp, 140.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onClick),
        )

        else -> AttachmentFileChip(attachment = attachment, onClick = onClick)
    }
}

@Composable
private fun AttachmentFileChip(attachment: SupportAttachment, onClick: () -> Unit) {
    // Surface's onClick makes the whole chip the tap target, over the surface colour at 45% alpha.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.45f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                painter = painterResource(
                    if (attachment.isPdf) R.drawable.description_24px else R.drawable.attach_file_24px
                ),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            // One line with ellipsis keeps long filenames from growing the chip past a single row.
            Text(
                text = attachment.filename,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
