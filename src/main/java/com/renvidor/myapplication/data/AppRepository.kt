/*
 * Keeps the app's local settings in one private SharedPreferences file and runs the network checks
 * for subscription, license key and trading-account login. checkSubscription tries a chain of
 * endpoints in a fixed order and stops at the first one judged active. Each success writes the
 * mentor id and email through saveUser, and the last step can call validateLicense.
 * validateLicense and connectMetaTrader publish their results through the licenseData, lastError
 * and mtAccount flows, which syncLicense and syncMTAccount later refresh from the saved key and
 * token. The other methods store display choices, per-name symbol lists and processed signal ids,
 * and post notifications.
 */
package com.renvidor.myapplication.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import com.renvidor.myapplication.R
import com.renvidor.myapplication.api.AccountSummaryResponse
import com.renvidor.myapplication.api.ApiService
import com.renvidor.myapplication.api.LicenseRequest
import com.renvidor.myapplication.api.LicenseResponse
import com.renvidor.myapplication.api.MtApiService
import com.renvidor.myapplication.api.SubscriptionRequest
import com.renvidor.myapplication.api.SubscriptionResponse
import com.renvidor.myapplication.models.ConfiguredSymbol
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Other code shares one instance through the companion's INSTANCE field. All state lives in the
 * preferences file, the three flows and the in-memory password.
 */
class AppRepository(private val context: Context) {
    private val api = ApiService.create()
    private val mtApi = MtApiService.create()
    /**
     * Every key read or written in this class lives in this single file. Getters fall back to a
     * default, such as an empty string or "WHITE", when a key was never written.
     */
    private val prefs = context.getSharedPreferences("tradenest_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Stays null until validateLicense accepts a key. It is never reset to null here, even when a
     * later validation fails.
     */
    private val _licenseData = MutableStateFlow<LicenseResponse?>(null)
    val licenseData: StateFlow<LicenseResponse?> = _licenseData

    /**
     * Holds the text of the most recent license failure, or null after a success. Only
     * validateLicense writes it.
     */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError

    /**
     * Set after a successful connect or sync. It is cleared to null only when syncMTAccount fails.
     */
    private val _mtAccount = MutableStateFlow<AccountSummaryResponse?>(null)
    val mtAccount: StateFlow<AccountSummaryResponse?> = _mtAccount

    /**
     * Computed once on first use and sent with every license validation. An exception or a null
     * result from the system setting becomes "unknown_device", so the request still goes out.
     */
    private val deviceId: String by lazy {
        try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"
        } catch (e: Exception) {
            "unknown_device"
        }
    }

    /**
     * Read from the file on each access, so these see writes made by saveUser or validateLicense
     * at once.
     */
    val savedLicenseKey: String? get() = prefs.getString("license_key", null)
    val savedEmail: String? get() = prefs.getString("user_email", null)
    val savedMentorId: String? get() = prefs.getString("mentor_id", null)

    /**
     * A missing login or server comes back as an empty string, but a missing token comes back as
     * null, which lets syncMTAccount skip.
     */
    fun getSavedMTLogin(): String = prefs.getString("mt_login", "") ?: ""
    // The MT5 password is kept in memory only, never in the preferences file.
    private var mtPass = ""
    fun getSavedMTPass(): String = mtPass
    fun getSavedMTServer(): String = prefs.getString("mt_server", "") ?: ""
    fun getMTToken(): String? = prefs.getString("mt_token", null)

    /**
     * Both values go into one edit, so the uri and its video flag are applied together.
     */
    fun saveCustomBackground(uri: String, isVideo: Boolean) {
        prefs.edit()
            .putString("custom_bg_uri", uri)
            .putBoolean("custom_bg_is_video", isVideo)
            .apply()
    }

    fun getCustomBackgroundUri(): String? = prefs.getString("custom_bg_uri", null)
    fun isCustomBackgroundVideo(): Boolean = prefs.getBoolean("custom_bg_is_video", false)

    fun saveThemeName(name: String) {
        prefs.edit().putString("theme_name", name).apply()
    }

    fun getThemeName(): String = prefs.getString("theme_name", "WHITE") ?: "WHITE"

