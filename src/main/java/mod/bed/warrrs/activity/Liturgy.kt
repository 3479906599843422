package mod.bed.warrrs.activity

/** The mod that BillChange shows; the names under assets/foam/ are of its picture and its pack. */
data class LikesModData(val vb5kd4: String, val vb5ki1: String, var selectorMod40: Boolean, val vb5kf2: String, val vb5kt3: String)

object Liturgy {
    var likesModDataObj: LikesModData? = null
}
