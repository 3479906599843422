package mod.bed.warrrs.activity

import android.app.Application

import mod.bed.warrrs.R

/** Fills Liturgy with the one mod that the app ships before BillChange starts. */
class WarrrsApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Liturgy.likesModDataObj = LikesModData(getString(R.string.mod_title), getString(R.string.mod_description), false,
            getString(R.string.mod_picture), getString(R.string.mod_pack))
    }
}
