/*
 * Turns OCR text from a KTP or SIM card into a JSONObject holding the card type, number, name,
 * gender, address, cleaned text and a validity flag. parse first cleans the text into lines and
 * picks the card type. It then scans the lines for the card number, falling back to the whole text
 * run through fixDigits. A second pass reads the name, gender and address from labelled lines. For
 * a KTP with a 16-digit number, the gender taken from the NIK replaces the printed one.
 */
package tech.dalvitra.gpbsmartgate

import java.util.Locale
import org.json.JSONObject

object KtpSimOcrParser {
    // Maps letters that OCR commonly confuses with digits back to digits, dropping everything else
    private fun fixDigits(raw: String): String {
        val trans = mapOf(
            'O' to '0', 'Q' to '0', 'D' to '0',
            'I' to '1', 'L' to '1', '|' to '1', '!' to '1',
            'Z' to '2', 'S' to '5', 'G' to '6', 'T' to '7', 'B' to '8'
        )
        val sb = StringBuilder()
        for (ch in raw.uppercase()) {
            // Characters not in the table pass through unchanged, so real digits survive and all
            // other characters are dropped; e.g. "3I7-O5" becomes "31705".
            val mapped = trans[ch] ?: ch
            if (mapped.isDigit()) sb.append(mapped)
        }
        return sb.toString()
    }

    fun extractGenderFromNik(nik: String): String {
        val digits = nik.filter { it.isDigit() }
        // Any count other than exactly 16 digits returns "", which parse treats as having no
        // gender to override with.
        if (digits.length != 16) return ""
        // Birth day in the NIK is offset by 40 for women
        val day = digits.substring(6, 8).toIntOrNull() ?: return ""
        return if (day > 40) "PEREMPUAN" else "LAKI-LAKI"
    }

    fun parse(rawText: String, hintType: String = "AUTO"): JSONObject {
        val clean = rawText.replace("\r", "\n")
        val lines = clean.split("\n")
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotEmpty() }
        val upperAll = lines.joinToString("\n").uppercase()

        // A KTP or SIM hint wins regardless of case; otherwise SIM keywords decide, and KTP is the
        // default. A KTP prints a blood type too, so that field counts for a SIM only without a NIK.
        val detectedType = when {
            hintType.equals("KTP", true) -> "KTP"
            hintType.equals("SIM", true) -> "SIM"
            upperAll.contains("SURAT IZIN MENGEMUDI") || upperAll.contains("KEPOLISIAN") || (upperAll.contains("GOL. DARAH") && !upperAll.contains(Regex("\\bNIK\\b"))) -> "SIM"
            else -> "KTP"
        }

        var nikOrSim = ""
        for (line in lines) {
            // Spaces and hyphens are removed so that a number printed in groups, such as
            // "3201 2345 ...", still matches as one run of digits.
            val u = line.uppercase().replace(" ", "").replace("-", "")
            val direct = Regex("\\d{16}").find(u)?.value
            if (!direct.isNullOrEmpty()) { nikOrSim = direct; break }

            if (detectedType == "SIM") {
                val simDirect = Regex("\\d{12,16}").find(u)?.value
                if (!simDirect.isNullOrEmpty()) { nikOrSim = simDirect; break }
            }

            // The label test is loose, since "NO" also matches words like "NOMOR", and any digit
            // qualifies a line. A KTP keeps the first 16 repaired digits, while a SIM needs 12
            // to 16.
            if (line.uppercase().contains("NIK") || line.uppercase().contains("NO") || line.any { it.isDigit() }) {
                val candidate = if (line.uppercase().contains(":")) line.uppercase().substringAfter(":") else line.uppercase().replace(Regex("^(NIK|NOMOR|NO\\.?|SIM)\\s*"), "")
                val fixed = fixDigits(candidate)
                if (detectedType == "KTP" && fixed.length >= 16) { nikOrSim = fixed.substring(0, 16); break }
                if (detectedType == "SIM" && fixed.length in 12..16) { nikOrSim = fixed; break }
            }
        }

        // fixDigits also drops line breaks, so digits from separate lines can join into a single
        // match here.
        if (nikOrSim.isEmpty()) {
            val m16 = Regex("\\d{16}").find(fixDigits(upperAll))?.value
            if (!m16.isNullOrEmpty()) nikOrSim = m16
            else if (detectedType == "SIM") {
                Regex("\\d{12,16}").find(fixDigits(upperAll))?.value?.let { nikOrSim = it }
            }
        }

        var name = ""
        var gender = ""
        val addrParts = mutableListOf<String>()
        for (i in lines.indices) {
            val line = lines[i]; val u = line.uppercase()
            // Only the first NAMA line counts. An empty value takes the next line instead, and the
            // continue keeps this line out of the gender and address checks.
            if (name.isEmpty() && u.contains(Regex("\\bNAMA\\b"))) {
                val value = if (u.contains(":")) u.substringAfter(":") else u.replace(Regex("^.*?\\bNAMA\\b"), "")
                var out = value.replace(Regex("^[\\s:;.-]+"), "").trim()
                if (out.isEmpty() && i + 1 < lines.size) out = lines[i + 1].uppercase().trim()
                name = out.replace(Regex("[^A-Z\\s.',-]"), "").trim()
                continue
            }
            if (gender.isEmpty() && (u.contains("JENIS KELAMIN") || u.contains("KELAMIN"))) {
                if (u.contains("PEREMPUAN") || u.contains("WANITA")) gender = "PEREMPUAN"
                else if (u.contains("LAKI") || u.contains("PRIA")) gender = "LAKI-LAKI"
                continue
            }
            // Every ALAMAT line with a value adds a part, and the parts are later joined with
            // ", ".
            if (u.contains(Regex("\\bALAMAT\\b"))) {
                val value = if (u.contains(":")) u.substringAfter(":") else u.replace(Regex("^.*?\\bALAMAT\\b"), "")
                val out = value.replace(Regex("^[\\s:;.-]+"), "").trim()
                if (out.isNotEmpty()) addrParts.add(out)
            }
        }

        if (detectedType == "KTP" && nikOrSim.length == 16) {
            val gFromNik = extractGenderFromNik(nikOrSim)
            if (gFromNik.isNotEmpty()) gender = gFromNik
        }

        // The card is valid only when the number has at least 12 characters and the name at
        // least 2.
        val valid = !(nikOrSim.length < 12 || name.length < 2)

        return JSONObject().apply {
            put("identity_type", detectedType)
            put("ktp_no", nikOrSim)
            put("name", name)
            put("gender", gender)
            put("address", addrParts.joinToString(", "))
            put("raw_text", lines.joinToString("\n"))
            put("valid", valid)
        }
    }
}
