/*
 * Holds the app's screen state as Compose state and runs two trading flows on a MainScope, both of
 * which end in sendMT5Order. Screens share the single INSTANCE, and setters persist through
 * AppRepository.INSTANCE when it exists. In the scanner flow, setScannerImage stores the image,
 * and analyzeChart then sends it for analysis and launches executeScannerAutoTrade on a BUY or
 * SELL reply. In the polling flow, toggleTradeService starts a loop that calls pollSignals every
 * five seconds, and each accepted signal runs executeTradeSequence inline. processedSignalIds and
 * symbolTradeCounts carry over between polls, so a signal is not traded twice and each symbol
 * stays within its maxTrades limit.
 */
package com.renvidor.myapplication

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvidor.myapplication.api.AnalyzeRequest
import com.renvidor.myapplication.api.AnalyzeResponse
import com.renvidor.myapplication.api.ApiService
import com.renvidor.myapplication.api.LicenseResponse
import com.renvidor.myapplication.api.MtApiService
import com.renvidor.myapplication.api.NewsItem
import com.renvidor.myapplication.api.ReadSignalRequest
import com.renvidor.myapplication.api.TradeSignal
import com.renvidor.myapplication.data.AppRepository
import com.renvidor.myapplication.models.ConfiguredSymbol
import com.renvidor.myapplication.models.EA
import com.renvidor.myapplication.models.LogEntry
import com.renvidor.myapplication.models.LogType
import com.renvidor.myapplication.ui.theme.ThemeConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class MainViewModel {
    /**
     * The `!!` throws while the shared instance is built if ThemeConfig.map has no "WHITE" entry;
     * loadCustomBackground later replaces this with the saved theme.
     */
    var themeColor by mutableStateOf(ThemeConfig.map["WHITE"]!!)
    var interfaceMode by mutableStateOf("card")
    
    var selectedEA by mutableStateOf<EA?>(null)
    var neonBrightness by mutableFloatStateOf(1f)
    var hideHeroImage by mutableStateOf(false)
    
    /**
     * Read by the poll loop and checked again inside the per-signal and per-trade loops, so
     * switching it off stops work between steps rather than only between polls.
     */
    var isTradeServiceRunning by mutableStateOf(false)
    /**
     * Set to true for the length of executeTradeSequence, and cleared when an order fails or all
     * trades finish.
     */
    var isSignalActive by mutableStateOf(false)
    
    var showChartAnalyzer by mutableStateOf(false)
    /**
     * Kept exactly as given, including any data-URI prefix; analyzeChart sends this raw string,
     * while only the preview bitmap uses the stripped form.
     */
    var scannerImageBase64 by mutableStateOf<String?>(null)
    var scannerBitmap by mutableStateOf<Bitmap?>(null)
    var scannerResult by mutableStateOf<AnalyzeResponse?>(null)
    var selectedScannerSymbol by mutableStateOf("XAUUSD")
    /**
     * The lot size and trade count are kept as text from the input fields and parsed in
     * analyzeChart, which falls back to 0.01 and 1 when they don't parse.
     */
    var scannerLotSize by mutableStateOf("0.01")
    var scannerNumTrades by mutableStateOf("1")
    var selectedScannerSession by mutableStateOf("ANY")
    var selectedScannerMode by mutableStateOf("DAY TRADE")
    var isAnalyzingChart by mutableStateOf(false)

    var showQuotesPage by mutableStateOf(false)
    var isLicenseModalOpen by mutableStateOf(false)

    /**
     * replay = 1 keeps the last Uri, so a collector that subscribes after the emit still receives
     * it.
     */
    val deepLinkEvent = MutableSharedFlow<Uri>(replay = 1)

    val forexNews = mutableStateListOf<NewsItem>()
    var isFetchingNews by mutableStateOf(false)

    var autoPilotStatus by mutableStateOf<String?>(null)
    
    var backgroundMode by mutableStateOf("robot")
    var customBgUri by mutableStateOf<String?>(null)
    var customBgIsVideo by mutableStateOf(false)

    var isMTAccountConnected by mutableStateOf(false)

    val eas = mutableStateListOf<EA>()
    val tradeLogs = mutableStateListOf<LogEntry>()
    
    /**
     * IDs of signals already handled; each update assigns a new immutable set so Compose sees the
     * change. It is restored in loadCustomBackground and saved through saveProcessedSignalIds.
     */
    private var processedSignalIds by mutableStateOf(setOf<Int>())

    private val api = ApiService.create()
    private val mtApi = MtApiService.create()
    private var signalPollJob: Job? = null
    /**
     * Maps a configured symbol name to the total of maxTrades already started since the service
     * was last switched on. It is cleared only in toggleTradeService and grows only in
     * pollSignals.
     */
    private val symbolTradeCounts = mutableMapOf<String, Int>()
    /**
     * MainScope runs on the main dispatcher with a SupervisorJob, so one failed child coroutine
     * does not cancel the poll loop or the other launches.
     */
    private val viewModelScopeCompat = MainScope()
    private var tts: TextToSpeech? = null
    private var isTtsReady = false

    companion object {
        /**
         * Created eagerly when the class loads, and it is the shared object that the rest of the
         * app reads and writes.
         */
        val INSTANCE = MainViewModel()
        val ALL_SYMBOLS = listOf("XAUUSD", "EURUSD", "GBPUSD", "USDJPY", "USDCAD")
    }

    /**
     * Creates the engine only once, and readiness is set later in the init callback. Any speak
     * call made before that callback succeeds is silently dropped.
     */
    fun initTts(context: Context) {
        if (tts == null) {
            tts = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    tts?.setLanguage(Locale.US)
                    isTtsReady = true
                }
            }
        }
    }

    fun speak(text: String) {
        if (isTtsReady) {
            // QUEUE_FLUSH discards any speech still pending, so a new welcome cuts off the one
            // before it.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        }
    }

    /**
     * Resets both the engine and the ready flag, so a later initTts call builds a new engine.
     */
    fun shutdownTts() {
        tts?.stop()
        tts?.shutdown()
        tts = null
        isTtsReady = false
    }

    /**
     * Starting clears the logs and per-symbol counts, so trade limits apply per run of the
     * service. Stopping cancels the poll job, including any trade sequence running inside it.
     */
    fun toggleTradeService() {
        isTradeServiceRunning = !isTradeServiceRunning
        if (isTradeServiceRunning) {
            tradeLogs.clear()
            symbolTradeCounts.clear()
            startSignalPolling()
        } else {
            stopSignalPolling()
        }
    }

    /**
     * If the removed EA was selected, selection falls to the first remaining EA, or to null.
     * Polling stops once none are left, because pollSignals returns early without a selected EA
     * anyway.
     */
    fun removeEA(ea: EA) {
        eas.remove(ea)
        if (selectedEA?.id == ea.id) {
            selectedEA = eas.firstOrNull()
        }
        if (eas.isEmpty()) {
            isTradeServiceRunning = false
            stopSignalPolling()
        }
    }

    fun selectEA(ea: EA) {
        selectedEA = ea
        speak("hi user welcome to ${ea.name} where financial freedom wealth is made powered and hosted by harborpointea")
    }

    /**
     * Does nothing when no EA is selected. The list is saved under the EA's name, which is the key
     * updateLicenseData uses to read it back through loadAllowedSymbols.
     */
    fun updateAllowedSymbols(symbols: List<ConfiguredSymbol>) {
        val current = selectedEA ?: return
        val updated = current.copy(allowedSymbols = symbols)
        selectedEA = updated
        AppRepository.INSTANCE?.saveAllowedSymbols(current.name, symbols)
    }

    fun setCustomBackground(uri: String, isVideo: Boolean) {
        customBgUri = uri
        customBgIsVideo = isVideo
        AppRepository.INSTANCE?.saveCustomBackground(uri, isVideo)
    }

    /**
     * Restores the background, the processed signal IDs, the theme and the interface mode in one
     * pass; without a repository, nothing changes. An unknown saved theme name falls back to
     * WHITE.
     */
    fun loadCustomBackground() {
        AppRepository.INSTANCE?.let { repo ->
            customBgUri = repo.getCustomBackgroundUri()
            customBgIsVideo = repo.isCustomBackgroundVideo()
            backgroundMode = repo.getBackgroundMode()
            processedSignalIds = repo.getProcessedSignalIds()
            
            // Load theme config
            val themeName = repo.getThemeName()
            themeColor = ThemeConfig.map[themeName] ?: ThemeConfig.map["WHITE"]!!
            interfaceMode = repo.getInterfaceMode()
        }
    }

    fun setScannerImage(base64: String) {
        scannerImageBase64 = base64
        // Decode for UI preview
        try {
            // Strips a data-URI header, so "data:image/png;base64,AAAA" becomes "AAAA"; a bare
            // base64 string passes through unchanged.
            val cleanBase64 = if (base64.contains("base64,")) base64.substringAfter("base64,") else base64
            val bytes = Base64.decode(cleanBase64, Base64.DEFAULT)
            // decodeByteArray returns null for bytes that aren't an image, which clears the
            // preview. Malformed base64 throws instead, and the catch below leaves the old bitmap
            // in place.
            scannerBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error decoding scanner image", e)
        }
    }

    fun analyzeChart() {
        // Without a stored image this does nothing, and the analyzing flag is never set.
        val imageData = scannerImageBase64 ?: return
        isAnalyzingChart = true
        // The old result is cleared first, so the UI cannot show a stale answer while the request
        // is running.
        scannerResult = null
        viewModelScopeCompat.launch {
            try {
                Log.d("MainViewModel", "Analyzing chart: ${selectedScannerSymbol}, session: ${selectedScannerSession}")
                // The timeframe is always sent as H1, whatever the chart shows; the symbol,
                // session and mode come from the scanner fields.
                val response = api.analyzeChart(
                    AnalyzeRequest(
                        imageBase64 = imageData,
                        symbol = selectedScannerSymbol,
                        timeframe = "H1",
                        userPrompt = "ACT AS INSTITUTIONAL TRADER. Analyze chart for $selectedScannerSymbol. Session: $selectedScannerSession. Mode: $selectedScannerMode. USE EVERY AVAILABLE STRATEGY AND INDICATOR (SMC, ICT, Price Action, RSI, MACD, Order Blocks, FVG, etc.). YOU MUST PROVIDE: 1. DIRECTION (BUY/SELL/NEUTRAL). 2. CONFIDENCE (1-99 as integer). 3. ANALYSIS TEXT. Be very decisive. Avoid NEUTRAL if possible.",
                        session = selectedScannerSession,
                        mode = selectedScannerMode
                    )
                )
                Log.d("MainViewModel", "Scanner Response: success=${response.success}, direction=${response.direction}")
                scannerResult = response

                // If AI returned BUY or SELL, trigger the trade sequence automatically
                if (response.success && (response.direction == "BUY" || response.direction == "SELL")) {
                    // Bad input falls back rather than failing: a lot of "abc" becomes 0.01, and a
                    // count of "" becomes 1.
                    val lot = scannerLotSize.toDoubleOrNull() ?: 0.01
                    val count = scannerNumTrades.toIntOrNull() ?: 1
                    val targetSymbol = selectedScannerSymbol
                    val botName = selectedEA?.name ?: "AI SCANNER"

                    autoPilotStatus = "AUTOPILOT · $targetSymbol $count ${if (response.direction == "BUY") "Buy" else "Sell"} open — waiting for next signal"

                    // Notify
                    try {
                        AppRepository.INSTANCE?.sendNotification(
                            "🤖 AI SCANNER SIGNAL",
                            "${response.direction} $targetSymbol · Confidence ${response.confidence}%"
                        )
                    } catch (e: Exception) { Log.e("MainViewModel", "Notification failed", e) }

                    // Orders run in their own coroutine, so the finally block clears
                    // isAnalyzingChart as soon as the analysis returns, without waiting for the
                    // trades.
                    viewModelScopeCompat.launch {
                        executeScannerAutoTrade(response, lot, count, targetSymbol, botName)
                    }
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Analysis failed", e)
                // Turns the failure into an unsuccessful response that carries only the exception
                // message, so the UI can show it in the same place as a real result.
                scannerResult = AnalyzeResponse(false, null, null, null, null, null, null, null, e.message)
            } finally {
                isAnalyzingChart = false
            }
        }
    }

    /**
     * Keeps at most 100 entries; the 101st add drops the oldest one at index 0.
     */
    fun addLog(entry: LogEntry) {
        tradeLogs.add(entry)
        if (tradeLogs.size > 100) {
            tradeLogs.removeAt(0)
        }
    }

    fun fetchForexNews() {
        isFetchingNews = true
        viewModelScopeCompat.launch {
            try {
                val response = api.getForexNews()
                // When success is false, or the call throws, the previous news list is left as it
                // was.
                if (response.success) {
                    forexNews.clear()
                    forexNews.addAll(response.news)
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Failed to fetch news", e)
            } finally {
                isFetchingNews = false
            }
        }
    }

    private fun startSignalPolling() {
        // Cancelling any previous job first ensures that only one poll loop runs at a time.
        signalPollJob?.cancel()
        signalPollJob = viewModelScopeCompat.launch {
            runSniperInitSequence()
            while (isTradeServiceRunning) {
                try {
                    pollSignals()
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Signal poll failed", e)
                }
                // The 5-second wait starts after pollSignals returns, so trade sequences run
                // inside a poll stretch the real interval. Cancellation also takes effect at this
                // delay.
                delay(5000)
            }
        }
    }

    private fun stopSignalPolling() {
        signalPollJob?.cancel()
        signalPollJob = null
    }

    private suspend fun runSniperInitSequence() {
        // The timestamp is taken once, so every line of the sequence shows the same time.
        val timeStamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        addLog(LogEntry(">> Opening MT5", timeStamp, LogType.INFO))
        delay(400)
        addLog(LogEntry("# Initializing MT5", timeStamp, LogType.INFO))
        delay(400)
        addLog(LogEntry(">> Accepting Disclaimer.", timeStamp, LogType.INFO))
        delay(400)

        // An unlinked account only ends this sequence; the poll loop still runs, and
        // executeTradeSequence checks the link again before each order.
        if (!isMTAccountConnected) {
            addLog(LogEntry(">> Please link account in Metatrader.", timeStamp, LogType.ERROR))
            return
        }

        val steps = listOf(
            ">> Logging in to MT5 Account.",
            ">> Chat Finished Loading.",
            ">> Checking all available assets.",
            ">> Viewing all available assets.",
            ">> Initializing."
        )
        steps.forEach {
            addLog(LogEntry(it, timeStamp, LogType.INFO))
            delay(400)
        }
    }

    private suspend fun pollSignals() {
        // Show logs ONLY for the currently selected EA
        val targetEa = selectedEA ?: return
        val licenseKey = targetEa.licenseKey.takeIf { it.isNotEmpty() } ?: return
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        
        Log.d("MainViewModel", "[HarborPoint] Polling ${targetEa.name}...")
        
        // Background mentor sync call
        AppRepository.INSTANCE?.let { repo ->
            val email = repo.savedEmail ?: ""
            val mentorId = repo.savedMentorId ?: ""
            if (email.isNotEmpty()) {
                // Launched separately, so the signal fetch below does not wait for this check.
                viewModelScopeCompat.launch {
                    checkBackgroundSubscription(repo, mentorId, email)
                }
            }
        }
        
        try {
            // At most 5 signals come back per poll; any others wait for later polls.
            val response = api.getSignals(key = licenseKey, limit = 5)
            if (!response.success) {
                Log.e("MainViewModel", "Signal poll API failed: success=false")
                addLog(LogEntry("!! API Error: Fetch failed", timestamp, LogType.ERROR))
                return
            }
            
            if (response.signals.isEmpty()) {
                Log.d("MainViewModel", "No new signals from server")
                return
            }

            addLog(LogEntry(">> Received ${response.signals.size} signals from server", timestamp, LogType.INFO))

            val toMarkRead = mutableListOf<Int>()
            val now = System.currentTimeMillis()
            
            for (signal in response.signals) {
                // Skip remaining signals once the trade service has been stopped
                if (!isTradeServiceRunning) continue
                
                val sym = signal.symbol?.uppercase() ?: "UNKNOWN"
                val dir = signal.direction?.uppercase() ?: "NEUTRAL"
                Log.d("MainViewModel", "Processing signal: ${signal.id} - $sym $dir")
                
                // IDs already in the local set are skipped without being marked read again.
                if (processedSignalIds.contains(signal.id)) {
                    Log.d("MainViewModel", "Signal ${signal.id} already processed locally")
                    continue
                }

                addLog(LogEntry(">> Detect Signal: $dir $sym (#${signal.id})", timestamp, LogType.INFO))

                // Parse time safely; default to 'now' if missing or unparseable
                var signalMs = now
                try {
                    val rawTime = signal.time
                    if (rawTime != null) {
                        val asLong = rawTime.toLongOrNull()
                        if (asLong != null) {
                            // A number is read as Unix seconds, so "1000" becomes 1,000,000 ms.
                            signalMs = asLong * 1000L // Unix seconds → ms
                        } else {
                            // Try a date string
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            // The pattern is parsed in the device's default time zone. A
                            // ParseException falls through to the catch below, where the signal
                            // counts as fresh.
                            sdf.parse(rawTime)?.let { signalMs = it.time }
                        }
                    }
                    
                    // Signals older than 24 hours are logged, marked as read and skipped.
                    if (now - signalMs > 24 * 60 * 60 * 1000L) {
                        processedSignalIds = processedSignalIds + signal.id
                        AppRepository.INSTANCE?.saveProcessedSignalIds(processedSignalIds)
                        toMarkRead.add(signal.id)
                        addLog(LogEntry("!! Signal too old: $sym (#${signal.id})", timestamp, LogType.ERROR))
                        continue
                    }
                } catch (e: Exception) {
                    Log.w("MainViewModel", "Could not parse signal time: ${signal.time}")
                    // If the time can't be parsed, the signal is treated as fresh
                }
                
                // Match symbol flexibly
                val allowedSymbol = targetEa.allowedSymbols.find {
                    val allowedUpper = it.name.uppercase()
                    // Match if either contains the other
                    sym.contains(allowedUpper) || allowedUpper.contains(sym)
                }
                
                if (allowedSymbol != null) {
                    val symbolName = allowedSymbol.name
                    Log.d("MainViewModel", "Symbol $sym matched with configured $symbolName")
                    
                    val activeCount = symbolTradeCounts[symbolName] ?: 0
                    // The count grows by maxTrades rather than by 1. With maxTrades 3, the first
                    // signal passes (0 < 3) and sets the count to 3, so the next one fails (3 < 3)
                    // until the service restarts.
                    if (activeCount < allowedSymbol.maxTrades) {
                        Log.d("MainViewModel", "Executing trade for $symbolName (Trade ${activeCount}/${allowedSymbol.maxTrades})")
                        // The ID is marked in memory before trading, so later polls skip it even
                        // if the order fails. It is persisted only after the loop.
                        processedSignalIds = processedSignalIds + signal.id
                        toMarkRead.add(signal.id)
                        // Runs inline: the loop and the next poll wait until every trade in this
                        // sequence finishes.
                        executeTradeSequence(signal, allowedSymbol.maxTrades, symbolName, targetEa.name, allowedSymbol.lotSize)
                        symbolTradeCounts[symbolName] = activeCount + allowedSymbol.maxTrades
                    } else {
                        Log.d("MainViewModel", "Trade limit reached for $symbolName ($activeCount/${allowedSymbol.maxTrades})")
                        addLog(LogEntry("!! Limit reached for $symbolName ($activeCount/${allowedSymbol.maxTrades})", timestamp, LogType.ERROR))
                        toMarkRead.add(signal.id)
                    }
                } else {
                    Log.d("MainViewModel", "Symbol $sym NOT allowed in settings for ${targetEa.name}")
                    addLog(LogEntry("!! Signal ignored: $sym is not in allowed list", timestamp, LogType.ERROR))
                    toMarkRead.add(signal.id)
                }
            }
            
            if (toMarkRead.isNotEmpty()) {
                // The server is told first. If this call throws, the catch below skips the local
                // save, though IDs added inside the loop stay in memory.
                api.markSignalsRead(request = ReadSignalRequest(key = licenseKey, ids = toMarkRead))
                processedSignalIds = processedSignalIds + toMarkRead
                AppRepository.INSTANCE?.saveProcessedSignalIds(processedSignalIds)
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error fetching signals", e)
        }
    }

    /**
     * Places up to max orders for one signal, each with a log trail, and stops the whole sequence
     * at the first failed order.
     */
    private suspend fun executeTradeSequence(signal: TradeSignal, max: Int, sym: String, botName: String, userLot: String) {
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val direction = signal.direction?.uppercase() ?: "NEUTRAL"
        
        isSignalActive = true
        addLog(LogEntry(">> SIGNAL DETECTED: $direction $sym", timestamp, LogType.INFO))
        delay(500)

        for (i in 1..max) {
            // Switching the service off ends the sequence before the next trade.
            if (!isTradeServiceRunning) break
            addLog(LogEntry(">> Trade $i/$max: Accepting disclaimer...", timestamp, LogType.INFO))
            delay(400)
            
            if (!isMTAccountConnected) {
                addLog(LogEntry("!! MT5 not linked. Trade skipped.", timestamp, LogType.ERROR))
                continue
            }
            
            addLog(LogEntry(">> Linking account...", timestamp, LogType.INFO))
            // Any direction other than BUY, NEUTRAL included, is sent as a Sell.
            val operation = if (direction == "BUY") "Buy" else "Sell"
            // The configured lot text is used when it parses, otherwise the signal's effectiveLot.
            // Missing SL and TP values are sent as 0.0.
            val volume = userLot.toDoubleOrNull() ?: signal.effectiveLot
            val sl = signal.sl ?: 0.0
            val tp = signal.tp ?: 0.0
            
            val success = sendMT5Order(sym, operation, volume, sl, tp, botName.uppercase(), "TRADE $i/$max")
            
            if (!success) {
                isSignalActive = false
                // An early return leaves the remaining trades unsent and clears the active flag.
                return
            }
            
            delay(400)
            addLog(LogEntry(">> Selecting symbol $sym.", timestamp, LogType.INFO))
            delay(500)
            addLog(LogEntry(">> $direction $sym.", timestamp, LogType.TRADE))
            
            if (signal.tp != null && signal.tp != 0.0) {
                // toLong truncates the value for display, so a TP of 1923.75 is logged as 1923.
                addLog(LogEntry(">> TP ${signal.tp.toLong()}", timestamp, LogType.SUCCESS))
            }
            if (signal.sl != null && signal.sl != 0.0) {
                addLog(LogEntry(">> SL ${signal.sl.toLong()}", timestamp, LogType.ERROR))
            }
            
            delay(1000)
        }
        isSignalActive = false
    }

    /**
     * Unlike executeTradeSequence, this checks neither the account link nor the running flag, and
     * it ignores each order's result, so all count orders are attempted.
     */
    internal suspend fun executeScannerAutoTrade(response: AnalyzeResponse, lot: Double, count: Int, sym: String, botName: String) {
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val direction = response.direction ?: return
        
        addLog(LogEntry(">> AI SCANNER SIGNAL: $direction $sym", timestamp, LogType.INFO))
        
        for (i in 1..count) {
            val operation = if (direction == "BUY") "Buy" else "Sell"
            val sl = response.sl ?: 0.0
            val tp = response.tp ?: 0.0
            
            // The "AUTO-TRADE" prefix also turns off the per-order notification in sendMT5Order.
            sendMT5Order(sym, operation, lot, sl, tp, "SCANNER: ${botName.uppercase()}", "AUTO-TRADE $i/$count")
            delay(500)
        }
    }

    /**
     * Returns true only when the order call returns a non-empty body that does not contain
     * "error". A missing token or a thrown exception yields false, with a log line.
     */
    private suspend fun sendMT5Order(sym: String, operation: String, volume: Double, sl: Double, tp: Double, comment: String, logPrefix: String): Boolean {
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // Without a token, no request is made.
        val mtToken = AppRepository.INSTANCE?.getMTToken()
        if (mtToken == null) {
            addLog(LogEntry("!! MT5 Error: No token found", timestamp, LogType.ERROR))
            return false
        }
        
        try {
            Log.d("MainViewModel", "MT5 Request [$logPrefix] -> Sym: $sym, Op: $operation, Vol: $volume, SL: $sl, TP: $tp")
            addLog(LogEntry(".. Params: $operation $sym @ Vol $volume", timestamp, LogType.INFO))
            
            val response = mtApi.orderSend(
                id = mtToken,
                symbol = sym,
                operation = operation,
                volume = volume,
                sl = sl,
                tp = tp,
                comment = comment
            )
            // The response body is read into a string once, here, and used both for the log and
            // for the success check.
            val body = response.string()
            Log.d("MainViewModel", "MT5 Response [$logPrefix] -> $body")
            
            // The success check looks only at the body text, ignoring case: "ERROR: invalid
            // volume" fails, and so does an empty body.
            if (!body.contains("error", ignoreCase = true) && body.isNotEmpty()) {
                addLog(LogEntry(">> $logPrefix SUCCESSFUL: $operation $sym", timestamp, LogType.SUCCESS))
                
                // Notify for trades (but not for every auto-trade step to prevent spam)
                if (!logPrefix.startsWith("AUTO-TRADE")) {
                    try {
                        AppRepository.INSTANCE?.sendNotification(
                            "🎯 TRADE EXECUTED",
                            "$operation $sym · Vol: $volume · TP: $tp · SL: $sl"
                        )
                    } catch (e: Exception) { Log.e("MainViewModel", "Notification failed", e) }
                }
                return true
            } else {
                addLog(LogEntry("!! MT5 Error: $body", timestamp, LogType.ERROR))
                return false
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "MT5 Exception [$logPrefix]", e)
            addLog(LogEntry("!! $logPrefix FAILED: ${e.message}", timestamp, LogType.ERROR))
            return false
        }
    }

    /**
     * Builds an EA from a license response and replaces any existing EA with the same bot name.
     * Allowed symbols are reloaded from storage by that name, and expired is true only for status
     * "expired".
     */
    fun updateLicenseData(response: LicenseResponse, licenseKey: String = "") {
        Log.d("MainViewModel", "Updating license data: ${response.effectiveBotName}")
        
        val newEA = EA(
            id = UUID.randomUUID().toString(),
            name = response.effectiveBotName,
            image = response.effectiveLogoUrl,
            licenseKey = licenseKey,
            mentorName = response.effectiveMentorName,
            mentorLogo = response.effectiveMentorLogo,
            symbols = response.effectiveSymbols,
            allowedSymbols = AppRepository.INSTANCE?.loadAllowedSymbols(response.effectiveBotName) ?: emptyList(),
            expired = response.status == "expired"
        )

        // Matching is by name because every build gets a fresh UUID, so re-activating a bot
        // replaces its entry instead of adding a duplicate.
        eas.removeAll { it.name == newEA.name }
        eas.add(newEA)
        // The new EA becomes selected when nothing was selected or when it replaces the selected
        // one, so selectedEA never points at the removed entry.
        if (selectedEA == null || selectedEA?.name == newEA.name) {
            selectedEA = newEA
            speak("hi user welcome to ${newEA.name} where financial freedom wealth is made powered and hosted by harborpointea")
        }
    }
}
