/*
 * Lists tracks with at most one selected row at a time. The selected row shows a confirm button,
 * and each cover's image level follows the playback state: 1 for unselected rows, 3 while the
 * selected track plays, 2 while it is paused. Tapping a new row selects it, redraws every row with
 * a "select" payload, and plays the track. It plays from a cached file under
 * StorageUtils.getBgmDir if one exists; otherwise it streams the URL and starts a download to that
 * file. Tapping the selected row again toggles pause and play through the PlaybackController. The
 * confirm button hands the track back to the controller to select or download.
 */
package com.zallevex.snap.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.PlaybackController;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrackAdapter extends LoadMoreAdapter {
    /**
     * setTracks keeps the list object it is given. Callers must notify the adapter themselves
     * after setTracks or addTracks.
     */
    private List<Track> tracks;
    private PlaybackController activity;

    /**
     * Adapter position of the selected row, or -1 when nothing is selected.
     */
    private int selectedIndex = -1;
    private boolean paused = false;

    public TrackAdapter(PlaybackController activity){
        this.activity = activity;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    /**
     * A null argument is ignored. If no list has been set yet, the first append creates one.
     */
    public void addTracks(List<Track> tracks) {
        if(tracks == null){
            return;
        }

        if(this.tracks == null){
            this.tracks = new ArrayList<>();
        }

        this.tracks.addAll(tracks);
    }

    /**
     * Returns every row to the unselected look. Both fragments call it after stopping playback.
     */
    public void clearSelection(){
        selectedIndex = -1;
        paused = false;
        notifyDataSetChanged();
    }

    /**
     * Shows the selected row as paused when the host stops the preview; a tap on it plays again.
     */
    public void pauseSelection(){
        paused = true;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateDataViewHolder( ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_track_list_item, parent, false));
    }

    /**
     * Binds with a "select" payload redraw only the selection state, meaning confirm visibility
     * and cover level, and leave the text alone. Only the first payload is checked. Binds without
     * payloads go to the superclass's full bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        Object payload = payloads.get(0);
        if (payload.equals("select") && holder instanceof TrackHolder) {
            TrackHolder holder2 = (TrackHolder) holder;

            if(position == selectedIndex){
                holder2.confirm.setVisibility(View.VISIBLE);
                holder2.cover.setImageLevel(paused ? 2 : 3);
            }
            else {
                holder2.confirm.setVisibility(View.GONE);
                holder2.cover.setImageLevel(1);
            }
        }
    }

    @Override
    public void onBindDataViewHolder( RecyclerView.ViewHolder holder, int position) {
        TrackHolder holder2 = (TrackHolder) holder;

        Track track = tracks.get(position);
        holder2.title.setText(track.title);
        holder2.singer.setText(track.singer);
        // Splits duration into minutes and two-digit seconds. For example, 125 / 60 = 2 and 125 %
        // 60 = 5, which gives "2:05".
        holder2.duration.setText(String.format("%d:%02d", track.duration / 60, track.duration % 60));

        if(position == selectedIndex){
            holder2.confirm.setVisibility(View.VISIBLE);
            holder2.cover.setImageLevel(paused ? 2 : 3);
        }
        else {
            holder2.confirm.setVisibility(View.GONE);
            holder2.cover.setImageLevel(1);
        }
    }

    @Override
    public int getDataCount() {
        return tracks == null ? 0 : tracks.size();
    }

    private class TrackHolder extends RecyclerView.ViewHolder{
        public ImageView cover;
        public TextView title;
        public TextView singer;
        public TextView duration;
        public Button confirm;

        public TrackHolder( View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            singer = itemView.findViewById(R.id.singer);
            duration = itemView.findViewById(R.id.duration);

            duration = itemView.findViewById(R.id.duration);
            confirm = itemView.findViewById(R.id.confirm);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION){
                        Track track = tracks.get(position);
                        // A tap on the row that is already selected only flips paused and tells
                        // the controller to pause or resume. It sets this row's cover directly,
                        // with no rebind.
                        if(position == selectedIndex){
                            if(!paused){
                                paused = true;
                                activity.pause();
                                cover.setImageLevel(2);
                            } else {
                                paused = false;
                                activity.play();
                                cover.setImageLevel(3);
                            }
                        }
                        else {
                            // selectedIndex is set before notifying so that the "select" rebind
                            // marks this row and clears the old one. The cover level is also set
                            // right away.
                            selectedIndex = position;
                            confirm.setVisibility(View.VISIBLE);
                            notifyItemRangeChanged(0, tracks.size(), "select");

                            // The cache path is the directory plus a hash of the track URL with an
                            // .mp3 extension, so one URL always maps to one file. The confirm
                            // handler below builds the same path.
                            String filePath = StorageUtils.getBgmDir(activity.getActivity()) + "/" + HashUtils.hash(track.url) + ".mp3";
                            File localFile = new File(filePath);
                            if(localFile.exists()){
                                paused = false;
                                cover.setImageLevel(3);
                                activity.playUrl(localFile.getPath());
                            } else {
                                paused = false;
                                cover.setImageLevel(3);
                                //play online
                                activity.playUrl(track.url);

                                DownloadService.download(activity.getActivity(), track.url, filePath);
                            }
                        }
                    }
                }
            });

            // Confirm sends a cached track to selectTrack and an uncached one to downloadTrack,
            // passing true in both cases.
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION){
                        Track track = tracks.get(position);
                        String filePath = StorageUtils.getBgmDir(activity.getActivity()) + "/" + HashUtils.hash(track.url) + ".mp3";
                        File localFile = new File(filePath);
                        if(localFile.exists()){
                            activity.selectTrack(track, true);
                        } else{
                            activity.downloadTrack(track, true);
                        }
                    }
                }
            });
        }
    }
}
