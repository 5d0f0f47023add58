/*
 * Turns ImageModel entries into three-across grid cells. getView inflates a row card, sizes the
 * card and image from SplashScreen's static height and width, and loads the entry's image URL with
 * Glide while a progress bar shows. It then shows or hides a second image according to the entry's
 * hasadv value. NotifyData lets code holding the adapter redraw the grid after the shared list
 * changes.
 */
package com.dradaza.ultra.ui_bottom.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dradaza.ultra.ImageModel;
import com.dradaza.ultra.R;
import com.dradaza.ultra.SplashScreen;

import java.util.ArrayList;

public class GridAdapter extends ArrayAdapter<ImageModel> {


    UnifiedNativeAdView adView;
    Bitmap imageBitmap;

    public GridAdapter(@NonNull Context context, int resource, @NonNull ArrayList<ImageModel> objects) {
        super(context, resource, objects);

    }

    /**
     * Public wrapper over notifyDataSetChanged, so the grid redraws after the backing list has
     * been changed.
     */
    public void NotifyData(){

        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call and returned in place of convertView.
        convertView = inflater.inflate(R.layout.row, parent, false);

        @SuppressLint({"NewApi", "LocalSuppress"})
        CardView cardView = convertView.findViewById(R.id.row_cardview);
        ImageView imageView = convertView.findViewById(R.id.row_img);
        ProgressBar progressBar = convertView.findViewById(R.id.row_progress);
        ImageView imageViewadv = convertView.findViewById(R.id.row_imgadv);

        imageView.setClipToOutline(true);
        // Card height is (height − 20) / 2.5, truncated to int, and card width is (width − 20) / 3
        // with integer division. Height 1000 and width 600 give 392 by 193.
        cardView.getLayoutParams().height = (int)((SplashScreen.height-20)/2.5);
        cardView.getLayoutParams().width = (SplashScreen.width-20)/3;
        cardView.requestFocus();
        // The image uses different margins and divisors: (height − 40) / 2.4 and (width − 40) / 3.
        // The same numbers give 400 by 186, taller than the card.
        imageView.getLayoutParams().height = (int)((SplashScreen.height-40)/2.4);
        imageView.getLayoutParams().width = (SplashScreen.width-40)/3;
        imageView.requestFocus();

        // ArrayAdapter returns the list element at this position; its URL and hasadv value drive
        // the rest of the cell.
        ImageModel imageModel = getItem(position);

        // The progress bar is hidden once the load succeeds or fails.
        Glide.with(getContext())
                .load(imageModel.getImageurl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                              @Override
                              public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                  progressBar.setVisibility(View.GONE);
                                  return false;
                              }

                              @Override
                              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                  progressBar.setVisibility(View.GONE);
                                  return false;
                              }
                          }
                ).into(imageView);

        // hasadv 0 hides the row_imgadv image and 1 shows it. Any other value leaves the
        // visibility set in the row layout.
        if (imageModel.getHasadv() == 0) {
            imageViewadv.setVisibility(View.GONE);
        }
        if (imageModel.getHasadv() == 1){

            imageViewadv.setVisibility(View.VISIBLE);

        }
        return convertView;
    }
}
