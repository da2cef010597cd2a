/*
 * Runs ZipArchiver on real files in a per-test temporary folder, checking round trips through
 * compression, the password check, full extraction and single-entry extraction. A fixed source
 * tree with a nested folder and a non-ASCII name is used throughout. Archives written with
 * java.util.zip supply traversal entries, and zip4j's ZipFile reads headers back to confirm AES
 * encryption.
 */
package zip4j.zip.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipArchiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ZipArchiver archiver = new ZipArchiver();

    /**
     * Missing parent folders are created first, so names such as sub/b.txt land in a subfolder;
     * the text is stored as UTF-8.
     */
    private File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A folder holding a.txt, 照片.txt and sub/b.txt. */
    private File folder() throws Exception {
        File dir = tmp.newFolder("src");
        write(dir, "a.txt", "alpha");
        write(dir, "照片.txt", "photo");
        write(dir, "sub/b.txt", "beta");
        return dir;
    }

    /**
     * Lists only regular files, as paths relative to dir in sorted order, so empty folders are
     * ignored and the list can be compared with a fixed one.
     */
    private List<String> files(File dir) throws Exception {
        return Files.walk(dir.toPath()).filter(Files::isRegularFile)
                .map(p -> dir.toPath().relativize(p).toString()).sorted().collect(Collectors.toList());
    }

    @Test
    public void 压缩_archivesFolderContentsAndExtractsThemBack() throws Exception {
        String zip = tmp.getRoot() + "/out.zip";
        assertTrue(archiver.压缩(folder().getPath(), zip, null));
        assertFalse(archiver.是否有密码(zip));
        File out = tmp.newFolder("out");
        assertTrue(archiver.解压(zip, out.getPath(), null));
        // The folder's children are the top entries, not the folder itself.
        assertEquals(List.of("a.txt", "sub/b.txt", "照片.txt"), files(out));
        assertEquals("beta", read(new File(out, "sub/b.txt")));
    }

    @Test
    public void 压缩_intoAFolderNamesTheZipAfterTheSource() throws Exception {
        // Compressing into an existing folder names the archive after the source with only its
        // last extension swapped, so a.tar.gz becomes a.tar.zip.
        File source = write(tmp.getRoot(), "a.tar.gz", "data");
        File target = tmp.newFolder("target");
        assertTrue(archiver.压缩(source.getPath(), target.getPath(), ""));
        assertArrayEquals(new String[] {"a.tar.zip"}, target.list());
    }

    @Test
    public void 解压_needsTheRightPassword() throws Exception {
        String zip = tmp.getRoot() + "/secret.zip";
        assertTrue(archiver.压缩(folder().getPath(), zip, "pw"));
        assertTrue(archiver.是否有密码(zip));
        // zip4j hands back raw header objects, hence the casts; only file entries are checked for
        // AES, and directory headers are skipped.
        for (Object header : new ZipFile(zip).getFileHeaders()) {
            if (!((FileHeader) header).isDirectory()) {
                assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) header).getEncryptionMethod());
            }
        }
        // Both a wrong password and no password make extraction report failure rather than throw.
        assertFalse(archiver.解压(zip, tmp.newFolder("wrong").getPath(), "nope"));
        assertFalse(archiver.解压(zip, tmp.newFolder("missing").getPath(), null));
        File out = tmp.newFolder("out");
        assertTrue(archiver.解压(zip, out.getPath(), "pw"));
        assertEquals("alpha", read(new File(out, "a.txt")));
    }

    @Test
    public void 单个解压_extractsOneEntryWithANonAsciiName() throws Exception {
        String zip = tmp.getRoot() + "/one.zip";
        assertTrue(archiver.压缩(folder().getPath(), zip, "pw"));
        // Single-entry extraction likewise reports failure when no password is given.
        assertFalse(archiver.单个解压(zip, "照片.txt", tmp.newFolder("missing").getPath(), null));
        File out = tmp.newFolder("out");
        assertTrue(archiver.单个解压(zip, "照片.txt", out.getPath(), "pw"));
        // Only the requested entry is written, none of its siblings.
        assertEquals(List.of("照片.txt"), files(out));
        assertEquals("photo", read(new File(out, "照片.txt")));
    }

    @Test
    public void entriesLeavingTheDestinationAreRefused() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip))) {
            stream.putNextEntry(new ZipEntry("ok.txt"));
            stream.write(1);
            // This name climbs one level, so extracting into base/out would write base/x.
            stream.putNextEntry(new ZipEntry("../x"));
            stream.write(2);
        }
        File out = tmp.newFolder("base", "out");
        assertFalse(archiver.解压(zip.getPath(), out.getPath(), null));
        assertFalse(archiver.单个解压(zip.getPath(), "../x", out.getPath(), null));
        // Nothing is written under base, not even ok.txt, which comes before the bad entry, so the
        // whole archive is refused before any entry is extracted.
        assertEquals(Collections.emptyList(), files(out.getParentFile()));
    }

    @Test
    public void eachCallAnswersForItself() throws Exception {
        // The file has a .zip name but holds plain text, and extracting it must report failure.
        File notZip = write(tmp.getRoot(), "plain.zip", "not a zip");
        assertFalse(archiver.解压(notZip.getPath(), tmp.newFolder("out").getPath(), null));
        assertFalse(archiver.压缩(tmp.getRoot() + "/absent.txt", tmp.getRoot() + "/absent.zip", null));
        File source = write(tmp.getRoot(), "present.txt", "here");
        // The same archiver succeeds right after a failed call, so a failure does not carry over
        // to later calls.
        assertTrue(archiver.压缩(source.getPath(), tmp.getRoot() + "/present.zip", null));
    }
}
