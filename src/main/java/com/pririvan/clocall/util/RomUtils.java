/*
 * Detects which customized system build the device runs by loading the system build.prop file into
 * Properties and checking for build-specific keys. Each public check calls hasAnyProperty, which
 * loads the file afresh through BuildProp and returns true if any listed key is present. isFlyme
 * also falls back to a second read that searches the display id for a keyword. Nothing is cached,
 * so every call reads the file again, and read errors yield false.
 */
package com.pririvan.clocall.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RomUtils {
    /**
     * Key groups for isMiui, isEmui and isFlyme; a key counts as present even when its value is
     * empty.
     */
    private static final String miuiVersionCodeProp = "ro.miui.ui.version.code";
    private static final String miuiVersionNameProp = "ro.miui.ui.version.name";
    private static final String miuiStorageProp = "ro.miui.internal.storage";

    private static final String emuiVersionProp = "ro.build.version.emui";
    private static final String hwSystemVersionProp = "ro.confg.hw_systemversion";
    private static final String hwEmuiApiLevelProp = "ro.build.hw_emui_api_level";

    private static final String displayIdProp = "ro.build.display.id";
    /**
     * Matched case-sensitively as a substring of the display id value.
     */
    private static final String flymeKeyword = "Flyme";
    private static final String flymeIconProp = "persist.sys.use.flyme.icon";
    private static final String meizuSetupWizardProp = "ro.meizu.setupwizard.flyme";
    private static final String flymePublishedProp = "ro.flyme.published";

    public static boolean isEmui() {
        return hasAnyProperty(emuiVersionProp, hwEmuiApiLevelProp, hwSystemVersionProp);
    }

    public static boolean isFlyme() {
        if (hasAnyProperty(flymeIconProp, meizuSetupWizardProp, flymePublishedProp)) return true;
        try {
            final BuildProp prop = BuildProp.load();
            // The hasKey and emptiness tests run before contains, so a missing or empty display id
            // gives false.
            return prop.hasKey(displayIdProp) &&
                    !TextUtils.isEmpty(prop.getProperty(displayIdProp)) &&
                    (prop.getProperty(displayIdProp).contains(flymeKeyword));
        } catch(IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isMiui() {
        return hasAnyProperty(miuiVersionCodeProp, miuiVersionNameProp, miuiStorageProp);
    }

    private static boolean hasAnyProperty(String... properties) {
        // No keys means false, and any IOException from opening or parsing the file is swallowed
        // and also gives false.
        if(properties == null || properties.length == 0) return false;
        try {
            final BuildProp prop = BuildProp.load();
            for(String keyProp : properties) {
                if(prop.getProperty(keyProp) != null) return true;
            }
        } catch(IOException ignore) {

        }
        return false;
    }


    /**
     * Wrapper over Properties loaded from build.prop under the system root directory; only load,
     * hasKey and getProperty are called in this class.
     */
    private static final class BuildProp {
        private final Properties props;

        private BuildProp() throws IOException {
            props = new Properties();
            final FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            try {
                // Properties.load reads the stream as ISO 8859-1; the finally block closes the
                // stream even when parsing throws.
                props.load(in);
            } finally {
                in.close();
            }
        }

        public static BuildProp load() throws IOException {
            return new BuildProp();
        }

        public boolean hasKey(final Object key) {
            return props.containsKey(key);
        }

        public boolean hasValue(final Object value) {
            return props.containsValue(value);
        }

        public Set<Map.Entry<Object, Object>> entries() {
            return props.entrySet();
        }

        public String getProperty(final String name) {
            return props.getProperty(name);
        }

        public boolean isEmpty() {
            return props.isEmpty();
        }

        public String getPropertyOrDefault(final String name, final String defaultValue) {
            return props.getProperty(name, defaultValue);
        }

        public Set<Object> keys() {
            return props.keySet();
        }

        public Enumeration<Object> keyEnum() {
            return props.keys();
        }

        public int size() {
            return props.size();
        }

        public Collection<Object> values() {
            return props.values();
        }
    }
}
