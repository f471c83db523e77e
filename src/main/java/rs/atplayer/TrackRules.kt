package rs.atplayer

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the audio and subtitle track chosen by hand for each stream key, so the next play of
 * that stream picks the same ones. A rule is stored as "lang\nname"; an empty string is a
 * subtitle rule of "off". A null or empty key remembers nothing.
 */
object TrackRules {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("tracks", Context.MODE_PRIVATE)

    fun saveAudio(ctx: Context, key: String?, t: Trk) {
        if (key.isNullOrEmpty()) return
        prefs(ctx).edit().putString("a:$key", t.lang + "\n" + t.name).apply()
    }

    /** A null track stores "subtitles off". */
    fun saveText(ctx: Context, key: String?, t: Trk?) {
        if (key.isNullOrEmpty()) return
        prefs(ctx).edit().putString("t:$key", if (t == null) "" else t.lang + "\n" + t.name).apply()
    }

    /** The remembered audio track, or null without a rule or a matching track. */
    fun chooseAudio(ctx: Context, key: String?, tracks: List<Trk>): Trk? {
        if (key.isNullOrEmpty()) return null
        val rule = prefs(ctx).getString("a:$key", null) ?: return null
        return match(rule, tracks)
    }

    /**
     * The remembered subtitle track; null (= off) without a rule, for an "off" rule or when no
     * track matches. A subtitle in the language the chosen audio track already speaks is left off.
     */
    fun chooseText(ctx: Context, key: String?, audio: Trk?, tracks: List<Trk>): Trk? {
        if (key.isNullOrEmpty()) return null
        val rule = prefs(ctx).getString("t:$key", null) ?: return null
        if (rule.isEmpty()) return null
        val t = match(rule, tracks) ?: return null
        if (t.lang.isNotEmpty() && audio != null && t.lang.equals(audio.lang, ignoreCase = true)) return null
        return t
    }

    /** By language when the rule has one, else (or failing that) by name. */
    private fun match(rule: String, tracks: List<Trk>): Trk? {
        val lang = rule.substringBefore('\n')
        val name = rule.substringAfter('\n', "")
        if (lang.isNotEmpty()) tracks.firstOrNull { it.lang.equals(lang, ignoreCase = true) }?.let { return it }
        if (name.isEmpty()) return null
        return tracks.firstOrNull { it.name == name }
    }
}
