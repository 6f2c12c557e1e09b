package com.cyrevik.ahmed_alajmi;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Glide module configuration.
 * Here Glide is configured to use ARGB_8888 mode.
 */


public class GlideConfiguration implements a {
	
	@Override
	public final void a(GlideBuilder builder) {
		// This is the only setting changed; every other builder default stays as it is.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
