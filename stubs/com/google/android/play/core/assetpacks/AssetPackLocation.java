package com.google.android.play.core.assetpacks;

/** Part of the Play asset delivery stand-in (see AssetPackManager): an installed pack's folder. */
public class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
