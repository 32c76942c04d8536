/*
 * Renders the server setup wizard by collecting the view model's UI state and deriving from its
 * current step and install result the app bar title, the progress subtitle, the back action, the
 * floating action button and which step form is shown. User input reaches the view model through
 * the step forms' callbacks and the FAB's submit calls. The view model then changes the step,
 * which drives the animated step switch, the scroll reset and the clearing of error highlighting.
 * The abort dialog flag and the error highlight flag are local to the screen. A private capsule
 * row draws progress from the step's ordinal.
 */
package com.belrilix.app.ui.screens.setup

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrilix.app.R
import com.belrilix.app.data.HapticUtil
import com.belrilix.app.ui.components.SettingsBackButton
import com.belrilix.app.ui.components.settingsContentMaxWidth
import com.belrilix.app.ui.theme.LocalReducedMotion
import com.belrilix.app.ui.theme.Spacing
import com.belrilix.app.viewmodel.server.ServerSetupViewModel
import com.belrilix.app.viewmodel.server.SetupStep
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * Three-step server setup wizard (SSH, config, install) under a single
 * [Scaffold] with a [LargeFlexibleTopAppBar]; the subtitle shows the step
 * progress and steps switch via [AnimatedContent].
 *
 * Back on the SSH step closes the wizard, on the config step it returns to
 * SSH, after a finished install it finishes, after a failed install it
 * returns to the config step, and during an install it asks for
 * confirmation first.
 */
