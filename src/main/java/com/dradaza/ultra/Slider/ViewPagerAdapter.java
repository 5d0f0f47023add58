/*
 * Builds each slider page on demand as a new ImageView that Glide fills in the background, and
 * removes it again when the pager releases that page. The pager reads the page count from the
 * list's current size and pairs a page with its view by identity, because the view itself is
 * returned as the page object.
 */
package com.dradaza.ultra.Slider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dradaza.ultra.ImageModel;

import java.util.ArrayList;

/**
 * Slider pages: one full-screen, center-cropped image per wallpaper of the list, loaded from its
 * imageurl with a crossfade. The list is the source screen's own, so its size is the page count.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private Context context;

    ArrayList<ImageModel> imageModels;

    public ViewPagerAdapter(Context context, ArrayList<ImageModel> imageModels) {
        this.context = context;
        this.imageModels = imageModels;
    }

    @Override
    public int getCount() {
        // The list is read on every call, so it must not change size unless notifyDataSetChanged
        // is then called on this adapter.
        return imageModels.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the ImageView itself as the page key, so an identity check is
        // enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // DiskCacheStrategy.ALL keeps both the downloaded source and the cropped result on disk,
        // so paging back to an image reuses the disk copy instead of downloading it again.
        Glide.with(context)
                .load(imageModels.get(position).getImageurl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // object is the ImageView that instantiateItem returned for this position, so removing it
        // undoes the addView there.
        container.removeView((View) object);
    }
}
