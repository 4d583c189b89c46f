/*
 * Hosts the app's one activity. It creates the AppRepository, publishes it as the global instance,
 * starts text-to-speech on the shared MainViewModel and builds the whole Compose UI. Until
 * authState is "done" the UI shows the welcome, login and subscription screens. After that it
 * shows a right-to-left navigation drawer over a background layer, with the screen named by
 * currentScreen on top. Repository flows, a broadcast receiver, a lifecycle observer and deep
 * links all write into the same remembered MutableState holders, and those holders are also passed
 * to top-level helper functions so they can change the UI state.
 */
package com.renvidor.myapplication

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import coil.compose.AsyncImage
import com.renvidor.myapplication.data.AppRepository
import com.renvidor.myapplication.models.ConfiguredSymbol
import com.renvidor.myapplication.ui.AppSidebar
import com.renvidor.myapplication.ui.LicenseKeyDialog
import com.renvidor.myapplication.ui.LoginScreen
import com.renvidor.myapplication.ui.MetaTraderLoginScreen
import com.renvidor.myapplication.ui.OverlayPermissionScreen
import com.renvidor.myapplication.ui.QuotesScreen
import com.renvidor.myapplication.ui.SettingsScreen
import com.renvidor.myapplication.ui.SubscriptionPopup
import com.renvidor.myapplication.ui.WelcomeScreen
import com.renvidor.myapplication.ui.home.HomeView
import com.renvidor.myapplication.ui.home.VideoBackground
import com.renvidor.myapplication.ui.theme.MyApplicationTheme
import com.renvidor.myapplication.ui.theme.BloodRed
import kotlinx.coroutines.launch

/**
 * The view model is the shared MainViewModel.INSTANCE rather than one scoped to this activity, so
 * its values stay in place when the activity is recreated.
 */
