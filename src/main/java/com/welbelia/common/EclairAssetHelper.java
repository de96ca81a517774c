/*
 * Passes its context, asset manager and asset-manager flag unchanged to AssetHelper, adding no
 * behaviour of its own.
 */
package com.welbelia.common;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * The AssetHelper that GSPlayerActivity uses from API level 5 up.
 */
public class EclairAssetHelper extends AssetHelper
{
	public EclairAssetHelper(Context context, AssetManager assetManager, boolean useAssetManagerForGames) {
		super(context, assetManager, useAssetManagerForGames);
	}
}
