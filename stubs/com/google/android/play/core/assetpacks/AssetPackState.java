package com.google.android.play.core.assetpacks;

/** Part of the Play asset delivery stand-in (see AssetPackManager): one pack's state. */
public class AssetPackState {
    private final String name;
    private final int status;
    private final int errorCode;

    AssetPackState(String name, int status, int errorCode) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    /**
     * Always 0 in this stub and totalBytesToDownload too, unlike Play, which reports the pack's
     * real download progress.
     */
    public long bytesDownloaded() {
        return 0;
    }

    public long totalBytesToDownload() {
        return 0;
    }
}
