/*
 * Binds a list of ImageModel items to grid cells inflated from R.layout.row. Each cell's image URL
 * is loaded with Glide, and the cell's progress bar is hidden once loading succeeds or fails. A
 * premium badge is shown on an item when getHasadv() is 1. The view holder sizes each cell from
 * the static SplashScreen.height and SplashScreen.width, and addAll appends further items and
 * notifies only the inserted range.
 */
package com.dradaza.ultra.ui_bottom.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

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

public class HomeRecyclerAdapter extends RecyclerView.Adapter<HomeRecyclerAdapter.MyViewHolder> {
    private static final int AD_VIEW_TYPE = 1;
    private static final int COURSE_VIEW_TYPE = 0;
    private boolean isLoadingAdded = false;
    ArrayList<ImageModel> imageModels;
    Context context;



    public HomeRecyclerAdapter(Context context, ArrayList<ImageModel> imageModels) {
        this.imageModels = imageModels;
        this.context = context;

    }

    /**
     * The parameter shadows the field, so imageModels.size() on the last line is the count being
     * added. Example: 20 existing items plus 10 new ones gives notifyItemRangeInserted(20, 10).
     * The list passed to the constructor must be non-null for this to work.
     */
    public void addAll(ArrayList<ImageModel> imageModels) {
        int previousDataSize = this.imageModels.size();
        this.imageModels.addAll(imageModels);
        notifyItemRangeInserted(previousDataSize, imageModels.size());
    }


    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every position uses the same row layout, whatever viewType is passed in.
        View view = LayoutInflater.from(context).inflate(R.layout.row,parent,false);
        return  new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        ImageModel imageModel = imageModels.get(position);


        // Any value other than 1 hides the badge, and GONE also removes the space it would take
        // up.
        if (imageModel.getHasadv()==1){
            holder.logo_prem.setVisibility(View.VISIBLE);
        }else {
            holder.logo_prem.setVisibility(View.GONE);
        }

        // DiskCacheStrategy.ALL keeps both the downloaded data and the decoded result on disk, so
        // scrolling back to a cell reloads it from cache.
        Glide.with(context)
                .load(imageModel.getImageurl())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure itself.
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the drawable on imageView as usual.
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(holder.imageView);

    }




    @Override
    public int getItemCount() {
        // A null list counts as empty, giving 0 rows instead of throwing.
        return imageModels == null ? 0 : imageModels.size();
    }


    @Override
    public int getItemViewType(int position) {
        // The default implementation returns 0 for every position, so all rows share one view
        // type.
        return super.getItemViewType(position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imageView,logo_prem;
        ProgressBar progressBar;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.row_cardview);
            imageView = itemView.findViewById(R.id.row_img);
            progressBar =  itemView.findViewById(R.id.row_progress);
            logo_prem = itemView.findViewById(R.id.row_imgadv);


            // The card and image sizes are derived from the screen size. Example: with height
            // 1920, the card is (1900)/2.5 = 760 and the image is (1880)/2.4 = 783.33, cast to
            // 783. With width 1080, both widths are the integer result (1040)/3 = 346.
            cardView.getLayoutParams().height = (int) ((SplashScreen.height-20)/2.5);
            cardView.getLayoutParams().width = (SplashScreen.width-40)/3;
            imageView.getLayoutParams().height = (int) ((SplashScreen.height-40)/2.4);
            imageView.getLayoutParams().width = (SplashScreen.width-40)/3;

        }
    }


}