    fun getInterfaceMode(): String = prefs.getString("interface_mode", "card") ?: "card"

    fun saveInterfaceMode(mode: String) {
        prefs.edit().putString("interface_mode", mode).apply()
    }

    fun saveBackgroundMode(mode: String) {
        prefs.edit().putString("background_mode", mode).apply()
    }

    fun getBackgroundMode(): String = prefs.getString("background_mode", "robot") ?: "robot"

    /**
     * Each name gets its own key, so lists for different names never overwrite each other. Saving
     * again under the same name replaces the whole list.
     */
    fun saveAllowedSymbols(eaName: String, symbols: List<ConfiguredSymbol>) {
        val json = gson.toJson(symbols)
        prefs.edit().putString("allowed_symbols_$eaName", json).apply()
    }

    /**
     * Returns an empty list when nothing was saved. The TypeToken keeps the element type, so Gson
     * builds ConfiguredSymbol objects rather than generic maps.
     */
    fun loadAllowedSymbols(eaName: String): List<ConfiguredSymbol> {
        val json = prefs.getString("allowed_symbols_$eaName", null) ?: return emptyList()
        val type = object : TypeToken<List<ConfiguredSymbol>>() {}.type
        return gson.fromJson(json, type)
    }

    suspend fun checkSubscription(mentorId: String, email: String): Boolean {
        val cleanMentorId = mentorId.trim()
        val cleanEmail = email.trim().lowercase()

        Log.d("TradeNest", "Checking subscription for Mentor: $cleanMentorId, Email: $cleanEmail")
        
        // --- Strategy 1: Robust Status Check (check_status.php) ---
        try {
            Log.d("TradeNest", "Step 1: check_status.php for $cleanEmail")
            val response = api.checkUserStatus(cleanEmail)
            // The success field may arrive as a Boolean, String or Number. "TRUE", "1", "success"
            // or the number 1 count as success; anything else, including null, does not.
            val isSuccess = when (val s = response.success) {
                is Boolean -> s
                is String -> s.lowercase() == "true" || s == "1" || s.lowercase() == "success"
                is Number -> s.toInt() == 1
                else -> false
            }
            // isActivated alone is enough. Otherwise success must come with "active" in eaStatus
            // or status, so success with status "expired" falls through to the next strategy.
            val isActive = response.isActivated || 
                          (isSuccess && (response.eaStatus?.lowercase() == "active" || response.status?.lowercase() == "active"))

            if (isActive) {
                Log.d("TradeNest", "Activation confirmed via check_status.php")
                // Only this step stores an empty mentor id as "admin". The later steps store the
                // mentor the server returns, when there is one.
                saveUser(if (cleanMentorId.isEmpty()) "admin" else cleanMentorId, cleanEmail)
                return true
            }
        } catch (e: Exception) {
            Log.w("TradeNest", "Status check failed", e)
        }

        // --- Strategy 2: Direct POST check_subscription.php ---
        try {
            Log.d("TradeNest", "Step 2: POST check_subscription.php for $cleanEmail under $cleanMentorId")
            val request = SubscriptionRequest(email = cleanEmail, mentorId = cleanMentorId)
            val response = api.checkSubscriptionPost(request)
            if (isResponseActive(response)) {
                Log.d("TradeNest", "Activation confirmed via POST check_subscription.php")
                saveUser(response.mentor ?: cleanMentorId, cleanEmail)
                return true
            }
        } catch (e: Exception) {
            Log.w("TradeNest", "POST check failed", e)
        }

        // --- Strategy 3: Cloud GET Check (api/public/check-subscription) ---
        try {
            Log.d("TradeNest", "Step 3: GET api/public/check-subscription")
            val response = api.checkSubscription(cleanMentorId, cleanEmail)
            if (isResponseActive(response)) {
                Log.d("TradeNest", "Activation confirmed via Cloud API")
                saveUser(response.mentor ?: cleanMentorId, cleanEmail)
                return true
            }
        } catch (e: Exception) {
            Log.w("TradeNest", "Cloud endpoint failed", e)
        }

        // --- Strategy 4: Fallback GETs ---
        val fallbacks = listOf("admin/api/check_subscription.php", "admin/api/subscription_status.php")
        // The url text only chooses which API call runs: a url containing "status" goes to
        // subscriptionStatusPhp, the other to checkSubscriptionPhp. Failures here are swallowed
        // without a log.
        for (url in fallbacks) {
            try {
                Log.d("TradeNest", "Fallback: Trying GET $url")
                val response = if (url.contains("status")) api.subscriptionStatusPhp(cleanMentorId, cleanEmail) else api.checkSubscriptionPhp(cleanMentorId, cleanEmail)
                if (isResponseActive(response)) {
                    Log.d("TradeNest", "Activation confirmed via $url")
                    saveUser(response.mentor ?: cleanMentorId, cleanEmail)
                    return true
                }
            } catch (e: Exception) {}
        }

        // --- Strategy 5: Broad Search Fallback (mentor=) ---
        if (cleanMentorId.isNotEmpty()) {
            try {
                val response = api.checkSubscription("", cleanEmail)
                if (isResponseActive(response)) {
                    saveUser(response.mentor ?: "", cleanEmail)
                    return true
                }
            } catch (e: Exception) {}
        }
        
        // --- Strategy 6: Content as Key ---
        if (cleanMentorId.length > 5) {
             try {
                if (validateLicense(cleanMentorId)) {
                    saveUser(cleanMentorId, cleanEmail)
                    return true
                }
            } catch (e: Exception) {}
        }
        
        Log.e("TradeNest", "All subscription check variants failed for $cleanEmail")
        return false
    }

