package com.prinovik.v1x;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The AppGlideModule must be included in your app for Glide's generated API to be generated. See the
 * Generated API documentation for more details.
 */
@GlideModule
public class JGlideModule extends AppGlideModule {
  // There is no need to include anything in this class.
}
