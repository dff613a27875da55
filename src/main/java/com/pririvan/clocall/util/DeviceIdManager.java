/*
 * Supplies one device id per process, memoized in a static field until clearCache is called. The
 * id is kept in AppConfig and in a hidden file, which sits on the external storage root when that
 * is mounted and in the app's files directory otherwise. AppConfig wins, and each branch writes
 * the value it settled on back so the two stores agree. A file value is accepted only if its
 * func0x02 form starts with "to" or ends with "talk", the shape new ids are built with. A missing
 * or rejected value falls back to DEFAULT_DEVICE_ID, which is stored and returned unchanged.
 */
package com.pririvan.clocall.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.beltanex.base.TurkeyMagic;
import com.pririvan.clocall.App;
import com.pririvan.clocall.config.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Resolves the device id from the cache, then AppConfig, then the file, and otherwise creates a
 * new one. Config and file hold the stored form, while callers get the TurkeyMagic.func0x02 result
 * or the raw new id.
 */
public class DeviceIdManager {

    public static final String DEVICE_ID_FILE_NAME = ".android_devices_iden";

    /**
     * Placeholder that is never passed through func0x01 or func0x02, in either store or on return.
     */
    private static final String DEFAULT_DEVICE_ID = "0000-0000-0000-0000";

    // 设备ID缓存
    private static String cachedDeviceId;
    /**
     * 从缓存移除 device id， 下次读取时，重新判断处理
     */
    public static void clearCache() {
        cachedDeviceId = null;
    }

    /**
     * 读取设备ID，首先从缓存中读取，如果缓存中没有，就继续读逻辑处理
     *
     * @return 设备ID
     */
    public static String getDeviceId() {
        Context context = App.Companion.getInstance();
        // isEmpty treats an empty cached string as unset too, so an empty result is reloaded on
        // each call.
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = loadOrCreateDeviceId(context);
        }
        return cachedDeviceId;
    }

    /**
     * 依次从配置、文件中读取设备号，都没有时新建一个并保存到文件和配置中。
     */
    private static String loadOrCreateDeviceId(Context context) {
        String cigDeviceId = AppConfig.getInstance().getDeviceId();
        File file;
        // The location follows the mount state at call time, so the same install can read a
        // different file depending on whether storage is mounted.
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            file = new File(context.getFilesDir(), DEVICE_ID_FILE_NAME);
        } else {
            file = new File(Environment.getExternalStorageDirectory(), DEVICE_ID_FILE_NAME);
        }
        boolean isFileExist = file.exists();
        Logger.debug("readDeviceID, exists: " + isFileExist);

        // 如果 config 中有设备号，使用 config 中的设备号，并且写入到文件中
        if (!TextUtils.isEmpty(cigDeviceId)) {
            // Config holds the stored form; the placeholder is the one value kept unencoded, so it
            // skips func0x02.
            String deviceIdKey = DEFAULT_DEVICE_ID.equals(cigDeviceId) ? DEFAULT_DEVICE_ID : TurkeyMagic.func0x02(cigDeviceId);
            Logger.debug("readDeviceID, cigDeviceId: " + cigDeviceId + " 解密后： " + deviceIdKey);
            // Copies the config value into the file so a later run without config data finds the
            // same id.
            saveDeviceIdFile(file, cigDeviceId);
            return deviceIdKey;
        }
        // 如果 config 中没有，先去文件中取，并验证
        if (isFileExist) {
            // A read failure yields DEFAULT_DEVICE_ID, not an empty string, so it goes through
            // func0x02 and the validity check rather than the empty branch.
            String string = readDeviceIdFile(file);
            if (TextUtils.isEmpty(string)) {
                Logger.debug("readDeviceID, fileDeviceId is null");
                AppConfig.getInstance().setDeviceId(DEFAULT_DEVICE_ID);
                saveDeviceIdFile(file, DEFAULT_DEVICE_ID);
                return DEFAULT_DEVICE_ID;
            }
            // The func0x02 result is what callers get; on success the stored file text is copied
            // into AppConfig, so the next load takes the config branch.
            String deviceIdKey = TurkeyMagic.func0x02(string);
            Logger.debug("readDeviceID, fileDeviceId: " + string + " 解密后: " + deviceIdKey);
            // 验证文件中设备号有效性, 不能为空，且以 to 开头或以 talk 结尾
            if (!TextUtils.isEmpty(deviceIdKey) && (deviceIdKey.startsWith("to") || deviceIdKey.endsWith("talk"))) {
                // 验证通过，返回文件中的有效设备号
                AppConfig.getInstance().setDeviceId(string);
                return deviceIdKey;
            } else {
                // 验证文件中的设备号无效，使用默认值，并且写入文件
                AppConfig.getInstance().setDeviceId(DEFAULT_DEVICE_ID);
                saveDeviceIdFile(file, DEFAULT_DEVICE_ID);
                return DEFAULT_DEVICE_ID;
            }
        }
        // 如果 config 和文件中都没有，新建一个设备号
        String randomUUID = "to" + UUID.randomUUID().toString() + "talk";
        // The "to" prefix and "talk" suffix make this id pass the file check on later loads.
        // Config and file get the func0x01 form, while this call returns the raw id.
        String string = TurkeyMagic.func0x01(randomUUID);
        Logger.debug("readDeviceID, randomUUID: " + randomUUID + " 加密后: " + string);
        saveDeviceIdFile(file, string);
        AppConfig.getInstance().setDeviceId(string);
        return randomUUID;
    }

    private static String readDeviceIdFile(File file) {
        // This empty value is never returned: success returns the text read, failure returns
        // DEFAULT_DEVICE_ID.
        String string = "";
        try {
            StringBuilder stringBuilder = new StringBuilder();
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            int read;
            // Reads character by character to end of stream, so a trailing newline stays part of
            // the value.
            while ((read = bufferedReader.read()) > -1) {
                stringBuilder.append((char) read);
            }
            bufferedReader.close();
            string = stringBuilder.toString();
            return string;
        } catch (Exception e) {
            Logger.error("readFile, e: " + e);
        }
        return DEFAULT_DEVICE_ID;
    }

    private static void saveDeviceIdFile(File file, String string) {
        try {
            // Opening without append truncates, so each save replaces the whole content; failures
            // are only logged and the caller still returns its in-memory value.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8);
            outputStreamWriter.write(string);
            outputStreamWriter.close();
            Logger.debug("saveDeviceID, string: " + string);
        } catch (Exception e) {
            Logger.error("saveDeviceID, e: " + e);
        }
    }
}