    /**
     * A response is active when active is true, status is "active" in any case, or activated is
     * true. For example, success true with status "pending" and no active flags gives false.
     */
    private fun isResponseActive(response: SubscriptionResponse): Boolean {
        val isActive = response.active == true || 
                       response.status?.lowercase() == "active" || 
                       response.activated == true

        val isSuccess = when (val s = response.success) {
            is Boolean -> s
            is String -> s.lowercase() == "true" || s == "1" || s.lowercase() == "success"
            is Number -> s.toInt() == 1
            else -> false
        }
        
        val result = isActive || isSuccess && (response.status?.lowercase() == "active" || response.activated == true)
        Log.d("TradeNest", "isResponseActive check: isActive=$isActive, isSuccess=$isSuccess, status=${response.status} -> Final: $result")
        return result
    }

    /**
     * Both keys go into one edit, so mentor id and email always change together. commit blocks the
     * calling thread until the write finishes.
     */
    private fun saveUser(mentorId: String, email: String) {
        // Force commit to ensure data is available immediately
        prefs.edit()
            .putString("mentor_id", mentorId)
            .putString("user_email", email)
            .commit()
    }

    /**
     * Sends the trimmed key with the device id. On success it stores the key and the response. On
     * rejection or error it records a message, except that a network error with a matching saved
     * key still returns true.
     */
    suspend fun validateLicense(key: String): Boolean {
        val cleanKey = key.trim()
        Log.d("TradeNest", "Validating license for device: $deviceId")
        try {
            val response = api.validateLicense(LicenseRequest(cleanKey, deviceId))
            
            // Flexible check for various success formats
            val isSuccess = when (val s = response.success) {
                is Boolean -> s
                is String -> s.lowercase() == "true" || s == "1" || s.lowercase() == "success"
                is Number -> s.toInt() == 1
                else -> false
            }
            
            val status = response.status?.lowercase()
            val message = response.message?.lowercase()
            
            Log.d("TradeNest", "License response success=${response.success}, status=${response.status}, message=${response.message}")
            
            // Any one signal is enough. For example, success false with status "VALID" passes,
            // because status was lowercased first.
            val isValid = isSuccess || 
                status == "success" || status == "valid" || status == "active" ||
                message?.contains("success") == true || message?.contains("valid") == true

            if (isValid) {
                prefs.edit().putString("license_key", cleanKey).apply()
                _licenseData.value = response
                _lastError.value = null
                
                // If it was a pure license key login, we might need a fallback for email
                if (savedEmail.isNullOrBlank()) {
                    // Writes a placeholder identity only when no email is stored, so an earlier
                    // real login is kept.
                    saveUser("admin", "user@license.key") 
                }
                return true
            } else {
                Log.e("TradeNest", "License invalid: ${response.message}")
                // A rejected key leaves the saved key and licenseData untouched; only the error
                // text changes. It defaults to "Invalid License Key" when the server sends no
                // message.
                _lastError.value = response.message ?: "Invalid License Key"
            }
        } catch (e: Exception) {
            Log.e("TradeNest", "Exception during validation: ${e.message}", e)
            _lastError.value = "Connection error: ${e.message}"
            // If network error but we have a saved key that matches, we might allow if it was previously valid
            if (savedLicenseKey == cleanKey) {
                Log.d("TradeNest", "Network error but key matches saved key. Allowing access.")
                return true
            }
        }
        return false
    }

