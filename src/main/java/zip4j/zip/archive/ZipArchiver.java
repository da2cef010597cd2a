/*
 * Builds zip archives from a file or folder, with AES-256 encryption when a password is given, and
 * extracts either a whole archive or one named entry, checking first that each entry path resolves
 * inside the destination folder. A further method reports whether an archive is encrypted. Every
 * operation goes through a zip4j ZipFile with GBK file names, so names written by compression are
 * read back the same way. Each public operation except the encryption check starts by setting the
 * shared result field to true. A ZipException inside their try blocks is logged and turns that
 * result into false.
 */
package zip4j.zip.archive;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipArchiver {
    //自定义一个TAG
    private final static String TAG = "zip类";
    /**
     * Shared by the three archive operations: reset to true at the start of each call, set to
     * false when a ZipException is caught, then returned.
     */
    private Boolean result = new Boolean(true);
    private ZipFile zipFile;
    private ZipParameters zipParameters;

    /**
     * 压缩文件/文件夹
     *
     * @param sourcePath 源路径(待压缩)
     * @param targetPath 目标路径(压缩文件路径，若为文件夹则在其中生成同名zip)
     * @param password   压缩密码
     */
    public Boolean 压缩(String sourcePath, String targetPath, String password) {
        File sourceFile = new File(sourcePath); //源文件
        File targetFile = new File(targetPath); //压缩文件的绝对路径
        result = new Boolean(true); // Each call answers for itself; a failure below sets it false.
        try {
            zipFile = new ZipFile(targetFile); //创建一个压缩文件
            //设置编码，用以解决多国语言下的乱码问题
            zipFile.setFileNameCharset("GBK");
            zipParameters = new ZipParameters(); //ZipParameters是压缩文件属性的参数类
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); //设置压缩类型
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); //设置压缩等级
            // A null or empty password leaves the archive unencrypted.
            if (password != null && !password.isEmpty()) {//如果密码不为空,加密压缩文件
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES); //设置加密类型
                zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                zipParameters.setPassword(password.toCharArray());
            }
            if (targetFile.isDirectory()) {
                String sourceFileName = checkString(sourceFile.getName()); //校验压缩目标文件名的格式
                // Example: targetPath "/sdcard/out" and source "/data/photo.jpg" give
                // "/sdcard/out/photo.zip", and the recursive call then writes to that file path.
                String zipFilePath = targetPath + "/" + sourceFileName + ".zip";
                Log.i(TAG, "保存压缩文件的路径(zipFilePath)：" + zipFilePath);
                压缩(sourcePath, zipFilePath, password);
            }
            if (sourceFile.isDirectory()) {
                File[] files = sourceFile.listFiles();//列出当前的所有文件
                if (files == null) { // null when the folder cannot be listed, e.g. without read permission
                    throw new ZipException("无法列出文件夹: " + sourcePath);
                }
                // Only the folder's direct children are added, each subfolder through addFolder,
                // so the source folder's own name does not appear as a top-level entry.
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        zipFile.addFolder(files[i], zipParameters);
                    } else {
                        zipFile.addFile(files[i], zipParameters);
                    }
                }
            } else {
                //需要压缩得文件
                zipFile.addFile(sourceFile, zipParameters);
            }
            Log.i(TAG, "zip4j压缩: 压缩成功");
        } catch (ZipException e) {
            Log.e(TAG, "zip4j压缩: 异常：" + e);
            result = new Boolean(false);
        }
        return result;
    }

    //校验压缩目标文件名，去掉扩展名
    private String checkString(String sourceFileName) {
        // Using "> 0" keeps names that start with a dot, such as ".config", whole, while
        // lastIndexOf strips only the last extension, so "a.tar.gz" becomes "a.tar".
        if (sourceFileName.indexOf(".") > 0) {
            sourceFileName = sourceFileName.substring(0, sourceFileName.lastIndexOf("."));
            Log.i(TAG, "checkString: 校验过的sourceFileName是：" + sourceFileName);
        }
        return sourceFileName;
    }

    //校验压缩包内的文件路径是否位于目标目录之内
    private void checkEntryPath(String destinationPath, String entryName) throws ZipException {
        try {
            // Canonical paths resolve "..", "." and symbolic links before comparing, so an entry
            // "../x" under "/data/out" becomes "/data/x" and is rejected.
            File base = new File(destinationPath).getCanonicalFile();
            File target = new File(base, entryName).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling such as "/data/outside" from matching the
            // prefix "/data/out".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
                throw new ZipException("压缩包内文件路径超出目标目录: " + entryName);
            }
        } catch (IOException e) {
            // Wrapping the IOException lets callers handle it in their existing ZipException
            // catch.
            throw new ZipException(e);
        }
    }

    /**
     * 解压文件
     *
     * @param sourcePath      源路径（待解压文件）
     * @param destinationPath 目标路径（解压后存放）
     * @param password        密码
     */
    public Boolean 解压(String sourcePath, String destinationPath, String password) {
        File sourceFile = new File(sourcePath);
        File destinationFile = new File(destinationPath);
        result = new Boolean(true);
        try {
            zipFile = new ZipFile(sourceFile);
            zipFile.setFileNameCharset("GBK"); // 设置编码，用以解决多国语言下的乱码问题
            if (!zipFile.isValidZipFile()) { // 验证源文件是否合法的压缩文件
                throw new ZipException("压缩文件不合法,可能被损坏.");
            }
            // mkdir creates only the last directory level and its return value is not checked.
            if (!destinationFile.exists()) { // 判断目标文件是否存在
                destinationFile.mkdir();
            }
            if (zipFile.isEncrypted() && password != null && !password.isEmpty()) { //判断源文件是否需要密码解压，若需要密码则调用setPassword()方法填入
                zipFile.setPassword(password.toCharArray());
            }
            // Every entry is checked before extractAll runs, so one entry outside the destination
            // stops extraction before any file is written; the raw List from getFileHeaders needs
            // the cast.
            for (Object header : zipFile.getFileHeaders()) {
                checkEntryPath(destinationPath, ((FileHeader) header).getFileName());
            }
            zipFile.extractAll(destinationPath); // 执行解压
            Log.i(TAG, "zip4j解压: 解压成功");
        } catch (ZipException e) {
            Log.e(TAG, "zip4j解压: 异常：" + e);
            result = new Boolean(false);
        }
        return result;
    }

    /**
     * 单个文件解压
     *
     * @param sourcePath      源路径（待解压的压缩文件）
     * @param fileName        压缩包内待解压的文件名称
     * @param destinationPath 目标路径（解压后存放）
     * @param password        密码
     */
    public Boolean 单个解压(String sourcePath, String fileName, String destinationPath, String password)
            throws ZipException {
        // Built outside the try block, so a ZipException from this constructor reaches the caller
        // instead of becoming a false result.
        ZipFile zipFile = new ZipFile(sourcePath);
        result = new Boolean(true);
        try {
            zipFile.setFileNameCharset("GBK"); // Same charset as 压缩 and 解压, so names are found.
            // As in 解压, a null or empty password is skipped, and extracting then fails with a ZipException.
            if (zipFile.isEncrypted() && password != null && !password.isEmpty()) {//判断源文件是否需要密码解压，若需要密码则调用setPassword()方法填入
                zipFile.setPassword(password);
            }
            // Applies the same containment rule as full extraction to the single requested name.
            checkEntryPath(destinationPath, fileName);
            zipFile.extractFile(fileName, destinationPath);//执行解压
            Log.i(TAG, "单个解压: 解压成功");
        } catch (ZipException e) {
            Log.e(TAG, "单个解压: 异常：" + e);
            result = new Boolean(false);
        }
        return result;
    }

    /**
     * 判断源文件是否是需要密码解压的
     *
     * @param sourcePath 需要判断的压缩文件
     */
    public Boolean 是否有密码(String sourcePath) throws ZipException {
        Boolean flag;
        // Any ZipException from opening or reading the archive is declared and passed to the
        // caller, not logged.
        ZipFile zipFile = new ZipFile(sourcePath);
        if (zipFile.isEncrypted()) {
            flag = new Boolean(true);
        } else {
            flag = new Boolean(false);
        }
        return flag;
    }
}
