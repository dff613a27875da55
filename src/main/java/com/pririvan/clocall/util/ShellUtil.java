/*
 * Runs shell commands, reads Android system properties, and counts how many running processes look
 * like this app's. isMultipleProcessRunning gets the app's Linux user name from /proc/self/cgroup
 * through getAppProcessName. It then scans ps output for lines owned by that user whose last field
 * names an existing /data/data directory. Each shell call goes through execShell, which feeds the
 * command to a new sh on standard input and collects standard output with readStream.
 */
package com.pririvan.clocall.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

public class ShellUtil {

    public static String execShell(String command) {
        BufferedOutputStream bos    = null;
        BufferedInputStream  bis    = null;
        Process process             = null;
        try {
            // The command is written to the shell's stdin rather than passed as exec arguments, so
            // sh parses it; closing stdin lets sh exit after that one command.
            process = Runtime.getRuntime().exec("sh");
            bos     = new BufferedOutputStream(process.getOutputStream());
            bis     = new BufferedInputStream(process.getInputStream());

            bos.write(command.getBytes());
            bos.write('\n');
            bos.flush();
            bos.close();
            // Output is drained before waiting so a full pipe cannot block the child.
            String output = readStream(bis);
            // Only stdout is read; stderr text is not part of the returned string.
            process.waitFor();
            return output;
        }
        catch (Exception e) {
            // Any failure, including an interrupt during waitFor, yields null rather than partial
            // output.
            Logger.error("exec ==>" + e.getMessage());
            return null;
        }
        finally {
            // Closing bos a second time is harmless; destroy ends the shell if it is still running
            // after an error.
            if (bos != null )       {

                try { bos.close(); }  catch (IOException e) { e.printStackTrace(); }

            }
            if (bis != null )       {
                try { bis.close(); }  catch (IOException e) { e.printStackTrace(); }
            }
            if (process != null )   {
                process.destroy();
            }
        }
    }

    /**
     * 某属性名称，返回相应属性的值
     * @param property 属性名称
     * @return 返回property某属性的值
     */
    public static String getSystemProperty(String property) {
        String  value = null;
        Class   SystemProperties = null;
        Method  get = null;
        try  {
            // android.os.SystemProperties is not public API, so it is reached by reflection; a
            // missing class or method or a failed invoke leaves value null.
            SystemProperties = Class.forName( "android.os.SystemProperties" );
            get = SystemProperties.getMethod("get", String.class);

            value = ( String ) get.invoke(null, property);

        }
        catch (Exception e)  {}

        return value;
    }

    /**
     * 获取从命令行下输出的流
     * @param bis shell 进程的输出流
     * @return 流中包含的信息
     */
    private static String readStream(BufferedInputStream bis) {
        // Reads until -1 at end of stream.
        if (bis == null) {
            return "";
        }
        int                    len;
        int                    BUF_SIZE = 512;
        byte[]                 buffer   = new byte[BUF_SIZE];
        StringBuilder          target   = new StringBuilder();
        while (true) {
            try {
                len = bis.read(buffer);
                if (len > 0) {
                    // Each chunk is decoded separately with the platform default charset.
                    target.append(new String(buffer, 0, len));
                }
                // A zero-length read just loops again; an I/O error ends the loop early and
                // returns what was read so far.
                if (len < 0) {
                    break;
                }
            }
            catch (Exception e) {
                Logger.error("getStrFromBufferInputSteam == > " + e.getMessage());
                break;
            }
        }
        return target.toString();
    }

    private static String getAppProcessName() {
        String res          = execShell("cat /proc/self/cgroup");
        Logger.debug(res);

        if(res == null || res.length() == 0) return null;
        // The last "uid" and the last "/pid" bound the uid. For text ending "uid_10123/pid_4567",
        // index + 4 skips "uid_", the substring is "10123", and the result is "u0_a123".
        int index       = res.lastIndexOf("uid");
        int firstIndex  = res.lastIndexOf("/pid");
        if(index < 0) return null;

        // Without "/pid" the uid runs to the end of the output; the newlines in it are removed
        // below.
        if( firstIndex <= 0)
            firstIndex = res.length();

        String uidStr = res.substring(index + 3 + 1,firstIndex);
        try{
            uidStr = uidStr.replaceAll("\n", "");
            if(isNumeric(uidStr) == false) return null;
            int uid = Integer.valueOf(uidStr);
            // Android app uids start at 10000, and ps lists user-0 app processes under "u0_a" plus
            // that offset.
            int u_id = uid - 10000;
            return   String.format(Locale.getDefault(),"u0_a%d", u_id);
        }
        catch (Exception e) {
            Logger.error("getUidStrFormat == > " + e.getMessage());
            return null;
        }
    }
    /**
     * Counts ps lines that have the process name as a whole field and whose last space-separated
     * field names an existing /data/data directory. Returns true for any count other than exactly
     * 1, including zero.
     */
    public static boolean isMultipleProcessRunning() {
        String processName = getAppProcessName();
        // When no user name can be derived, the check is skipped and reported as false.
        if(processName == null) return false;
        String strPs = execShell("ps");
        // Empty or failed ps output also returns false.
        if(strPs != null && !strPs.isEmpty()) {
            String strNames[] = strPs.split("\n");
            if(strNames.length <= 0){
                return false;
            }
            String processNames = "";
            int count = 0;

            for (String packageName : strNames) {
                // The user name must equal a whole whitespace-separated field, so "u0_a12" does
                // not match "u0_a123".
                if (!Arrays.asList(packageName.trim().split("\\s+")).contains(processName))       continue;
                // The package name is the text after the last space, or the whole line when no
                // space follows the first character.
                int firstIndex      = packageName.lastIndexOf(" ");
                if(firstIndex <= 0 )  firstIndex = 0;
                else                  firstIndex = firstIndex + 1;

                String currentName  = packageName.substring(firstIndex);

                processNames        = String.format("/data/data/%s", currentName);
                File dataDir        = new File(processNames);
                if(!dataDir.exists())           continue;
                count++;
                Logger.debug("processName == > " + dataDir);
            }
            return count != 1;
        }
        return false;
    }
    
    private static boolean isNumeric(String s) {
        // Null or empty strings are not numeric; Character.isDigit also accepts non-ASCII digits.
        if (s != null && s.length() != 0) {
            for (int i = 0; i < s.length(); i++) {
                if (Character.isDigit(s.charAt(i)) == false) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
