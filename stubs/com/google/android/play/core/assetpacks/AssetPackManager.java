package com.google.android.play.core.assetpacks;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play asset delivery, which needs the Play Store: a pack is installed when its
 * folder exists under the app's files dir (assetpacks/NAME). fetch creates the folder and tells
 * the registered listeners DOWNLOADING, then COMPLETED (FAILED when the folder can't be made);
 * removePack deletes it. An empty pack name fails the task.
 */
public class AssetPackManager {
    private static final int INTERNAL_ERROR = -100;

    private final File root;
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();

    AssetPackManager(Context context) {
        root = new File(context.getFilesDir(), "assetpacks");
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) {
            if (name.isEmpty()) {
                return emptyName();
            }
            int status = new File(root, name).isDirectory() ? AssetPackStatus.COMPLETED : AssetPackStatus.NOT_INSTALLED;
            states.put(name, new AssetPackState(name, status, 0));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    /**
     * Play downloads the pack in the background and tells the listeners its states later, but here
     * fetch only makes an empty folder and tells them DOWNLOADING and the end state before it
     * returns.
     */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String name : packNames) {
            if (name.isEmpty()) {
                return emptyName();
            }
            notifyListeners(new AssetPackState(name, AssetPackStatus.DOWNLOADING, 0));
            File folder = new File(root, name);
            AssetPackState state = folder.mkdirs() || folder.isDirectory()
                    ? new AssetPackState(name, AssetPackStatus.COMPLETED, 0)
                    : new AssetPackState(name, AssetPackStatus.FAILED, INTERNAL_ERROR);
            notifyListeners(state);
            states.put(name, state);
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    public Task<Void> removePack(String packName) {
        if (packName.isEmpty()) {
            return emptyName();
        }
        delete(new File(root, packName));
        return Tasks.forResult(null);
    }

    public AssetPackLocation getPackLocation(String packName) {
        File folder = new File(root, packName);
        return !packName.isEmpty() && folder.isDirectory() ? new AssetPackLocation(folder.getPath()) : null;
    }

    private void notifyListeners(AssetPackState state) {
        // A listener may unregister itself while it is told.
        for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }

    private static <T> Task<T> emptyName() {
        return Tasks.forException(new IllegalArgumentException("Pack name must not be empty"));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
