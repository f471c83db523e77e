package rs.atplayer

import android.content.Context
import android.content.SharedPreferences

// Kanali zapamćeni ovde puštaju se kroz VLC umesto kroz ExoPlayer.
// Zapis ističe posle nedelju dana — jedna greška zaboravlja se sama.
object VlcMemory {
    private const val DAYS = 7L

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("vlcmem", Context.MODE_PRIVATE)

    fun has(ctx: Context, key: String?): Boolean {
        if (key.isNullOrEmpty()) return false
        val at = prefs(ctx).getLong(key, 0L)
        // Entries expire after 7 × 86,400,000 = 604,800,000 ms. A missing key reads as 0 and
        // counts as absent.
        return at > 0 && System.currentTimeMillis() - at < DAYS * 86_400_000L
    }

    fun add(ctx: Context, key: String?) {
        if (key.isNullOrEmpty()) return
        prefs(ctx).edit().putLong(key, System.currentTimeMillis()).apply()
    }

    // Izbor pouzdanog enginea za dati kanal po zapamćenoj odluci.
    fun kindFor(ctx: Context, chosen: String, key: String?): String =
        if (chosen == "exo" && has(ctx, key)) "vlc" else chosen
}
