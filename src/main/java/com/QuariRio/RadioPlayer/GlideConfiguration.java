package com.QuariRio.RadioPlayer;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images as 32-bit ARGB rather than a lower-colour format.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
