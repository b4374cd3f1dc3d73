/*
 * Hosts the app's single Compose screen: the activity gets the shared MainViewModel, themes
 * everything from its config, and lays a timed splash over the main screen. SytedexAppScreen reads
 * the view model's state flow and switches between the setup screen and the chat screen, passing
 * each user action back to the view model. Dialog visibility and text drafts live in remembered
 * local state. Profile, config, the compiling flag and the setup toggle come from the view model.
 * The splash and compiling overlays are emitted after the content they cover, so they draw on top
 * of it.
 */
package com.sytedex.ex

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.sytedex.ex.data.AppConfig
import com.sytedex.ex.data.ClearChatMode
import com.sytedex.ex.ui.ChatScreen
import com.sytedex.ex.ui.SetupScreen
import com.sytedex.ex.ui.SytedexTheme
import com.sytedex.ex.ui.publishLauncherShortcut
import com.sytedex.ex.vm.MainViewModel
import kotlinx.coroutines.delay

/**
 * Builds the view model once in onCreate and sets the whole UI as Compose content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider scopes the view model to this activity, so it and its state survive
        // configuration changes; the factory is built from the application.
        val vm = ViewModelProvider(this, MainViewModel.factory(application))[MainViewModel::class.java]
        setContent {
            // Only config is read here, to drive the theme color and the splash; SytedexAppScreen
            // collects the same flow separately for everything else.
            val config = vm.state.collectAsStateWithLifecycle().value.config
            // Plain remember, not rememberSaveable, so a recreated activity (for example after
            // rotation) starts with the splash visible again and runs the timer anew.
            var splash by remember { mutableStateOf(true) }
            // Keyed on Unit, the effect runs once per composition of this content; after
            // SPLASH_MILLIS it clears the flag and the overlay starts its fade-out.
            LaunchedEffect(Unit) {
                delay(SPLASH_MILLIS)
                splash = false
            }
            SytedexTheme(config.themeColor) {
                // The splash is the later child of the Box, so it is drawn over the app screen,
                // which composes underneath from the start.
                Box(Modifier.fillMaxSize()) {
                    SytedexAppScreen(vm)
                    SplashOverlay(splash, config)
                }
            }
        }
    }

    companion object {
        /**
         * How long the splash stays fully shown; with the 700 ms fade-out the overlay is gone
         * about 2200 ms after launch.
         */
        const val SPLASH_MILLIS = 1500L
    }
}

