package com.dalretia;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Basic Glide module implementation.
 */
public class MyAppGlideModule extends AppGlideModule {

    // Leave this empty for now.
}
