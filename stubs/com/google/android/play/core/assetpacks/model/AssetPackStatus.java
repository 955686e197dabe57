package com.google.android.play.core.assetpacks.model;

/** Part of the Play asset delivery stand-in (see AssetPackManager): the pack states it gives. */
public final class AssetPackStatus {
    /**
     * Play defines more states than these, such as PENDING and TRANSFERRING, which this stub never
     * gives.
     */
    public static final int DOWNLOADING = 2;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;
    public static final int CANCELED = 6;
    public static final int NOT_INSTALLED = 8;

    private AssetPackStatus() {}
}