@Composable
private fun SplashOverlay(visible: Boolean, config: AppConfig) {
    // Because visible starts true, the content appears at once on first composition. The 400 ms
    // fade-in plays only if visible turns true again later. The 700 ms fade-out plays when the
    // timer clears the flag.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(400)),
        exit = fadeOut(tween(700)),
    ) {
        // parseColor throws on a malformed or empty theme string; runCatching turns that into the
        // fixed fallback accent instead of crashing the splash.
        val accent = runCatching { Color(AndroidColor.parseColor(config.themeColor)) }
            .getOrDefault(Color(0xFF7C4DFF))
        val infinite = rememberInfiniteTransition(label = "breath")
        // The logo scales between 0.92 and 1.04 over 1400 ms and then reverses, so one full breath
        // takes 2800 ms; the 1500 ms splash shows roughly one growth phase before fading.
        val scale by infinite.animateFloat(
            initialValue = 0.92f,
            targetValue = 1.04f,
            animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "scale",
        )
        // The accent is mixed in at 28% alpha only in the middle of the dark vertical gradient, so
        // both ends stay the same dark tone whatever the theme.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF0E0E12), accent.copy(alpha = 0.28f), Color(0xFF0E0E12)))),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // graphicsLayer scales only the drawn result, so the pulsing logo doesn't change
                // layout size and the text below stays put; the clip and white background come
                // after it and scale with the layer.
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .graphicsLayer { scaleX = scale; scaleY = scale }
                        .clip(RoundedCornerShape(28.dp))
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank or whitespace-only URI falls back to the bundled brand drawable; any
                    // other value is parsed and loaded through Coil.
                    if (config.logoImageUri.isNotBlank()) {
                        // Loading from the picked content URI depends on the read permission that
                        // the picker callback tries to persist.
                        AsyncImage(
                            model = Uri.parse(config.logoImageUri),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Image(
                            painter = painterResource(R.drawable.ic_brand_logo),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Spacer(Modifier.size(22.dp))
                Text(config.displayName, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.size(8.dp))
                Text("把回忆，唤回身边", color = Color(0xCCFFFFFF), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Full-screen dimmed layer with a spinner; it takes no inputs, and whether it appears is decided
 * entirely by the caller.
 */
@Composable
private fun CompilingOverlay() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Color.White)
            Spacer(Modifier.size(18.dp))
            Text("正在生成档案…", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(6.dp))
            Text("正在分析性格与共同记忆，请稍候", color = Color(0xB3FFFFFF), style = MaterialTheme.typography.bodySmall)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SytedexAppScreen(vm: MainViewModel) {
    // The State holder is kept alongside the delegated value because the header content is built
    // from the holder itself.
    val vmStateHolder = vm.state.collectAsStateWithLifecycle()
    val vmState by vmStateHolder
    val appContext = LocalContext.current
    // Each flag and draft is kept as its MutableState object and also read through a delegate, so
    // the object can be handed to the action classes below while this function reads the plain
    // value.
    val showClearConfirmDelegate = remember { mutableStateOf(false) }
    var showClearConfirm by showClearConfirmDelegate
    val showCorrectionDelegate = remember { mutableStateOf(false) }
    var showCorrection by showCorrectionDelegate
    val correctionDraftDelegate = remember { mutableStateOf("") }
    val correctionDraft by correctionDraftDelegate
    val showPinMemoryDelegate = remember { mutableStateOf(false) }
    val showPinMemory by showPinMemoryDelegate
    val pinDraftDelegate = remember { mutableStateOf("") }
    val pinDraft by pinDraftDelegate

    // OpenDocument returns null when the user cancels, in which case nothing changes.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            // Keep read access to the picked logo across restarts; failures are ignored.
            runCatching { appContext.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            vm.updateConfig { c -> c.copy(logoImageUri = it.toString()) }
            // The shortcut gets the new URI applied explicitly rather than relying on vmState
            // already reflecting the updateConfig call just made.
            publishLauncherShortcut(appContext, vmState.config.copy(logoImageUri = it.toString()))
        }
    }

    // Starts false and is set by the startup check below, then by each permission result.
    var locationGranted by remember { mutableStateOf(false) }
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either fine or coarse access counts as granted, so an approximate-location-only answer
        // still reports true to SetupScreen.
        locationGranted = granted
    }

    LaunchedEffect(Unit) {
        // This check looks only at fine location, so an app holding only coarse access reads as
        // not granted until the user asks again and the launcher reports it.
        locationGranted = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Back closes setup only when a profile exists to return to; with no profile the handler is
    // disabled and back falls through to the default behavior.
    BackHandler(enabled = vmState.showSetup && vmState.profile != null) { vm.setShowSetup(false) }

    Scaffold(
        containerColor = Color(0xFFEDEDED),
        topBar = {
            TopAppBar(
                title = { SytedexHeaderContent(vmStateHolder)() },
                actions = {
                    if (vmState.profile != null) {
                        // Toggles between setup and chat; the icon shows the mode a tap will
                        // switch to.
                        IconButton(onClick = { vm.setShowSetup(!vmState.showSetup) }) {
                            Text(if (vmState.showSetup) "💬" else "⚙️")
                        }
                        // These buttons appear only once a profile exists; each takes an action
                        // object built from one dialog's MutableState, and the matching dialog
                        // below is shown whenever that flag is true.
                        TextButton(onClick = ShowPinMemoryAction(showPinMemoryDelegate)) { Text("📌记一条") }
                        TextButton(onClick = ShowCorrectionAction(showCorrectionDelegate)) { Text("纠正") }
                        TextButton(onClick = ShowClearConfirmAction(showClearConfirmDelegate)) { Text("清空") }
                    }
                },
            )
        },
    ) { innerPadding ->
        when {
            // Setup also acts as the first-run screen: without a profile, chat can't be reached
            // whatever showSetup says, and the top-bar actions are hidden.
            vmState.showSetup || vmState.profile == null -> {
                Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.TopStart) {
                    // Location permission and logo picking go through the activity-result
                    // launchers above, so SetupScreen only receives callbacks and the current
                    // grant flag.
                    SetupScreen(
                        state = vmState,
                        onConfig = vm::updateConfig,
                        onIntake = vm::updateIntake,
                        onCompile = { vm.saveAndCompile(appContext) },
                        locationGranted = locationGranted,
                        onAskLocation = {
                            locationPermissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        },
                        onPickLogo = { pickImage.launch(arrayOf("image/*")) },
                        onCloseSetup = { vm.setShowSetup(false) },
                        onRollback = vm::rollbackTo,
                        onDeleteMemory = vm::deleteMemory,
                    )
                }
            }
            else -> {
                // Send and retry get the context from the composition; draft edits and stop go
                // straight to the view model.
                ChatScreen(
                    vmState = vmState,
                    innerPadding = innerPadding,
                    onDraft = vm::updateDraft,
                    onSend = { vm.sendMessage(appContext) },
                    onStop = vm::stopReply,
                    onRetry = { vm.retryLastMessage(appContext) },
                )
            }
        }
    }

    // Emitted after the Scaffold, so it draws over both setup and chat while the view model
    // reports compiling.
    if (vmState.compiling) CompilingOverlay()

    if (showClearConfirm) {
        // The confirm slot holds only a cancel button; the three forgetting levels are buttons in
        // the dialog body, each calling clearChat with its own mode and then closing the dialog.
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                TextButton(onClick = { showClearConfirm = false }) { Text("取消") }
            },
            title = { Text("清空聊天记录") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("请选择要让 App 忘记到什么程度：")
                    TextButton(
                        onClick = {
                            vm.clearChat(ClearChatMode.VISIBLE_ONLY)
                            showClearConfirm = false
                        },
                    ) {
                        Text("只清空聊天记录（保留已记下的偏好/关系）")
                    }
                    TextButton(
                        onClick = {
                            vm.clearChat(ClearChatMode.WITH_AUTO_MEMORY)
                            showClearConfirm = false
                        },
                    ) {
                        Text("全部忘记，重新开始")
                    }
                    TextButton(
                        onClick = {
                            vm.clearChat(ClearChatMode.WITH_SUMMARY)
                            showClearConfirm = false
                        },
                    ) {
                        Text("忘记记忆但保留档案")
                    }
                }
            },
        )
    }

    if (showCorrection) {
        // Confirming passes the current draft text to applyCorrection and hides the dialog; an
        // outside tap and the cancel button both use a close action built from the same visibility
        // state, without applying anything.
        AlertDialog(
            onDismissRequest = CloseCorrectionAction(showCorrectionDelegate),
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.applyCorrection(correctionDraft)
                        showCorrection = false
                    },
                ) { Text("纠正") }
            },
            dismissButton = {
                TextButton(onClick = CloseCorrectionAction(showCorrectionDelegate)) { Text("取消") }
            },
            title = { Text("纠正一次") },
            text = {
                OutlinedTextField(
                    value = correctionDraft,
                    onValueChange = CorrectionDraftChangeAction(correctionDraftDelegate),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("哪里不对？告诉 TA 一次就够") },
                    minLines = 3,
                )
            },
        )
    }

    if (showPinMemory) {
        // Unlike the correction dialog, confirm doesn't call the view model inline: it builds a
        // save action from the view model, the draft state and the visibility state, while
        // dismissal and cancel share the close action.
        AlertDialog(
            onDismissRequest = PinMemoryCloseAction(showPinMemoryDelegate),
            confirmButton = {
                TextButton(onClick = PinMemorySaveAction(vm, pinDraftDelegate, showPinMemoryDelegate)) { Text("记住") }
            },
            dismissButton = {
                TextButton(onClick = PinMemoryCloseAction(showPinMemoryDelegate)) { Text("取消") }
            },
            title = { Text("记一条新记忆") },
            text = {
                OutlinedTextField(
                    value = pinDraft,
                    onValueChange = PinDraftChangeAction(pinDraftDelegate),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("告诉 TA 你想让 TA 记住的事") },
                    minLines = 2,
                )
            },
        )
    }
}