@Composable
fun ServerSetupScreen(
    onClose: () -> Unit,
    onFinished: () -> Unit,
    viewModel: ServerSetupViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least started, and every
    // value below is recomputed from this snapshot on each recomposition.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val reducedMotion = LocalReducedMotion.current
    // install is nullable, so this is true only when an install state exists and reports done;
    // null and not-done both give false.
    val installDone = uiState.install?.done == true
    // Resolved here in composable scope because the config FAB's click lambda, which passes it to
    // submitConfig, cannot call stringResource.
    val defaultName = stringResource(R.string.add_default_server_name)

    // rememberSaveable keeps both flags across configuration changes such as rotation.
    var showAbortDialog by rememberSaveable { mutableStateOf(false) }
    var highlightErrors by rememberSaveable { mutableStateOf(false) }

    // Branch order matters: the step checks come first, then a finished install wins over an
    // error. For example, step Install with done false and an error set picks the back-to-config
    // reference, while done true picks onFinished. The remember calls keep one lambda instance
    // across recompositions.
    val handleBack: () -> Unit = when {
        uiState.step == SetupStep.Ssh -> onClose
        uiState.step == SetupStep.Config -> remember(viewModel) { viewModel::backToSsh }
        installDone -> onFinished
        uiState.install?.error != null -> remember(viewModel) { BackToConfigReference(viewModel) }
        else -> remember(showAbortDialog) { { showAbortDialog = true } }
    }
    // Disabled on the SSH step, so system back there is left to handlers outside this screen,
    // while the app bar button still calls onClose through handleBack.
    BackHandler(enabled = uiState.step != SetupStep.Ssh, onBack = handleBack)

    // Only the else branch of handleBack sets this flag. Confirming closes the dialog and calls
    // backToConfig, while dismissing or tapping outside only closes it.
    if (showAbortDialog) {
        AlertDialog(
            onDismissRequest = { showAbortDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                    showAbortDialog = false
                    viewModel.backToConfig()
                }) { confirmButtonText() }
            },
            dismissButton = {
                TextButton(onClick = { showAbortDialog = false }) { dismissButtonText() }
            },
            title = { abortDialogTitle() },
            text = { abortDialogText() },
        )
    }

    // Picks a WireGuard config file of any type for import.
    val scope = rememberCoroutineScope()
    // GetContent delivers null when the user cancels, hence the check. The import runs in the
    // screen's coroutine scope, which is cancelled when the screen leaves composition.
    val wgFilePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { if (it != null) scope.launch { importWgConfig(context, viewModel, it) } }

    // On the SSH step the button is hidden while checkingSsh is true, so it cannot be pressed
    // again during a check. On the config step it is always shown. Otherwise it appears only once
    // the install is done, and null hides it.
    val fab = when {
        uiState.step == SetupStep.Ssh && !uiState.checkingSsh -> SetupFab(
            labelRes = R.string.setup_continue,
            iconRes = R.drawable.chevron_right_24px,
        ) {
            // Invalid input never submits; it only turns on highlighting so the form shows its
            // errors, with an error haptic. Valid input clears the highlighting before submitting.
            if (uiState.ssh.valid) {
                HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                highlightErrors = false
                viewModel.submitSsh()
            } else {
                HapticUtil.perform(context, HapticUtil.Pattern.ERROR)
                highlightErrors = true
            }
        }
        uiState.step == SetupStep.Config -> SetupFab(
            labelRes = R.string.setup_install_btn,
            iconRes = R.drawable.cloud_download_24px,
        ) {
            // Same gate as the SSH step, using the view model's configValid, and it passes the
            // localized default server name resolved above.
            if (uiState.configValid) {
                HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
                highlightErrors = false
                viewModel.submitConfig(defaultName)
            } else {
                HapticUtil.perform(context, HapticUtil.Pattern.ERROR)
                highlightErrors = true
            }
        }
        // Leads to the same onFinished call that back triggers after a finished install.
        installDone -> SetupFab(
            labelRes = R.string.setup_go_home,
            iconRes = R.drawable.home_24px,
        ) {
            HapticUtil.perform(context, HapticUtil.Pattern.CLICK)
            onFinished()
        }
        else -> null
    }

    // One scroll state for every step.
    val scroll = rememberScrollState()
    // Each new step starts scrolled to the top and without error highlighting.
    LaunchedEffect(uiState.step) {
        // scrollTo suspends, so it runs inside this effect. The effect restarts on every step
        // change and also runs once when the screen first enters composition.
        scroll.scrollTo(0)
        highlightErrors = false
    }

    // With exitUntilCollapsed, the large bar shrinks as the column scrolls up and only expands
    // again near the top. The nestedScroll modifier on the Scaffold feeds it the column's scroll
    // deltas.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = {
                    Text(
                        stringResource(
                            when {
                                // installDone is checked before the step, so the done title
                                // replaces the install title, and the else case covers the install
                                // step.
                                installDone -> R.string.setup_done_title
                                uiState.step == SetupStep.Ssh -> R.string.connect_to_server
                                uiState.step == SetupStep.Config -> R.string.setup_config_title
                                else -> R.string.setup_install_title
                            }
                        )
                    )
                },
                subtitle = if (installDone) null else {
                    { StepProgressCapsules(current = uiState.step.ordinal) }
                },
                navigationIcon = { SettingsBackButton(onClick = handleBack) },
                scrollBehavior = scrollBehavior,
            )
        },
        floatingActionButton = {
            // Keep the last FAB so its exit animation still shows its label and icon.
            var shownFab by remember { mutableStateOf(fab) }
            if (fab != null) shownFab = fab
            AnimatedVisibility(
                visible = fab != null,
                enter = if (reducedMotion) EnterTransition.None
                else scaleIn() + fadeIn(),
                exit = if (reducedMotion) ExitTransition.None
                else scaleOut() + fadeOut(),
            ) {
                // shownFab starts as the first fab value, which may be null, hence the let guard.
                shownFab?.let { f ->
                    ExtendedFloatingActionButton(
                        text = { Text(stringResource(f.labelRes)) },
                        icon = { Icon(painterResource(f.iconRes), contentDescription = null) },
                        onClick = f.onClick,
                    )
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(scroll),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Read here because MaterialTheme is only readable in composable code and the
            // transitionSpec lambda is not composable.
            val spatial = MaterialTheme.motionScheme.defaultSpatialSpec<IntOffset>()
            val effects = MaterialTheme.motionScheme.defaultEffectsSpec<Float>()
            AnimatedContent(
                targetState = uiState.step,
                modifier = Modifier.widthIn(max = settingsContentMaxWidth).fillMaxWidth(),
                transitionSpec = {
                    if (reducedMotion) {
                        // Zero-length fades make the switch instant while keeping the same
                        // AnimatedContent structure.
                        fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                    } else {
                        // dir is 1 moving forward and -1 moving back. With a 400 px width going
                        // forward, the new step slides in from +80 px (400/5) and the old one
                        // leaves toward -33 px (integer -400/12). Going back, both directions
                        // flip.
                        val dir = if (targetState.ordinal > initialState.ordinal) 1 else -1
                        (fadeIn(effects) + slideInHorizontally(spatial) { dir * it / 5 }) togetherWith
                            (fadeOut(effects) + slideOutHorizontally(spatial) { -dir * it / 12 })
                    }
                },
                label = "setup_step",
            ) { step ->
                Column(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                    verticalArrangement = Arrangement.spacedBy(Spacing.lg),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // step is the state this slot was created for, but the forms read the current
                    // uiState. During a transition, the outgoing slot therefore shows its own form
                    // with the latest data.
                    when (step) {
                        // The field-change callback is wrapped in remember(viewModel), so the form
                        // receives the same instance on each recomposition.
                        SetupStep.Ssh -> SetupSshStep(
                            state = uiState.ssh,
                            checking = uiState.checkingSsh,
                            error = uiState.sshError,
                            showErrors = highlightErrors,
                            onFieldChanged = remember(viewModel) { SetSshReference(viewModel) },
                            step = uiState.sshStep,
                        )
                        SetupStep.Config -> SetupConfigStep(
                            state = uiState.config,
                            wgDetectedPort = uiState.wgDetectedPort,
                            duplicateHost = uiState.duplicateHost,
                            portsClash = uiState.portsClash,
                            showErrors = highlightErrors,
                            onFieldChanged = remember(viewModel) { SetConfigReference(viewModel) },
                            onWireguardChange = viewModel::toggleWireguard,
                            onWgConfigChange = viewModel::clearWgConfig,
                            onPickWgFile = { wgFilePicker.launch("*/*") },
                            onRollListenPort = remember(viewModel) { RollListenPortReference(viewModel) },
                            onRollWgPort = remember(viewModel) { RollWgPortReference(viewModel) },
                        )
                        // install may still be null here. onBackToConfig uses the same reference
                        // type that handleBack uses after a failed install.
                        SetupStep.Install -> SetupInstallStep(
                            state = uiState.install,
                            onSaveBackup = viewModel::writeBackup,
                            onShareBackup = viewModel::shareBackup,
                            onRetry = remember(viewModel) { RetryInstallReference(viewModel) },
                            onBackToConfig = remember(viewModel) { BackToConfigReference(viewModel) },
                        )
                    }
                }
            }
            // Extra bottom space so the FAB doesn't cover the content.
            val bottomSpace by animateDpAsState(
                if (fab != null) 88.dp else 12.dp,
                animationSpec = if (reducedMotion) snap() else spring(),
                label = "fab_clearance",
            )
            // The space is 88 dp while a FAB is visible and 12 dp otherwise. The spring animates
            // the change so the content does not jump, and reduced motion snaps it instead.
            Spacer(Modifier.height(bottomSpace))
        }
    }
}

// Segmented step progress shown as the app bar subtitle.
@Composable
private fun StepProgressCapsules(current: Int, total: Int = 3) {
    val primary = MaterialTheme.colorScheme.primary
    val track = MaterialTheme.colorScheme.surfaceContainerHighest
    // Screen readers get the step count instead of the individual capsules.
    val stepDescription = stringResource(R.string.setup_step_counter, current + 1, total)
    // clearAndSetSemantics drops the capsules' own semantics, so the row reads as one description.
    Row(
        Modifier.padding(top = Spacing.sm)
            .width(96.dp)
            .clearAndSetSemantics { contentDescription = stepDescription },
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalAlignment = Alignment.Top,
    ) {
        // Capsules with an index up to and including current are filled. For example, current 1
        // fills the first two and leaves the third in the track color, and each color change
        // animates.
        repeat(total) { index ->
            val color by animateColorAsState(
                if (index <= current) primary else track,
                label = "step_capsule",
            )
            // weight(1f) splits the 96 dp row, minus the two xs gaps, equally among the three
            // capsules.
            Box(
                Modifier.weight(1f)
                    .height(4.dp)
                    .background(color, CircleShape),
            )
        }
    }
}
