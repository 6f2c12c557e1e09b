package com.cyrevik.ahmed_alajmi;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module configuration.
 * Here Glide is configured to use ARGB_8888 mode.
 */


public class GlideConfiguration implements GlideModule {
	
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// This is the only setting changed; every other builder default stays as it is.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}

}