    /**
     * The response body is read as text, stripped of quotes, trimmed and used as a session token.
     * An empty body, or text containing "error" in any case, counts as failure.
     */
    suspend fun connectMetaTrader(user: String, pass: String, server: String): Boolean {
        Log.d("TradeNest", "Connecting to MT5: $user, Server: $server")
        try {
            val response = mtApi.connect(user, pass, server)
            val mtId = response.string().replace("\"", "").trim()
            
            Log.d("TradeNest", "MT5 Connection Token received (${mtId.length} chars)")
            
            if (mtId.isNotEmpty() && !mtId.contains("error", ignoreCase = true)) {
                // Stores token, login and server, and removes any value under mt_pass.
                prefs.edit()
                    .putString("mt_token", mtId)
                    .putString("mt_login", user)
                    .remove("mt_pass")
                    .putString("mt_server", server)
                    .apply()
                // Set only after a valid token, so a failed connect keeps the previous password.
                mtPass = pass
                
                // Fetch summary immediately
                try {
                    val summary = mtApi.getAccountSummary(mtId)
                    _mtAccount.value = summary
                    Log.d("TradeNest", "Account Summary loaded: ${summary.name}")
                } catch (e: Exception) {
                    Log.e("TradeNest", "Failed to load account summary after connect", e)
                }
                
                return true
            } else {
                Log.e("TradeNest", "MT5 Token invalid: $mtId")
            }
        } catch (e: Exception) {
            Log.e("TradeNest", "MetaTrader connection failed", e)
        }
        return false
    }

    /**
     * Does nothing when no key was ever saved. Otherwise it revalidates, which refreshes
     * licenseData and lastError, and the result is ignored.
     */
    suspend fun syncLicense() {
        val key = savedLicenseKey ?: return
        validateLicense(key)
    }

    /**
     * Uses only the saved token. A failure clears mtAccount, so observers see no account rather
     * than the last summary.
     */
    suspend fun syncMTAccount() {
        val token = getMTToken() ?: return
        try {
            val summary = mtApi.getAccountSummary(token)
            _mtAccount.value = summary
        } catch (e: Exception) {
            Log.e("TradeNest", "Failed to sync MT account", e)
            _mtAccount.value = null
        }
    }

    /**
     * Ids are stored as strings because preference sets hold only strings. Each call replaces the
     * whole set.
     */
    fun saveProcessedSignalIds(ids: Set<Int>) {
        prefs.edit().putStringSet("processed_signals", ids.map { it.toString() }.toSet()).apply()
    }

    /**
     * Entries that don't parse as integers are dropped, and a missing set gives an empty result.
     */
    fun getProcessedSignalIds(): Set<Int> {
        return prefs.getStringSet("processed_signals", emptySet())?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
    }

    /**
     * On Android O and later the channel is created on every call; creating one with an existing
     * id doesn't add a duplicate. If the manager is null, nothing is posted.
     */
    fun sendNotification(title: String, message: String) {
        val channelId = "trade_signals_channel"
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Trade Signals",
                NotificationManager.IMPORTANCE_HIGH
            )
            manager?.createNotificationChannel(channel)
        }
        
        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
            
        // The id is the current time in milliseconds truncated to Int, so notifications posted in
        // different milliseconds don't replace each other.
        manager?.notify(System.currentTimeMillis().toInt(), notification)
    }

    /**
     * INSTANCE starts null and this class never assigns it, so callers must set it before others
     * read it.
     */
    companion object {
        var INSTANCE: AppRepository? = null
    }
}
