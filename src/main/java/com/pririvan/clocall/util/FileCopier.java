/*
 * Copies the regular files whose names contain "core" from a source directory into a destination
 * directory, creating the destination first. Only the top level is scanned and the match is
 * case-sensitive. copyCoreFiles selects the files and copyFile streams each one through a 5 KB
 * buffer.
 */
package com.pririvan.clocall.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopier {

    /**
     * 把源目录下文件名包含 core 的文件复制到目标目录
     * */
    public static boolean copyCoreFiles(String srcPath, String destPath) {

        try {

            //创建目录
            File destFileDir = new File(destPath);
            // The mkdirs result is ignored; a destination that cannot be created shows up later as
            // an exception from copyFile.
            destFileDir.mkdirs();

            //获取源文件夹当前下的文件或目录
            File[] file = (new File(srcPath)).listFiles();
            // listFiles returns null when srcPath is not a readable directory, so the loop throws
            // and the method returns false. The first failing copy also stops the loop, and files
            // copied before it stay in place.
            for (File item : file) {
                if (item.isFile() && item.getName().contains("core")) {
                    Logger.debug("file == > " + item.getName());
                    //复制源文件
                    copyFile(item, new File(destPath + "/" + item.getName()));
                }
            }
        }
        catch (Exception e) {
            Logger.error("copy ==  " + e);
            return false;
        }
        return true;
    }


    /**
     * An existing destination file is overwritten. The outer finally blocks close both raw streams
     * even when a read or write throws.
     */
    private static void  copyFile(File source, File dest)
            throws IOException {
        // 新建文件输入流并对它进行缓冲
        FileInputStream input = new FileInputStream(source);
        try {
            BufferedInputStream inBuff = new BufferedInputStream(input);
            // 新建文件输出流并对它进行缓冲
            FileOutputStream output = new FileOutputStream(dest);
            try {
                BufferedOutputStream outBuff = new BufferedOutputStream(output);
                // 缓冲数组
                byte[] b = new byte[1024 * 5];
                int len;
                while ((len =inBuff.read(b)) != -1) {
                    outBuff.write(b, 0, len);
                }
                // 刷新此缓冲的输出流
                outBuff.flush();
                // 关闭流
                inBuff.close();
                outBuff.close();
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

}
