/*
 * Binds each DoubleModel to an inflated row_double view: it sizes the row from
 * SplashScreen.height, shows or hides the ad badge from getHasadv, and loads the row's video URL
 * into its VideoView without starting playback. Holder looks up the row's views once per inflated
 * view, so binding only sets values on them. The list is held by reference, and
 * OnVideoRecycleActivity builds a new adapter for every load.
 */
package com.dradaza.ultra.ui_bottom.Double;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dradaza.ultra.DoubleModel;
import com.dradaza.ultra.R;
import com.dradaza.ultra.SplashScreen;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.Holder> {
    Context context;
    ArrayList<DoubleModel> doubleModels;


    public RecyclerViewAdapter(Context context, ArrayList<DoubleModel> doubleModels) {
        this.context = context;
        this.doubleModels = doubleModels;


    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_double, parent, false);

        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        DoubleModel doubleModel = doubleModels.get(position);

        // Row height is the SplashScreen.height value divided by 1.7, so 1700 px gives 1000 px.
        holder.relativeLayout.getLayoutParams().height = (int) (SplashScreen.height / 1.7);
        holder.relativeLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.relativeLayout.requestFocus();

        // A getHasadv value other than 0 or 1 leaves the badge in whatever visibility the recycled
        // view last had.
        if(doubleModel.getHasadv() == 1){

            holder.advbtn.setVisibility(View.VISIBLE);

        }else if(doubleModel.getHasadv() == 0){

            holder.advbtn.setVisibility(View.GONE);

        }

        // With a null URL the recycled VideoView drops the previous row's video and tag.
        if(doubleModel.getVideourl() != null){
            holder.videoView.setVideoURI(Uri.parse(doubleModel.getVideourl()));
            // The tag holds the URL that is currently loaded, and it is cleared in the null branch
            // below.
            holder.videoView.setTag(doubleModel.getVideourl());
            // Moves to 1 ms without starting playback; OnVideoRecycleActivity's scroll listener
            // starts the row once it is fully visible.
            holder.videoView.seekTo(1);
            holder.videoView.requestFocus();
        }else{
            holder.videoView.stopPlayback();
            holder.videoView.setVideoURI(null);
            holder.videoView.setTag(null);
        }


    }

    @Override
    public int getItemCount() {

        return doubleModels.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        VideoView videoView;
        View view;
        ImageView advbtn;
        RelativeLayout relativeLayout;
        public Holder(View itemView) {
            super(itemView);
            videoView = itemView.findViewById(R.id.rowdouble_video);
            advbtn = (ImageView) itemView.findViewById(R.id.rowdouble_imgadv);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.doublerelative);
            view = itemView;
        }
    }
}
