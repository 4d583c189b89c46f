/*
 * Gson-parsed license check reply whose computed properties pick the first non-null value across
 * bot, top-level and mentor fields.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class LicenseResponse(
    val success: Any?,
    val status: String?,
    val message: String?,
    @SerializedName("expires_at")
    val expiresAt: String?,
    val symbols: List<String>?,
    val bot: BotInfo?,
    @SerializedName("ea_name")
    val eaName: String?,
    @SerializedName("ea_logo")
    val eaLogo: String?,
    @SerializedName("robot_name")
    val robotName: String?,
    @SerializedName("robot_logo")
    val robotLogo: String?,
    @SerializedName("robot_image")
    val robotImage: String?,
    @SerializedName("mentor_branding")
    val mentorBranding: String?,
    val mentor: com.renvidor.myapplication.api.MentorInfo?,
    val signals: Map<String, List<com.renvidor.myapplication.api.TradeSignal>>?
) {
    // Computed properties with fallback chains
    val effectiveBotName: String get() = bot?.name ?: eaName ?: robotName ?: "TRADING ROBOT"
    /**
     * Tries bot image fields, then top-level logos, then the mentor logo; an empty string from an
     * earlier field still wins, since ?: skips only null.
     */
    val effectiveLogoUrl: String get() = bot?.image ?: bot?.logo ?: bot?.eaLogo ?: bot?.robotLogo ?: bot?.robotImage ?: eaLogo ?: robotLogo ?: robotImage ?: mentor?.logo ?: ""
    /**
     * Yields an empty string, never null, when the mentor or both names are missing.
     */
    val effectiveMentorName: String get() = mentor?.displayName ?: mentor?.fullName ?: ""
    val effectiveMentorLogo: String get() = mentor?.profilePic ?: mentor?.logo ?: mentor?.avatar ?: mentor?.image ?: ""
    /**
     * A top-level list, even an empty one, wins; bot symbols are used only when it is null.
     */
    val effectiveSymbols: List<String> get() = symbols ?: bot?.symbols ?: emptyList()

}
