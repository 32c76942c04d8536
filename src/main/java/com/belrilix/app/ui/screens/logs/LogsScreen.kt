/*
 * Shows the proxy log lines from ProxyViewModel.logs as one monospaced, selectable block of text
 * that scrolls to the end whenever its content changes. The top bar menu acts on two sources: copy
 * uses the joined on-screen text, while share asks the view model for an export and hands it to
 * shareLogs, which writes a cache file and opens a share chooser. Clear goes to the view model,
 * and the resulting empty list swaps the text for a placeholder.
 */
package com.belrilix.app.ui.screens.logs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.ui.screens.settings.scrollLogToEnd
import com.belrilix.app.viewmodel.proxy.ProxyViewModel
import java.io.File

/** Вкладка «Журнал»: строки лога ядра; в меню — копировать, отправить файлом, очистить. */
@Composable
fun LogsScreen(proxyViewModel: ProxyViewModel) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle collects only while the screen's lifecycle is at least started.
    val lines by proxyViewModel.logs.collectAsStateWithLifecycle()
    // The joined text is the displayed content, the clipboard content and the key that triggers
    // scrolling to the end.
    val text = lines.joinToString("\n")
    // The vertical scroll state is held here so the scroll-to-end effect can drive it; since that
    // effect is keyed on text, a recomposition with identical text does not scroll again.
    val scroll = rememberScrollState()
    var menuOpen by remember { mutableStateOf(false) }
    // Новые строки — внизу: журнал прокручивается к ним.
    LaunchedEffect(text) { scrollLogToEnd(scroll) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.logs_title)) },
                actions = {
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(
                                painterResource(R.drawable.more_vert_24px),
                                contentDescription = stringResource(R.string.logs_actions),
                            )
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Copy takes the on-screen text, not exportLogs; if the clipboard
                            // service lookup returns null, nothing is copied.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.copy)) },
                                onClick = {
                                    menuOpen = false
                                    context.getSystemService(ClipboardManager::class.java)
                                        ?.setPrimaryClip(ClipData.newPlainText("belrilix logs", text))
                                },
                            )
                            // exportLogs may return null, which shareLogs turns into a toast
                            // instead of a share.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.logs_share_file)) },
                                onClick = {
                                    menuOpen = false
                                    shareLogs(context, proxyViewModel.exportLogs())
                                },
                            )
                            // Clearing goes through the view model; the logs flow then drives the
                            // switch to the placeholder.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.clear)) },
                                onClick = {
                                    menuOpen = false
                                    proxyViewModel.clearLogs()
                                },
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        if (lines.isEmpty()) {
            // Shown only when there are no lines at all.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.no_logs), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // Horizontal scrolling gives the text unbounded width, so long log lines scroll
            // sideways instead of wrapping.
            SelectionContainer(Modifier.fillMaxSize().padding(padding)) {
                Text(
                    text,
                    modifier = Modifier
                        .verticalScroll(scroll)
                        .horizontalScroll(rememberScrollState())
                        .padding(16.dp),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

/** Отправляет журнал файлом через FileProvider; пустой журнал — только подсказка. */
private fun shareLogs(context: Context, logs: String?) {
    // Only null counts as nothing to share; an empty string still gets written and shared as an
    // empty file.
    if (logs == null) {
        Toast.makeText(context, R.string.logs_share_empty, Toast.LENGTH_SHORT).show()
        return
    }
    // The same file name is overwritten on each share. The authority and the cache path must match
    // the app's FileProvider configuration, otherwise getUriForFile throws
    // IllegalArgumentException.
    val file = File(context.cacheDir, "logs/belrilix-logs.txt")
    // mkdirs does nothing when the directory already exists.
    file.parentFile?.mkdirs()
    file.writeText(logs)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // The read grant lets the receiving app open the content URI without any storage permission.
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser reuses the menu item's string as its title.
    context.startActivity(Intent.createChooser(send, context.getString(R.string.logs_share_file)))
}
