/*
 * Checks KtpSimOcrParser.parse against raw OCR text. The fields helper flattens each parsed result
 * into a list: identity type, number, name, gender, address, then the valid flag. Each assert
 * compares that list, or one index of it.
 */
package tech.dalvitra.gpbsmartgate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** KTP/SIM text into card fields. */
@RunWith(RobolectricTestRunner::class)
class KtpSimOcrParserTest {
    /**
     * The hint defaults to AUTO. Index 0 is the type, 1 the number and 3 the gender, and the last
     * item is the Boolean valid.
     */
    private fun fields(text: String, hint: String = "AUTO") = KtpSimOcrParser.parse(text, hint).let { r ->
        listOf("identity_type", "ktp_no", "name", "gender", "address").map { r.getString(it) } + r.getBoolean("valid")
    }

    @Test
    fun ktpAndSimTextsGiveFields() {
        val ktp = "PROVINSI JAWA BARAT\nNIK : 3201015508900002\nNama : SITI  AMINAH\nJenis Kelamin : LAKI-LAKI\nAlamat : JL. MERDEKA 10\r\nAlamat : RT 001"
        // The doubled space collapses, and the two Alamat lines join with ", " despite the \r\n.
        // The gender is expected as PEREMPUAN although the text reads LAKI-LAKI.
        assertEquals(listOf("KTP", "3201015508900002", "SITI AMINAH", "PEREMPUAN", "JL. MERDEKA 10, RT 001", true), fields(ktp))
        val sim = "SURAT IZIN MENGEMUDI\nNo. 1234-5678-9012\nNama\nBUDI SANTOSO\nJenis Kelamin : PRIA"
        // Dashes leave the number, the name is taken from the line after a bare "Nama", PRIA
        // becomes LAKI-LAKI, and a missing address gives "".
        assertEquals(listOf("SIM", "123456789012", "BUDI SANTOSO", "LAKI-LAKI", "", true), fields(sim))
    }

    @Test
    fun hintWinsOverKeywords() {
        // The lowercase hint "ktp" still beats the KEPOLISIAN keyword.
        assertEquals("KTP", fields("KEPOLISIAN\nNama : ANI", "ktp")[0])
        assertEquals("SIM", fields("Nama : ANI", "sim")[0])
        assertEquals("SIM", fields("GOL. DARAH : O\nNama : ANI")[0])
        // A NIK line outweighs "Gol. Darah" on the same text.
        assertEquals(listOf("KTP", "PEREMPUAN"), fields("NIK : 3201015508900002\nNama : ANI\nJenis Kelamin : LAKI-LAKI Gol. Darah : O").slice(listOf(0, 3)))
    }

    @Test
    fun numberRepairedAndJoined() {
        // Each letter O in the number reads as a zero.
        assertEquals("3201011508900001", fields("NIK : 32O1O115O89OOOO1\nNama : ANI")[1])
        // Digit groups split by spaces and a line break join into one number, even without a NIK
        // label.
        assertEquals("3201011508900001", fields("3201 0115\n0890 0001\nNama : ANI")[1])
    }

    @Test
    fun invalidWhenNameOrNumberTooShort() {
        assertFalse(fields("NIK : 3201011508900001\nNama : A").last() as Boolean)
        assertFalse(fields("NIK : 32010115\nNama : ANI").last() as Boolean)
        assertTrue(fields("NIK : 3201011508900001\nNama : AN").last() as Boolean)
    }
}
