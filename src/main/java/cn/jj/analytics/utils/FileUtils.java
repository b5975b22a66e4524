/*
 * Static helpers that list, check, create, size, write, read and delete files by path, with text
 * always encoded and decoded as UTF-8. Nothing here throws a checked exception: failures come back
 * as false, an empty list, 0 or "", and any IOException is printed to the stack trace. Each call
 * builds its own File, so the methods share no state and can be called in any order.
 */
package cn.jj.analytics.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 文件读写工具类，文本统一使用UTF-8编码。
 * </p>
 */
public class FileUtils {

    /**
     * 列出目录中的文件名
     * 
     * @param dirPath
     *            目录
     * @return 文件名列表，目录不存在时为空列表
     */
    public static List<String> listFiles(String dirPath) {
        List<String> names = new ArrayList<String>();
        // File.list returns null when the path is missing, is not a directory or cannot be read,
        // so each of those cases gives an empty list.
        String[] list = new File(dirPath).list();
        if (list != null) {
            for (String name : list) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * 路径是否存在（文件或目录）
     */
    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * 文件是否存在
     */
    public static boolean fileExists(String path) {
        return new File(path).isFile();
    }

    /**
     * 创建目录（含上级目录）
     */
    public static boolean createDir(String dirPath) {
        // mkdirs also returns false when the directory already exists, so false does not by itself
        // mean the directory is missing.
        return new File(dirPath).mkdirs();
    }

    /**
     * 创建空文件
     * 
     * @return 文件已存在或创建成功
     */
    public static boolean createFile(String path) {
        try {
            // createNewFile returns false for a path that already exists; the fallback then gives
            // true only if that path is a regular file, so an existing directory still gives
            // false.
            return new File(path).createNewFile() || fileExists(path);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 文件大小，单位字节，文件不存在时为0
     */
    public static long getFileSize(String path) {
        // A missing file and an empty file both give 0, so the size alone cannot tell them apart.
        return new File(path).length();
    }

    /**
     * 写入文本
     * 
     * @param path
     *            文件路径
     * @param data
     *            文本
     * @param append
     *            true：追加到文件末尾，false：覆盖原内容
     * @return 是否写入成功
     */
    public static boolean appendToFile(String path, String data, boolean append) {
        // With append false the existing content is truncated; a missing file is created, but a
        // missing parent folder ends in an IOException and a false result.
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 读取文件的全部文本
     * 
     * @return 文件内容，读取失败时为""
     */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new String(HttpUtils.readStream(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // An empty file also reads as "", so callers cannot tell a failed read from empty
            // content.
            return "";
        }
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String path) {
        // Gives false for a missing path and for a directory that is not empty.
        return new File(path).delete();
    }
}
