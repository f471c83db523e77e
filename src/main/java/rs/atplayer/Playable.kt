package rs.atplayer

/** Stavka liste za reprodukciju. */
data class Playable(
    val title: String,
    val type: String,
    val cmd: String,
    val series: Int? = null,
    val number: String = "",
    val censored: Boolean = false,
)
