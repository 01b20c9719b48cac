package com.dalretia;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Basic Glide module implementation.
 */
@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    // Leave this empty for now.
}
