/*
 * Drives ZipArchiver once from system properties and prints each result in turn: it compresses
 * source into zip, reports whether zip has a password, then extracts zip into out.
 */
package zip4j.zip.archive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host app's part: run with
 * mvn -q test -Dtest=ZipArchiverExample -Dsource=... -Dzip=... -Dout=... [-Dpassword=...] [-Dentry=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ZipArchiverExample {
    @Test
    public void run() throws Exception {
        String zip = System.getProperty("zip");
        String out = System.getProperty("out");
        // An unset -Dpassword gives null, which is passed as is to every call below.
        String password = System.getProperty("password");
        String entry = System.getProperty("entry");
        ZipArchiver archiver = new ZipArchiver();
        System.out.println(archiver.压缩(System.getProperty("source"), zip, password));
        System.out.println(archiver.是否有密码(zip));
        System.out.println(archiver.解压(zip, out, password));
        // The single-entry extraction runs only when -Dentry is set, into the same out folder the
        // full extraction just filled.
        if (entry != null) {
            System.out.println(archiver.单个解压(zip, entry, out, password));
        }
    }
}
