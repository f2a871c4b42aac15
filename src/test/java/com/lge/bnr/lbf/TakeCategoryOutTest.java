/*
 * Round-trip tests for the backup file format. Each test writes source files with LinkBackup,
 * reopens the directory with LinkBackupMgr and checks that every category and application comes
 * back byte for byte. The backUp helper fixes the order of calls: attributes, then the blank file,
 * then category and app entries, then makeBackup, which returns the written part files. One test
 * shrinks the static part-size limit to force the backup across several parts. Another checks that
 * Crypto's encrypt reports a failure through BnRException instead of returning.
 */
package com.lge.bnr.lbf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lge.bnr.utils.BnRErrorCode;
import com.lge.bnr.utils.BnRException;
import com.lge.bnr.utils.Crypto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** A category taken back out of a backup is the file that went in. */
@RunWith(RobolectricTestRunner.class)
public class TakeCategoryOutTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seeding Random with the size makes the content repeatable across runs, so two files of equal
     * size would hold the same bytes.
     */
    private File data(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void assertSameBytes(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    /** Writes the backup as MainService does: blank file, categories, an app, then the headers. */
    private File[] backUp(File dir, boolean partitioned, File... files) throws Exception {
        // Needs at least three files: files[0] becomes the DB category, files[1] the 702_CG_0
        // category and files[2] the com.example.notes application, and nothing else is added.
        LinkBackup lbf = new LinkBackup(dir.getPath(), "LGBackup_Market");
        lbf.setForce4GPartition(partitioned);
        lbf.setBackupAttribute("model_name", "phone");
        lbf.createblankLBFile(files.length, 1);
        lbf.addCategoryDataFile(lbf.addBackupCategory("DB"), files[0], false);
        lbf.addCategoryDataFile(lbf.addBackupCategory("702_CG_0"), files[1], false);
        lbf.addApplicationItem("com.example.notes", "com.example.notes", files[2], false);
        return lbf.makeBackup();
    }

    @Test
    public void eachCategoryComesBackByteEqual() throws Exception {
        File dir = tmp.newFolder("LGBackup");
        File db = data("DB.tar", 3072);
        File photo = data("a.jpg", 70000);
        File app = data("com.example.notes.tar", 5120);
        backUp(dir, false, db, photo, app);

        // The manager is built from the directory alone, so listing it also checks that the
        // written backup is found.
        LinkBackupMgr mgr = new LinkBackupMgr(dir.getPath());
        assertEquals(Arrays.asList("LGBackup_Market"), Arrays.asList(mgr.getBackupList()));
        assertSameBytes(db, mgr.getBackupItemData("LGBackup_Market", "DB", null));
        assertSameBytes(photo, mgr.getBackupItemData("LGBackup_Market", "702_CG_0", null));
        assertSameBytes(app, mgr.getApplicationData("LGBackup_Market", "com.example.notes", null));
    }

    /** Parts (FAT storage, cable copy): offsets count across parts, so a later part reads right. */
    @Test
    public void categoriesInLaterPartsComeBackByteEqual() throws Exception {
        double max = LinkBackup.sMaxFileSize;
        // 102400 bytes per part against 190000 bytes of payload (40000 + 90000 + 60000) cannot fit
        // in one part, and the split yields the three parts asserted below.
        LinkBackup.sMaxFileSize = 100 * 1024;
        try {
            File dir = tmp.newFolder("LGBackup");
            File db = data("DB.tar", 40000);
            File photo = data("a.jpg", 90000);
            File app = data("com.example.notes.tar", 60000);
            File[] parts = backUp(dir, true, db, photo, app);

            assertEquals(3, parts.length);
            // MainService.finalBackup gives the last part the plain name: .lbf0, .lbf1, .lbf
            assertTrue(parts[2].renameTo(new File(dir, "LGBackup_Market.lbf")));
            LinkBackupMgr mgr = new LinkBackupMgr(dir.getPath());
            assertEquals(Arrays.asList("LGBackup_Market"), Arrays.asList(mgr.getBackupList()));
            assertSameBytes(db, mgr.getBackupItemData("LGBackup_Market", "DB", null));
            assertSameBytes(photo, mgr.getBackupItemData("LGBackup_Market", "702_CG_0", null));
            assertSameBytes(app, mgr.getApplicationData("LGBackup_Market", "com.example.notes", null));
        } finally {
            // The limit is a static field seen by every test in the JVM, so it is restored even
            // when an assertion fails.
            LinkBackup.sMaxFileSize = max;
        }
    }

    /** The header's cipher: a key it can't take is an error, not a header of null. */
    @Test
    public void aCipherThatCannotStartIsAnError() {
        try {
            // The call must throw; reaching fail means encrypt returned a result for this key.
            Crypto.getInstance().encrypt(new byte[16], Crypto.ENCRYPT_LEVEL_HIGH, "password");
            fail("no error");
        } catch (BnRException e) {
            assertEquals(BnRErrorCode.CRYPTO_ERROR, e.getErrorCode());
        }
    }
}
