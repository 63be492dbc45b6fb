/*
 * Pins how FileNames.clean reduces a supplied name to a single file name, or refuses it with null.
 */
package dev.dorriro.dashboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FileNamesTest {

    @Test
    fun keepsOnlyACleanLastComponent() {
        assertEquals("report.csv", FileNames.clean("../../etc/report.csv"))
        assertEquals("report.csv", FileNames.clean("C:\\Users\\me\\report.csv"))
        assertEquals("a_b_c_.txt", FileNames.clean("a<b>:c?.txt"))
        // The right-to-left override character U+202E is removed rather than replaced.
        assertEquals("invoicefdp.exe", FileNames.clean("invoice\u202Efdp.exe"))
        assertEquals("bashrc", FileNames.clean(".bashrc"))
        assertEquals("x y.txt", FileNames.clean("x\t  y.txt"))
        assertNull(FileNames.clean(".."))
        assertNull(FileNames.clean("dir/"))
    }

    @Test
    fun capsLongNamesKeepingTheExtension() {
        // 150 letters plus .pdf are cut to 100 characters: 96 letters followed by the kept
        // extension.
        val name = FileNames.clean("a".repeat(150) + ".pdf")!!
        assertEquals(100, name.length)
        assertEquals(".pdf", name.takeLast(4))
    }
}
