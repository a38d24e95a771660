/*
 * Glide module that keeps Glide's disk cache in an "efbApp" folder in the app's internal cache,
 * capped at GLIDE_CATCH_SIZE bytes, and leaves component registration unchanged.
 */
package com.ld.android.efb.http;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.ld.android.efb.ParamConst;

public class MyGlide implements GlideModule {

    // 可以为Glide配置任何Options选项
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 设置自定义目录。这里使用应用程序的内部存储目录，并且用efbApp来命名。
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "efbApp", ParamConst.GLIDE_CATCH_SIZE));
    }

    // 可以替换ModelLoader实现以修改glide的行为
    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
