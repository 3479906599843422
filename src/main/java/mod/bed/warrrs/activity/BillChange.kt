/*
 * Shows one mod entry taken from Liturgy.likesModDataObj, lets the user toggle its selectorMod40
 * flag, and copies the asset named by vb5kt3 from the assets "foam/" folder into filesDir. The
 * download button works in two stages. The first tap copies the pack, asking for storage
 * permission first on Android 6 to 12, shows the downloading label for two seconds and then
 * relabels itself install. A later tap hands the copied file to another app through an ACTION_VIEW
 * intent. minePackFile is the state shared between copying and opening, so opening relies on a
 * copy having run first.
 */
package mod.bed.warrrs.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import mod.bed.warrrs.R

class BillChange : AppCompatActivity() {

    var downloadModButton: Button? =null
    val minePlayMarketUrl = "https://play.google.com/store/apps/details?id=com.mojang.minecraftpe"
    /**
     * Set by copyMinePackFile before the copy starts and read by showMinePackFile; stays null
     * until the first copy.
     */
    var minePackFile: File? = null
    var groupMineBackV: ImageView? = null
    var descTextViewMine: TextView? = null
    var titleTextViewMine: TextView? = null
    var selectorCheckBoxMine: CheckBox? = null
    var pictCircleImageViewMine: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.complete_mine_activity)
        descTextViewMine = findViewById(R.id.desc_mine40_text)
        titleTextViewMine = findViewById(R.id.title_mine40_text)
        downloadModButton = findViewById(R.id.dowload_file_button)
        selectorCheckBoxMine = findViewById(R.id.selector_mine40_checkbox)
        pictCircleImageViewMine = findViewById(R.id.image_mine40_view)
        groupMineBackV = findViewById(R.id.group40_back)
        // Liturgy.likesModDataObj must be non-null before this activity starts; each !! here
        // throws otherwise.
        titleTextViewMine?.text = Liturgy.likesModDataObj!!.vb5kd4
        descTextViewMine?.text = Liturgy.likesModDataObj!!.vb5ki1
        selectorCheckBoxMine?.isChecked = Liturgy.likesModDataObj!!.selectorMod40
        // The image asset path is "foam/" plus vb5kf2; use closes the stream after decoding.
        pictCircleImageViewMine?.setImageBitmap(assets.open("foam/"+Liturgy.likesModDataObj!!.vb5kf2).use(BitmapFactory::decodeStream))
        groupMineBackV?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Calls the superclass back handling directly, so the tap behaves like pressing
                // back.
                super@BillChange.onBackPressed()
            }
        })
        selectorCheckBoxMine?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Writes the checkbox state straight back into the shared object, so other code
                // reading selectorMod40 sees it without a separate save step.
                Liturgy.likesModDataObj?.selectorMod40 = selectorCheckBoxMine?.isChecked!!

            }
        })
        downloadModButton?.setOnClickListener(View.OnClickListener {
            // Once the pack has been copied the button reads "install" and opens it
            if (downloadModButton!!.text == resources.getString(R.string.install_var)) {
                // The install label is only set after copyMinePackFile has run, so minePackFile
                // has been assigned by then.
                showMinePackFile(minePackFile!!)
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    // Stays unclickable for the whole run so repeated taps cannot start
                    // overlapping copies; it is re-enabled at the end or in
                    // onRequestPermissionsResult.
                    downloadModButton?.isClickable = false
                    // Below Android 6 storage permissions are granted at install time, so the copy
                    // runs at once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        copyMinePackFile(Liturgy.likesModDataObj!!.vb5kt3)
                        downloadModButton?.text = resources.getString(R.string.downloading_var)
                        // delay suspends without blocking the main thread; the copy has already
                        // finished synchronously, so the 2000 ms only keeps the downloading label
                        // visible.
                        delay(2000)
                    }else{
                        // From Android 13 the permission is always denied; filesDir needs none.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED){
                            // The copy continues in onRequestPermissionsResult
                            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),2)
                            // Leaves the button unclickable and its label unchanged until the
                            // permission result arrives.
                            return@launch
                        } else{
                            downloadModButton?.text = resources.getString(R.string.downloading_var)
                            copyMinePackFile(Liturgy.likesModDataObj!!.vb5kt3)
                            delay(2000)
                        }
                    }
                    downloadModButton?.text = resources.getString(R.string.install_var)
                    downloadModButton?.isClickable = true
                }
            }
        })
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 2 is the request code passed to requestPermissions in onCreate.
        if (requestCode == 2) {
            // grantResults is empty when the request is interrupted; then, as on denial, nothing
            // is copied and the button can be tapped again.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Same steps as the direct path: copy, show downloading for 2000 ms, then install
                // and re-enable.
                CoroutineScope(Dispatchers.Main).launch {
                    copyMinePackFile(Liturgy.likesModDataObj!!.vb5kt3)
                    downloadModButton?.text = resources.getString(R.string.downloading_var)
                    delay(2000)
                    downloadModButton?.text = resources.getString(R.string.install_var)
                    downloadModButton?.isClickable = true
                }
            } else {
                downloadModButton?.isClickable = true
            }
        }
    }
    private fun showMinePackFile(packFile: File) {
        // Before Android 7 a plain file URI is passed; from Android 7 a content URI from the
        // FileProvider with authority "mod.bed.warrrs.fileProvider" is used, because exposing file
        // URIs to other apps throws there.
        var path = Uri.fromFile(packFile)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            path = FileProvider.getUriForFile(baseContext, "mod.bed.warrrs.fileProvider", packFile)
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            intent.setDataAndType(path, "application/octet-stream")
            // The grant flags let the receiving app open the content URI without its own storage
            // access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivity(intent)
        } catch (anfe: Exception) {
            // No app handles the pack: open the store page instead
            intent.data = Uri.parse(minePlayMarketUrl)
            // Setting data clears the MIME type set above, so the store URL is opened as an
            // ordinary link.
            startActivity(intent)
        }
    }
    fun copyMinePackFile(minePackName: String) {
        // The file keeps the asset's name, so a repeat copy overwrites the earlier one.
        minePackFile = File(filesDir, minePackName)
        try {
            val inputStream = assets.open("foam/" + minePackName)
            // If the output cannot be opened, the already-open input is closed before rethrowing
            // to the outer catch.
            val outputStream = try { FileOutputStream(minePackFile) } catch (e: IOException) { inputStream.close(); throw e }
            try {
                val buffer = ByteArray(1024)
                var length: Int
                // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte
                // asset takes reads of 1024, 1024 and 452.
                while (inputStream.read(buffer).also { length = it } > 0) {
                    outputStream.write(buffer, 0, length)
                }
            } finally {
                inputStream.close()
                outputStream.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


}
