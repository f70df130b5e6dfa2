/*
 * Static helpers for Android file work: reading a file as bytes or UTF-8 text, taking a suffix or
 * MIME type from a path, making a shareable Uri, deleting folder trees, saving a Bitmap as PNG,
 * and copying local files or app assets. No method keeps state between calls. Each method that
 * opens a stream closes it before returning. Most failures are logged or printed and reported as
 * null or false rather than thrown, so callers must check results. Asset copying recurses through
 * copyAssetsToDir and hands single files to copyAssetsFile.
 */
package com.fendario.demo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DSFileUtils {

    private static final String TAG = "DSFileUtils";

    /**
     * Returns true when the path already exists as anything; otherwise it tries to create it and
     * every missing parent as directories, and returns whether that worked.
     */
    public static boolean fileIsExist(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        } else {
            return file.mkdirs();
        }
    }

    /**
     * Decodes the bytes from getBytesFromFile as UTF-8, so a missing file, an empty file or a read
     * error all give null rather than an empty string.
     */
    public static String getStringFromFile(String filePath){
        byte[] bytes = getBytesFromFile(filePath);
        if (bytes==null){
            return null;
        }
        return new String(bytes,StandardCharsets.UTF_8);
    }

    //根据文件路径读取文件，转换为Byte
    public static byte[] getBytesFromFile(String filePath) {
        File file = new File(filePath);

        if (!file.exists()) {
            Log.e(TAG, "File doesn't exist!");
            return null;
        }

        FileInputStream fis = null;
        byte[] data = null;
        try {
            fis = new FileInputStream(file);
            // The channel size decides emptiness; an empty file returns null, not a zero-length
            // array, so callers cannot tell it apart from a failed read.
            long size = fis.getChannel().size();

            // 文件无内容
            if (size == 0) {
                Log.d(TAG, "The FileInputStream has no content!");
                return null;
            }

            data = new byte[fis.available()];
            // read方法申明抛出异常
            fis.read(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                // A failure to close discards the data already read and returns null.
                return null;
            }
        }

        return data;
    }

    /**
     * 获取文件后缀
     *
     * @param url url
     * @return 文件后缀
     */
    public static String getFileSuffix(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Only the name after the last slash is split, and a name without a dot has no suffix.
        String[] split = url.substring(url.lastIndexOf('/') + 1).split("\\.");
        if (split == null || split.length < 2) {
            return null;
        }
        // For "dir/archive.tar.gz" this gives "gz", and for ".hidden" it gives "hidden". For
        // "name." the split drops the trailing empty piece, which leaves one part and so gives
        // null.
        return split[split.length - 1];
    }

    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension is lowercased so that "PHOTO.JPG" and "photo.jpg" look up the same
            // type; an unknown extension gives null.
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type;
    }

    /**
     * 根据文件路径得到Uri
     */
    public static Uri getUriFromFile(Context context, String filePath) {

        File normalFile = new File(filePath);
        if (!normalFile.exists()) {
            return null;
        }
        Uri fileUri = null;


        // From Android N a file:// Uri shared with another app throws FileUriExposedException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Android N using FileProvider
            Log.i(TAG, "getUriFromFile: ");
            try {
                // The authority is the package name plus ".fileprovider", which must match a
                // FileProvider declared in the app manifest; otherwise getUriForFile throws, the
                // error is logged and null is returned.
                fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", normalFile);
                Log.i(TAG, "getUriFromFile: " + fileUri.toString());
            } catch (Exception e) {
                Log.e(TAG, "getUriFromFile error: " + e.getMessage());
            }
        } else {
            fileUri = Uri.fromFile(normalFile);
        }

        return fileUri;
    }

    /**
     * 删除文件夹
     *
     * @param dirPath 要删除的文件夹的所在位置
     */
    public static boolean deleteDir(String dirPath) {
        File dir = new File(dirPath);
        return deleteDirWithFile(dir);
    }

    /**
     * 删除文件夹
     *
     * @param dir 要删除的文件夹的所在位置
     */

    public static boolean deleteDirWithFile(File dir) {
        // Only an existing directory is deleted here; a plain file or a missing path gives false
        // without touching anything.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return false;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                // Results of deleting children are ignored; a child that stays behind makes the
                // final delete of the still non-empty directory fail, so only that last result is
                // returned.
                file.delete(); // 删除所有文件
            } else if (file.isDirectory()) {
                deleteDirWithFile(file); // 递规的方式删除文件夹
            }
        }
        return dir.delete();// 删除目录本身
    }

    /**
     * 将Bitmap保存为文件到本地
     *
     * @return whether the whole picture was written
     */
    public static boolean saveBitmapToPath(Bitmap bitmap, String path) {
        File file = new File(path);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 is ignored; compress reports false if the
            // bitmap could not be written, and a failed close below also turns the result to
            // false.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            saved = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        return saved;
    }

    /**
     * 将Assets文件或文件夹复制到指定目录
     *
     * @param context     上下文
     * @param assetPath   Assets中的路径
     * @param targetDir   目标目录
     * @param overwrite   是否覆盖已有文件
     * @return 是否成功
     */
    public static boolean copyAssetsToDir(Context context, String assetPath,
                                          String targetDir, boolean overwrite) {
        try {
            AssetManager assets = context.getAssets();
            // A non-empty listing means the asset path is a folder; a file, or an empty folder,
            // lists nothing and is handled as a single file below.
            String[] fileList = assets.list(assetPath);

            if (fileList != null && fileList.length > 0) {
                // 是文件夹，递归复制
                File dir = new File(targetDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                for (String fileName : fileList) {
                    // Each child is copied under the same name; the first child that fails stops
                    // the loop and makes the whole copy return false, leaving files already copied
                    // in place.
                    if (!copyAssetsToDir(context, assetPath + "/" + fileName,
                            targetDir + "/" + fileName, overwrite)) {
                        return false;
                    }
                }
            } else {
                // 是文件
                File targetFile = new File(targetDir);
                // When the target is an existing directory, the asset keeps its own name inside
                // it: copying "fonts/a.ttf" to an existing "/x/out" writes "/x/out/a.ttf".
                if (targetFile.isDirectory()){
                    String[] split = assetPath.split("/");
                    targetDir=targetDir+"/"+split[split.length-1];
                }
                return copyAssetsFile(context, assetPath, targetDir, overwrite);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 复制单个Assets文件
     */
    private static boolean copyAssetsFile(Context context, String assetPath,
                                          String targetFile, boolean overwrite) {
        try {
            File file = new File(targetFile);
            // An existing target without overwrite counts as success and is left unchanged; with
            // overwrite it is deleted first, and a failed delete stops the copy with false.
            if(file.exists() ){
                if( !overwrite) {
                    Log.i("AssetCopy","目标文件已存在,无需拷贝");
                    return true;
                } else {
                    if( !file.delete() ) {
                        Log.e("AssetCopy","删除目标文件失败:"+file.getAbsolutePath());
                        return false;
                    }
                    Log.i("AssetCopy","目标文件已存在，已删除旧文件");
                }
            }
            // The target's parent directory is not created here, so it must already exist;
            // copyAssetsToDir makes it only when it copies a folder.
            try (InputStream is = context.getAssets().open(assetPath);
                 OutputStream os = new FileOutputStream(targetFile)) {

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                Log.d("AssetCopy", ""+targetFile);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 复制本地文件（使用传统Java IO）
     * @param sourcePath 源文件路径
     * @param targetPath 目标文件路径
     * @return boolean
     */
    public static boolean copyFile(String sourcePath, String targetPath) {
        File source = new File(sourcePath);
        File target = new File(targetPath);

        // 验证源文件存在性
        if (!source.exists()) {
            System.out.println("源文件不存在：" + sourcePath);
            return false;
        }

        // 创建目标文件目录（如果不存在）
        File parentDir = target.getParentFile();
        // Missing parent directories are created; if that fails, opening the target below throws
        // and the method returns false.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // 传统IO实现
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {

            // By this point the target has been opened for writing, which truncates any existing
            // file. A source that is a directory cannot be opened as a stream, so that case also
            // returns false.
            byte[] buffer = new byte[1024];
            int length;

            // 循环读写文件内容
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
