/*
 * Turns a list of ImageModel entries into favorites grid cells. Each getView call inflates a
 * row_favorites card, sizes the card and its image from SplashScreen's static height and width,
 * and starts a Glide load of the entry's image URL into the image. The row's progress bar stays
 * visible until Glide reports success or failure. The adapter keeps no state of its own beyond the
 * list handed to ArrayAdapter.
 */
package com.dradaza.ultra.ui_bottom.favorites;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.dradaza.ultra.ImageModel;
import com.dradaza.ultra.R;
import com.dradaza.ultra.SplashScreen;

import java.util.ArrayList;

public class GridFavAdapter extends ArrayAdapter<ImageModel> {

    /**
     * The list goes to ArrayAdapter, which serves getItem and the item count used by the grid;
     * resource is passed through unchanged.
     */
    public GridFavAdapter(@NonNull Context context, int resource, @NonNull ArrayList<ImageModel> objects) {
        super(context, resource, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call and assigned over convertView, so the view returned
        // is always this freshly inflated one.
        convertView = inflater.inflate(R.layout.row_favorites, parent, false);

        @SuppressLint({"NewApi", "LocalSuppress"})
        CardView cardView = convertView.findViewById(R.id.rowfav_cardview);
        ProgressBar progressBar = (ProgressBar)  convertView.findViewById(R.id.rowfav_progress);
        ImageView imageView = convertView.findViewById(R.id.rowfav_img);

        // Clips the picture to the view's outline, so it follows the outline's shape instead of
        // drawing past it.
        imageView.setClipToOutline(true);
        // The card and the image get the same size: half of (height − 40) tall and half of (width
        // − 30) wide. For example, height 1000 and width 600 give 480 by 285.
        cardView.getLayoutParams().height = (SplashScreen.height-40)/2;
        cardView.getLayoutParams().width = (SplashScreen.width-30)/2;
        cardView.requestFocus();
        imageView.getLayoutParams().height = (SplashScreen.height-40)/2;
        imageView.getLayoutParams().width = (SplashScreen.width-30)/2;
        imageView.requestFocus();
        // ArrayAdapter returns the list element at this position, and its image URL feeds the
        // Glide request below.
        ImageModel imageModel = getItem(position);




        // Returning false from both callbacks lets Glide still set the drawable or error state. Both
        // hide the progress bar.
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

        return convertView;

    }
}
