/*
 * Enables NFC reader mode for an activity and passes each tag's UID as uppercase hex, its first
 * tech name and the device model to a UI-thread callback; a scanning flag makes repeated start or
 * stop calls no-ops.
 */
package tech.dalvitra.gpbsmartgate

import android.app.Activity
import android.nfc.NfcAdapter
import android.os.Build

class NfcReaderController(
    private val activity: Activity,
    private val onTagScanned: (uidHex: String, techType: String, readerDevice: String) -> Unit,
    private val onError: (message: String) -> Unit,
) {
    private val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)
    private var scanning = false

    val isAvailable: Boolean get() = adapter != null
    val isEnabled: Boolean get() = adapter?.isEnabled == true

    fun startScan() {
        val nfc = adapter
        if (nfc == null) {
            onError("Perangkat tidak memiliki modul NFC")
            return
        }
        if (!nfc.isEnabled) {
            onError("NFC sedang nonaktif, silakan aktifkan di Pengaturan HP")
            return
        }
        if (scanning) return

        // Polls all four NFC types and skips the NDEF check, since only tag identity is read.
        val flags = NfcAdapter.FLAG_READER_NFC_A or
            NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V or
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

        nfc.enableReaderMode(activity, { tag ->
            if (tag == null) return@enableReaderMode
            // Example: ID bytes 04 A1 2F give 04A12F.
            val uidHex = tag.id.joinToString("") { "%02X".format(it) }
            // android.nfc.tech.NfcA becomes NfcA; an empty tech list gives NFC.
            val techType = tag.techList.firstOrNull()?.substringAfterLast('.') ?: "NFC"
            val readerDevice = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            // Reader callbacks arrive off the UI thread, so delivery is posted to it.
            activity.runOnUiThread {
                onTagScanned(uidHex, techType, readerDevice)
            }
        }, flags, null)
        scanning = true
    }

    fun stopScan() {
        if (!scanning) return
        try {
            adapter?.disableReaderMode(activity)
        } catch (e: Exception) {
        } finally {
            // Cleared even if disabling throws, letting startScan enable reader mode again.
            scanning = false
        }
    }
}
