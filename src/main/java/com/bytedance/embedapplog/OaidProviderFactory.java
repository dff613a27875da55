package com.bytedance.embedapplog;

import android.content.Context;

/**
 * Picks the OAID provider for the device's maker: Huawei's (IdHelper), Meizu's or ASUS's; null
 * on any other device, which then has no OAID.
 */
final class OaidProviderFactory {

    static IdProvider create(Context context) {
        if (RomUtils.isHuawei(context)) {
            return new IdHelper();
        }
        if (RomUtils.isMeizu()) {
            return new MeizuOaidProvider();
        }
        if (RomUtils.isAsus()) {
            return new AsusDidFetcher();
        }
        return null;
    }
}
