/*
 * Drives BillChange under Robolectric by launching it from the app's own launch intent, clicking
 * its views and moving the main looper's clock forward to check what each step shows or writes.
 * Every test shares the application, the pack name from R.string.mod_pack and the file of that
 * name in filesDir. The download tests expect the button to read downloading after one second and
 * install after two. Before Android 13 they expect a storage permission request with code 2 first.
 * The install click is expected to open the copied file through a content URI, or else the store
 * URL.
 */
package mod.bed.warrrs.activity

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Looper
import java.io.File
import java.time.Duration
import mod.bed.warrrs.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BillChangeTest {

    /**
     * JUnit builds a new instance for each test, so these fields are read again per test.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val packName = app.getString(R.string.mod_pack)
    private val packFile = File(app.filesDir, packName)

    private fun start(): BillChange {
        // The !! throws here if the manifest gives the package no launch intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() carries the activity through create, start, resume and visible, so its views are
        // ready to click.
        return Robolectric.buildActivity(BillChange::class.java, launch).setup().get()
    }

    private fun BillChange.button() = downloadModButton!!

    /**
     * Moves the paused main looper's clock by the given seconds and runs only the tasks that fall
     * due within that time.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun opensTheShippedMod() {
        val activity = start()
        assertEquals(app.getString(R.string.mod_title), activity.titleTextViewMine!!.text.toString())
        assertEquals(app.getString(R.string.mod_description), activity.descTextViewMine!!.text.toString())
        assertFalse(activity.selectorCheckBoxMine!!.isChecked)
        val picture = activity.pictCircleImageViewMine!!.drawable as BitmapDrawable
        assertEquals(64, picture.bitmap.width)
    }

    @Test
    fun backClosesAndCheckboxWritesSelection() {
        val activity = start()
        activity.selectorCheckBoxMine!!.performClick()
        // The selection must reach the shared Liturgy object, not only the view.
        assertTrue(Liturgy.likesModDataObj!!.selectorMod40)
        activity.groupMineBackV!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadCopiesThePackAndTurnsToInstall() {
        val button = start().button()
        button.performClick()
        idle(1)
        assertEquals(app.getString(R.string.downloading_var), button.text.toString())
        idle(1)
        assertEquals(app.getString(R.string.install_var), button.text.toString())
        assertTrue(button.isClickable)
        assertArrayEquals(app.assets.open("foam/$packName").readBytes(), packFile.readBytes())
    }

    @Test
    fun downloadWaitsForTheStoragePermissionBeforeAndroid13() {
        // Forces the pre-Android 13 path, so the copy must wait for a permission result.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        val activity = start()
        activity.button().performClick()
        idle(2)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(2, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // Neither a denial nor an empty result array may start the copy, and the button must stay
        // clickable for another try.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf())
        idle(2)
        assertFalse(packFile.exists())
        assertTrue(activity.button().isClickable)
        // Only a granted result resumes the copy.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle(2)
        assertTrue(packFile.exists())
        assertEquals(app.getString(R.string.install_var), activity.button().text.toString())
    }

    @Test
    fun missingPackLeavesNoFile() {
        val activity = start()
        // An asset that does not exist must leave no partial file behind and must not close the
        // activity.
        activity.copyMinePackFile("missing.mcpack")
        assertFalse(File(app.filesDir, "missing.mcpack").exists())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun installOpensTheCopiedPackOrElseTheStore() {
        val activity = start()
        activity.button().performClick()
        idle(2)
        activity.button().performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/octet-stream", intent.type)
        assertEquals("content://mod.bed.warrrs.fileProvider/files/$packName", intent.data.toString())
        // Only the two grant bits are masked, so other flags on the intent do not break the check.
        val grants = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        assertEquals(grants, intent.flags and grants)
        assertArrayEquals(packFile.readBytes(), app.contentResolver.openInputStream(intent.data!!)!!.readBytes())

        val store = Intent(Intent.ACTION_VIEW, Uri.parse(activity.minePlayMarketUrl))
        val storeApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(store, storeApp)
        // With activity checking on, the pack intent has no handler and fails, so the button is
        // expected to open minePlayMarketUrl instead.
        shadowOf(app).checkActivities(true)
        activity.button().performClick()
        assertEquals(store.data, shadowOf(activity).nextStartedActivity.data)
    }
}
