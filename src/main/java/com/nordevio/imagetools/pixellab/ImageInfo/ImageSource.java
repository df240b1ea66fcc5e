/*
 * Describes where an image comes from (nothing, a local file, or an assets path that may be a
 * folder) and carries that through Bundles. toBundle writes the three fields under the keys below
 * and the Bundle constructor reads them back; sourceType none is the empty state that checkValid
 * rejects.
 */
package com.nordevio.imagetools.pixellab.ImageInfo;

import android.os.Bundle;

/**
 * Where an image comes from: a local file, or a path inside the assets that may be a folder holding
 * the same image at several sizes.
 */
public class ImageSource {

    /**
     * none is the default and marks an empty source; the Bundle constructor also falls back to it
     * for unknown names.
     */
    public enum SourceType {
        none,
        local_file,
        assets
    }

    // bundle keys; MainActivity.doOpOnBundleRes relies on the first two
    public static final String KEY_PATH = "imgSrcPath";
    public static final String KEY_SOURCE_TYPE = "imgSrcSourceType";
    public static final String KEY_ASSET_FOLDER = "imgSrcAssetFolder";

    private SourceType sourceType = SourceType.none;
    private String path = null;
    /**
     * Only ever true for assets: setLocalFilePath clears it and the Bundle constructor reads it
     * only for the assets type.
     */
    private boolean assetFolder = false;

    public ImageSource() {
    }

    public ImageSource(String localFilePath) {
        setLocalFilePath(localFilePath);
    }

    public ImageSource(String assetPath, boolean isAssetFolder) {
        setAssetsPath(assetPath, isAssetFolder);
    }

    /**
     * A null bundle, a missing type or an unknown type name leaves the instance empty, with path
     * null and the folder flag false.
     */
    public ImageSource(Bundle bundle) {
        if (bundle == null)
            return;
        SourceType type;
        try {
            // valueOf throws IllegalArgumentException for a name that matches no constant, which
            // is caught below.
            type = SourceType.valueOf(bundle.getString(KEY_SOURCE_TYPE, SourceType.none.name()));
        } catch (IllegalArgumentException e) {
            type = SourceType.none;
        }
        if (type == SourceType.none)
            return;
        sourceType = type;
        path = bundle.getString(KEY_PATH);
        assetFolder = type == SourceType.assets && bundle.getBoolean(KEY_ASSET_FOLDER, false);
    }

    public void setLocalFilePath(String localFilePath) {
        sourceType = SourceType.local_file;
        path = localFilePath;
        assetFolder = false;
    }

    public void setAssetsPath(String assetPath, boolean isAssetFolder) {
        sourceType = SourceType.assets;
        path = assetPath;
        assetFolder = isAssetFolder;
    }

    public String getPath() {
        return path;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public boolean isAssetFolder() {
        return assetFolder;
    }

    public boolean checkValid() {
        // An empty path counts as invalid just like a null one.
        return sourceType != SourceType.none && path != null && !path.isEmpty();
    }

    public ImageSource copy() {
        ImageSource res = new ImageSource();
        res.sourceType = sourceType;
        res.path = path;
        res.assetFolder = assetFolder;
        return res;
    }

    public boolean compare(ImageSource other) {
        if (other == null)
            return false;
        // Null-safe path comparison: two sources with null paths compare equal when type and
        // folder flag match.
        return sourceType == other.sourceType && assetFolder == other.assetFolder
                && (path == null ? other.path == null : path.equals(other.path));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SOURCE_TYPE, sourceType.name());
        // The path key is left out when null, so reading it back with getString yields null again.
        if (path != null)
            bundle.putString(KEY_PATH, path);
        bundle.putBoolean(KEY_ASSET_FOLDER, assetFolder);
        return bundle;
    }
}
