package com.google.android.play.core.assetpacks;

import android.content.Context;

/** Part of the Play asset delivery stand-in (see AssetPackManager). */
public final class AssetPackManagerFactory {
    private AssetPackManagerFactory() {}

    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context);
    }
}