class MainActivity : ComponentActivity() {
    val mainViewModel: MainViewModel = MainViewModel.INSTANCE
    /**
     * lateinit: assigned first thing in onCreate, and every later use (composition, onResume)
     * depends on that order; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var repository: AppRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = AppRepository(this)
        // Each onCreate, including one after a configuration change, replaces the global instance
        // with a new repository bound to the new activity.
        AppRepository.INSTANCE = repository // Set the global instance
        // Paired with shutdownTts in onDestroy, so every activity instance starts and stops speech
        // once on the shared view model.
        mainViewModel.initTts(this)
        enableEdgeToEdge()
        
        // Covers a payment link the activity was launched with; onNewIntent covers links that
        // arrive while it is already running.
        handleIntent(intent)

        setContent {
            val savedEmail = repository.savedEmail
            val savedMentor = repository.savedMentorId ?: ""
            val authStateState = remember { mutableStateOf(if (savedEmail.isNullOrBlank()) "welcome" else "done") }
            var authState by authStateState
            // Each holder is kept as a val next to its delegate so the holder itself can be passed
            // to helper functions that write back into it.
            val currentScreenState = remember { mutableStateOf("dashboard") }
            var currentScreen by currentScreenState
            val showLicenseModalState = remember { mutableStateOf(false) }
            var showLicenseModal by showLicenseModalState
            val showSubscriptionPopupState = remember { mutableStateOf(false) }
            var showSubscriptionPopup by showSubscriptionPopupState
            // Pending values start from the saved account, so the resume recheck and the payment
            // link handler have something to send before the login form is submitted again.
            val pendingEmailState = remember { mutableStateOf(savedEmail ?: "") }
            var pendingEmail by pendingEmailState
            val pendingMentorIdState = remember { mutableStateOf(savedMentor) }
            var pendingMentorId by pendingMentorIdState

            // Session Monitoring
            val licenseDataState = repository.licenseData.collectAsState()
            // The State object goes to applyLicenseData, while the delegated value serves as the
            // key of the license effect below.
            val licenseData by licenseDataState
            val mtAccountState = repository.mtAccount.collectAsState()
            val mtAccount by mtAccountState

            // Runs once. The authState test is true only when a saved email was found, so a fresh
            // install makes no network check here.
            LaunchedEffect(Unit) {
                if (savedEmail != null && authState == "done") {
                    repository.checkSubscription(savedMentor, savedEmail)
                }
            }

            // Restarts each time the repository publishes a different account value. The license
            // is synced only for a non-null account, so when the account is cleared only
            // mtAccountDetected runs.
            LaunchedEffect(mtAccount) {
                mtAccountDetected(this@MainActivity, mtAccountState)
                if (mtAccount != null) {
                    repository.syncLicense()
                }
            }

            // Keyed on Unit, so it runs once per composition. onResume syncs again on every return
            // to the foreground.
            LaunchedEffect(Unit) {
                repository.syncLicense()
            }

            // Moves to the quotes screen when the flag becomes true and resets the flag, so the
            // page can be requested again.
            LaunchedEffect(mainViewModel.showQuotesPage) {
                quotesPageReset(this@MainActivity, currentScreenState)
            }

            // Payment return deep link
            LaunchedEffect(Unit) {
                // A link with "success" re-checks the pending email and mentor while sign-in is
                // still pending. Nothing happens when pendingEmail is empty, which is the case for
                // a fresh user who has not submitted the login form yet.
                deepLinkListener(this@MainActivity, authStateState, pendingEmailState, pendingMentorIdState, showSubscriptionPopupState)
            }

            // Read at first composition and refreshed on each ON_RESUME, because the user grants
            // this permission in system settings, outside the app.
            val hasOverlayPermissionState = remember { mutableStateOf(Settings.canDrawOverlays(this@MainActivity)) }
            var hasOverlayPermission by hasOverlayPermissionState
            // Below Android 13 (TIRAMISU) notifications need no runtime grant, so the value starts
            // as true and the request in the observer never fires.
            var hasNotificationPermission by remember {
                mutableStateOf(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                    } else {
                        true
                    }
                )
            }
            // Only remembered, so it starts as false again when the activity is recreated, and the
            // request can run once more then.
            var notificationPermissionRequested by remember { mutableStateOf(false) }
            // The callback only stores the grant result. Nothing else waits for it.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                hasNotificationPermission = isGranted
            }

            // Keyed on Unit, so the receiver and the observer are added once and removed together
            // when this content leaves composition.
            DisposableEffect(Unit) {
                // Any broadcast that matches the filter counts as success. The receiver reads
                // nothing from the intent; it hides the popup and marks the user signed in.
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        showSubscriptionPopup = false
                        authState = "done"
                    }
                }
                val filter = IntentFilter("com.renvidor.myapplication.SUBSCRIPTION_VERIFIED")
                // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this
                // receiver.
                ContextCompat.registerReceiver(this@MainActivity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        hasOverlayPermission = Settings.canDrawOverlays(this@MainActivity)
                        // The notification permission is requested on the first resume only, so a
                        // denial is not met with the dialog again each time the activity comes back.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission && !notificationPermissionRequested) {
                            notificationPermissionRequested = true
                            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        // Uses the savedEmail and savedMentor captured at first composition, not
                        // the pending pair, and discards the Boolean result.
                        lifecycleScope.launch {
                            if (!savedEmail.isNullOrBlank()) {
                                repository.checkSubscription(savedMentor, savedEmail)
                            }
                        }
                        // The pending pair is rechecked only while the popup is showing. A true
                        // result closes the popup and completes sign-in; a false one leaves both
                        // unchanged.
                        if (showSubscriptionPopup && pendingEmail.isNotEmpty()) {
                            lifecycleScope.launch {
                                if (repository.checkSubscription(pendingMentorId, pendingEmail)) {
                                    showSubscriptionPopup = false
                                    authState = "done"
                                }
                            }
                        }
                    }
                }
                lifecycle.addObserver(observer)
                // The observer comes off before the receiver is unregistered, so no resume
                // callback can run against a torn-down effect.
                onDispose {
                    lifecycle.removeObserver(observer)
                    unregisterReceiver(receiver)
                }
            }

            // Keyed on licenseData. A non-null license clears the view model's modal flag; the
            // local showLicenseModal flag is left to validateLicenseKey or the dialog's close
            // button.
            LaunchedEffect(licenseData) {
                applyLicenseData(licenseDataState)
                if (licenseData != null) {
                    mainViewModel.isLicenseModalOpen = false
                }
            }

            // Runs once per composition. onResume repeats the sync each time the activity comes
            // back to the foreground.
            LaunchedEffect(Unit) {
                repository.syncMTAccount()
            }

            LaunchedEffect(Unit) {
                loadCustomBackground(this@MainActivity)
            }

            // Shared by the sidebar's close callback and the dashboard's menu button. open and
            // close are suspend functions, so both callers launch them in scope.
            val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
            // Tied to this composition, so coroutines started from button callbacks are cancelled
            // when the content leaves.
            val scope = rememberCoroutineScope()

            // The auth screens always use BloodRed. The user's theme color applies only after
            // sign-in.
            MyApplicationTheme(if (authState != "done") BloodRed else mainViewModel.themeColor) {
                if (authState != "done") {
                    // Values with no branch fall to else and draw no screen, but the subscription
                    // popup below can still appear over the empty area.
                    when (authState) {
                        "loading" -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = BloodRed)
                            }
                        }
                        "welcome" -> WelcomeScreen(
                            onContinue = { authState = "login" }
                        )
                        "login" -> {
                            // Remembered inside the "login" branch, so leaving the screen discards
                            // the spinner and the error text, and coming back starts them fresh.
                            var isLoading by remember { mutableStateOf(false) }
                            var loginError by remember { mutableStateOf("") }
                            LoginScreen(
                                onLogin = { mentorId, email ->
                                    scope.launch {
                                        isLoading = true
                                        loginError = ""
                                        // Stored before the check, so the popup, the resume
                                        // recheck and the retry service all use the address just
                                        // entered, even if the check throws.
                                        pendingEmail = email
                                        pendingMentorId = mentorId
                                        try {
                                            // A true result finishes sign-in and false opens the
                                            // subscription popup. An exception keeps the user on
                                            // the form and shows its message.
                                            if (repository.checkSubscription(mentorId, email)) {
                                                authState = "done"
                                            } else {
                                                showSubscriptionPopup = true
                                            }
                                        } catch (e: Exception) {
                                            // A null exception message falls back to a fixed
                                            // Arabic text.
                                            loginError = e.message ?: "حدث خطأ"
                                        } finally {
                                            // In finally, so the spinner stops on success, on
                                            // false and on an exception alike.
                                            isLoading = false
                                        }
                                    }
                                },
                                onBack = { authState = "welcome" },
                                error = loginError,
                                isLoading = isLoading
                            )
                        }
                        else -> {}
                    }

                    // The popup is drawn here and again in the signed-in tree, because the flag
                    // can be true whichever side of the authState split is showing.
                    if (showSubscriptionPopup) {
                        SubscriptionPopup(
                            email = pendingEmail,
                            onClose = { showSubscriptionPopup = false },
                            onSubscribe = {
                                scope.launch {
                                    // The holders are passed rather than their values, so the
                                    // helper can close the popup and change authState directly.
                                    checkSubscriptionAfterPayment(this@MainActivity, pendingMentorIdState, pendingEmailState, showSubscriptionPopupState, authStateState)
                                }
                            },
                            onRetry = {
                                val intent = Intent(this@MainActivity, SubscriptionVerificationService::class.java).apply {
                                    // The pending pair goes to the service as the "email" and
                                    // "mentor_id" extras, read at the moment Retry is tapped.
                                    putExtra("email", pendingEmail)
                                    putExtra("mentor_id", pendingMentorId)
                                }
                                startService(intent)
                            }
                        )
                    }
                } else {
                    // Rtl here places the drawer on the right edge. The drawer and the main
                    // content each switch back to Ltr so their own layouts are not mirrored.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                        // Swipe gestures are off on the MetaTrader and overlay-permission screens.
                        // The drawer then opens only through the dashboard's menu callback, which
                        // those screens do not show.
                        ModalNavigationDrawer(
                            drawerState = drawerState,
                            gesturesEnabled = currentScreen != "metatrader" && currentScreen != "overlay_permission",
                            scrimColor = Color.Black.copy(alpha = 0.6f),
                            drawerContent = {
                                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                                    AppSidebar(
                                        currentScreen = currentScreen,
                                        onNavigate = { currentScreen = it },
                                        hideHero = mainViewModel.hideHeroImage,
                                        onToggleHide = { mainViewModel.hideHeroImage = it },
                                        onOpenActivate = { showLicenseModal = true },
                                        onOpenChartAnalyzer = { mainViewModel.showChartAnalyzer = true },
                                        onClose = { scope.launch { drawerState.close() } },
                                        isTradeServiceRunning = mainViewModel.isTradeServiceRunning,
                                        onStopTrade = { mainViewModel.isTradeServiceRunning = false }
                                    )
                                }
                            }
                        ) {
                            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                                Scaffold(modifier = Modifier.fillMaxSize(), containerColor = Color.Black) { innerPadding ->
                                    Box(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
                                        
                                        // The when below checks these in order: "robot" uses the
                                        // selected EA's image, "custom" needs a non-null URI, and
                                        // any mode starting with "video" plays a raw resource.
                                        // "custom" with a null URI reaches the "video" test, fails
                                        // it and ends in else, leaving only the Scaffold's black.
                                        val bgMode = mainViewModel.backgroundMode
                                        val customBgUriStr = mainViewModel.customBgUri
                                        
                                        // --- Global Background Layer ---
                                        when {
                                            bgMode == "robot" -> {
                                                // With no selected EA this mode draws nothing but
                                                // the black container.
                                                mainViewModel.selectedEA?.let { ea ->
                                                    AsyncImage(
                                                        model = ea.image,
                                                        contentDescription = null,
                                                        contentScale = ContentScale.Crop,
                                                        modifier = Modifier.fillMaxSize()
                                                    )
                                                }
                                            }
                                            // customBgIsVideo alone decides between the video
                                            // player and the image loader. The URI string is
                                            // parsed only for the video path, because AsyncImage
                                            // takes the string as its model.
                                            bgMode == "custom" && customBgUriStr != null -> {
                                                if (mainViewModel.customBgIsVideo) {
                                                    val videoUri = Uri.parse(customBgUriStr)
                                                    VideoBackground(uri = videoUri)
                                                } else {
                                                    AsyncImage(
                                                        model = customBgUriStr,
                                                        contentDescription = null,
                                                        contentScale = ContentScale.Crop,
                                                        modifier = Modifier.fillMaxSize()
                                                    )
                                                }
                                            }
                                            bgMode.startsWith("video") -> {
                                                // Looks up a raw resource whose name equals the
                                                // whole mode string. For example, mode "video2"
                                                // needs a raw resource named video2; if none exists,
                                                // the lookup returns 0 and no video is drawn.
                                                val resId = resources.getIdentifier(bgMode, "raw", packageName)
                                                if (resId != 0) {
                                                    // Builds an android.resource URI from the package
                                                    // name and the numeric id so VideoBackground can
                                                    // stream the bundled file.
                                                    val uri = Uri.parse("android.resource://$packageName/$resId")
                                                    VideoBackground(uri = uri)
                                                }
                                            }
                                            else -> { /* Solid color handled by Scaffold containerColor */ }
                                        }

                                        // Overlay tint for better readability
                                        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)))

                                        // --- Screen Content ---
                                        when (currentScreen) {
                                            "dashboard" -> {
                                                // The dashboard is the only screen given a way to
                                                // open the drawer by button.
                                                HomeView(
                                                    viewModel = mainViewModel,
                                                    onOpenMenu = { scope.launch { drawerState.open() } }
                                                )
                                            }

                                            "settings" -> SettingsScreen(
                                                viewModel = mainViewModel,
                                                onActivate = { showLicenseModal = true }
                                            )
                                            "metatrader" -> MetaTraderLoginScreen(
                                                onLogin = { user, pass, server ->
                                                    scope.launch {
                                                        // Credentials go straight to connectToMetaTrader
                                                        // together with this activity; the screen itself
                                                        // stays open.
                                                        connectToMetaTrader(this@MainActivity, user, pass, server)
                                                    }
                                                },
                                                onBack = { currentScreen = "dashboard" },
                                                savedLogin = repository.getSavedMTLogin(),
                                                savedPass = repository.getSavedMTPass(),
                                                savedServer = repository.getSavedMTServer(),
                                                mtAccount = mtAccount
                                            )
                                            "quotes" -> QuotesScreen(
                                                selectedSymbols = mainViewModel.selectedEA?.allowedSymbols ?: emptyList(),
                                                finalSymbolsList = mainViewModel.selectedEA?.symbols ?: emptyList(),
                                                onUpdateLocal = { name, lot, count ->
                                                    mainViewModel.selectedEA?.let { ea ->
                                                        val sections = ea.allowedSymbols.toMutableList()
                                                        // Removing by name and then adding keeps each name
                                                        // once, so an update replaces an entry instead of
                                                        // duplicating it. The updated symbol moves to the
                                                        // end: updating B in [A, B, C] gives [A, C, B].
                                                        sections.removeAll { it.name == name }
                                                        sections.add(ConfiguredSymbol(name, lot, count))
                                                        mainViewModel.updateAllowedSymbols(sections)
                                                    }
                                                },
                                                onRemoveLocal = { name ->
                                                    mainViewModel.selectedEA?.let { ea ->
                                                        val sections = ea.allowedSymbols.toMutableList()
                                                        // Removing a name that is not in the list leaves it
                                                        // unchanged, but updateAllowedSymbols is still
                                                        // called with the copy.
                                                        sections.removeAll { it.name == name }
                                                        mainViewModel.updateAllowedSymbols(sections)
                                                    }
                                                },
                                                onBack = { currentScreen = "dashboard" }
                                            )
                                            "overlay_permission" -> OverlayPermissionScreen(onOpenSettings = {
                                                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                                                startActivity(intent)
                                                currentScreen = "dashboard"
                                            })
                                            else -> {}
                                        }

                                        // Either flag opens the dialog. Closing clears both, so
                                        // neither one reopens it at once.
                                        if (showLicenseModal || mainViewModel.isLicenseModalOpen) {
                                            LicenseKeyDialog(
                                                onActivate = { key -> 
                                                    scope.launch {
                                                        // Only a valid key closes the dialog. On failure
                                                        // the dialog stays open and the error is toasted.
                                                        validateLicenseKey(key, showLicenseModalState)
                                                    }
                                                },
                                                onClose = { 
                                                    showLicenseModal = false 
                                                    mainViewModel.isLicenseModalOpen = false
                                                }
                                            )
                                        }

                                        // Same popup and callbacks as in the sign-in tree, so
                                        // subscription state stays reachable after sign-in.
                                        if (showSubscriptionPopup) {
                                            SubscriptionPopup(
                                                email = pendingEmail,
                                                onClose = { showSubscriptionPopup = false },
                                                onSubscribe = {
                                                    scope.launch {
                                                        checkSubscriptionAfterPayment(this@MainActivity, pendingMentorIdState, pendingEmailState, showSubscriptionPopupState, authStateState)
                                                    }
                                                },
                                                onRetry = {
                                                    val intent = Intent(this@MainActivity, SubscriptionVerificationService::class.java).apply {
                                                        putExtra("email", pendingEmail)
                                                        putExtra("mentor_id", pendingMentorId)
                                                    }
                                                    startService(intent)
                                                }
                                            )
                                        }

                                        // Reading the flag into a key restarts the effect each
                                        // time it flips, and also on the first composition of the
                                        // signed-in tree. The overlay and screen holders let the
                                        // helper switch to the permission screen.
                                        val tradeServiceRunning = mainViewModel.isTradeServiceRunning
                                        LaunchedEffect(tradeServiceRunning) {
                                            stopOrStartTradeService(this@MainActivity, tradeServiceRunning, hasOverlayPermissionState, currentScreenState)
                                        }
                                        
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Starts the floating bot, or asks for the overlay permission first
    fun startBot(hasOverlayPermission: MutableState<Boolean>, currentScreen: MutableState<String>) {
        // Without overlay permission the service is not started. The UI switches to the screen
        // that links to the system overlay settings.
        if (!hasOverlayPermission.value) {
            currentScreen.value = "overlay_permission"
        } else {
            val serviceIntent = Intent(this, FloatingBotService::class.java)
            // startForegroundService exists from API 26 (O); earlier versions have only
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Resyncs on every return to the foreground, on top of the subscription and permission
        // checks the Compose observer runs on ON_RESUME.
        lifecycleScope.launch {
            repository.syncLicense()
            repository.syncMTAccount()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this link rather than the one the activity
        // was launched with.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val data = intent?.data
        // Only links whose scheme and host match this pair are forwarded. Other links, and intents
        // with no data, are ignored.
        if (data != null && data.scheme == "tradenest" && data.host == "payfast") {
            lifecycleScope.launch {
                // emit is a suspend call, so it is launched in lifecycleScope; deepLinkListener in
                // the composition receives these events.
                mainViewModel.deepLinkEvent.emit(data)
            }
        }
    }

    override fun onDestroy() {
        // Shut down before super.onDestroy. Because the view model is shared, a recreated activity
        // calls initTts on it again in its own onCreate.
        mainViewModel.shutdownTts()
        super.onDestroy()
    }
}
