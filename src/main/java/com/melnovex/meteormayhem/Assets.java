/*
 * Opens files bundled as Android assets by name through the given AssetManager, returning a stream
 * the caller reads and closes.
 */
package com.melnovex.meteormayhem;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class Assets {
    private AssetManager assetManager;

    public Assets(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    public InputStream readAsset(final String assetName) throws IOException {
        return assetManager.open(assetName);
    }
}
