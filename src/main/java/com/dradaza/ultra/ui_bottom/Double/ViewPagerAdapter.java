/*
 * Supplies two pages of images for a ViewPager, each page a new ImageView that Glide fills from
 * imageurls by position. instantiateItem adds the view to the container and returns it as the page
 * key, and destroyItem removes that same view.
 */
package com.dradaza.ultra.ui_bottom.Double;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

    private Context context;


    ArrayList<String> imageurls;

    public ViewPagerAdapter(Context context, ArrayList<String> imageurls) {
        this.context = context;
        this.imageurls = imageurls;
    }

    @Override
    public int getCount() {
        // The count is fixed at 2, so pages 0 and 1 read imageurls.get(0) and get(1); a list with
        // fewer than two URLs throws IndexOutOfBoundsException when a missing page is created, and
        // extra URLs are never shown.
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the ImageView itself as the page key, so a page matches only by
        // identity.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // The image cross-fades in, is cached on disk in both original and transformed form, and
        // is center-cropped to fill the view.
        Glide.with(context)
                .load(imageurls.get(position))
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(imageView);
        container.addView(imageView);
        return imageView;


    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        container.removeView((View) object);

    }

}
