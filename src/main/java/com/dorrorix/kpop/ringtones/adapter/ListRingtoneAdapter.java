/*
 * Adapter for a list that mixes ringtone rows and keyword rows, with a loading row shown while the
 * list is empty. Each getView inflates a new row, fills a ViewHolder and hands the row to the
 * LoadViewListener when one is set. Rows in the "playing" or "pause" state read duration and
 * position from the shared RingtonePlayer. The playing row also registers its progress bar and
 * icon with the player. Drawing keyword rows at positions 1 and 2 stores their names in Commons as
 * a side effect.
 */
package com.dorrorix.kpop.ringtones.adapter;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.kpop.ringtones.MainActivity;
import com.dorrorix.kpop.ringtones.R;
import com.dorrorix.kpop.ringtones.RingtonePlayer;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.listener.LoadViewListener;
import com.dorrorix.kpop.ringtones.model.Ringtone;

import java.util.List;

public class ListRingtoneAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Ringtone> mList;
    private MainActivity mainActivity;
    private LoadViewListener loadViewListener;

    public ListRingtoneAdapter(MainActivity context, List<Ringtone> listRingtone) {
        this.mInflater = LayoutInflater.from(context);
        this.mainActivity = context;
        this.mList = listRingtone;
        // Called only so the player singleton exists before any row asks it for state.
        RingtonePlayer.getInstance(); // init player
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Ringtone getItem(int position) {
        // A position past the end is pulled back to the last item, so position 5 with 3 items
        // gives item 2. A negative position or an empty list yields a placeholder made from
        // "loading".
        if (getCount() > 0 && mList != null && !mList.isEmpty() && position >= 0) {
            while (position >= getCount()) {
                position--;
            }
            return mList.get(position);
        } else {
            return Ringtone.newRingtone("loading");
        }
    }

    /**
     * A null list is ignored. The player's current ringtone id is reset to -1 so no row in the new
     * list shows as playing.
     */
    public void setList(List<Ringtone> listRingtone) {
        if (listRingtone != null) {
            this.mList = listRingtone;
            RingtonePlayer.getInstance().setCurrentRingId(-1L);
            this.notifyDataSetChanged();
        }
    }

    public void updateData(List<Ringtone> listRingtone) {
        if (mList != null && !mList.isEmpty()) {
            // Appends into the current list object in place, which also changes the list a caller
            // passed earlier; only an empty or null current list is replaced.
            mList.addAll(listRingtone);
        } else {
            this.mList = listRingtone;
        }
        // notify data changed
        notifyDataSetChanged();
    }

    public void setLoadViewListener(LoadViewListener loadViewListener) {
        this.loadViewListener = loadViewListener;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Ringtone ringtone = getItem(position);
        View viewLV;
        // Rows whose id is "loading" get the loading layout and no holder, tag or listener.
        if ("loading".equals(ringtone.getId())) {
            // Loading placeholder row
            viewLV = mInflater.inflate(R.layout.layout_loading_item, null);
        } else {
            ViewHolder holder = new ViewHolder();
            // convertView is never reused, and a fresh row is inflated each time; the lint warning
            // about this is suppressed above.
            viewLV = mInflater.inflate(R.layout.ringtone_listview, null);
            holder.layout = viewLV.findViewById(R.id.list_ringtone_layout);
            holder.imgStatus = viewLV.findViewById(R.id.icon_list_ringtone_status);
            holder.proBarTime = viewLV.findViewById(R.id.progressBarTimeRingDetail);
            holder.tvRingtoneName = viewLV.findViewById(R.id.ringtone_list_name);
            holder.btnClick = viewLV.findViewById(R.id.btn_click_detail);
            holder.position = position;
            // The layout carries the ringtone and the row view carries the holder, so listeners
            // can reach either one.
            holder.layout.setTag(ringtone);

            // Keyword rows hide the status icon and detail button, center their text and get
            // right-hand padding.
            if (!ringtone.isRingtone()) {
                holder.btnClick.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.GONE);
                holder.tvRingtoneName.setGravity(Gravity.CENTER);
                int keywordPadding = mainActivity.getResources().getDimensionPixelOffset(R.dimen.keyword_padding_left);
                holder.layout.setPadding(0, 0, keywordPadding, 0);
            } else {
                // set image
                if ("playing".equals(ringtone.getStatus())) {
                    // This is how the player receives the views of the playing row.
                    RingtonePlayer.getInstance().setChangeView(holder.proBarTime, holder.imgStatus);
                    holder.imgStatus.setImageResource(R.drawable.icon_playing);
                } else {
                    holder.imgStatus.setImageResource(R.drawable.icon_normal);
                }

                if ("playing".equals(ringtone.getStatus())
                        || "pause".equals(ringtone.getStatus())) {
                    // Playing and paused rows both show the bar, scaled to the player's duration
                    // and current position.
                    holder.proBarTime.setMax(RingtonePlayer.getInstance().getDuration());
                    holder.proBarTime.setProgress(RingtonePlayer.getInstance().getOriginCurrentPosition());
                    holder.proBarTime.setVisibility(View.VISIBLE);
                }
            }

            // set name
            if (!ringtone.isRingtone()) {
                // Keyword rows 0 to 3 show fixed section titles instead of their names. Positions
                // 1 and 2 also save their names into Commons.TOPNEWKEY and Commons.TOPDOWNKEY, so
                // those keys are set only after such a row has been drawn.
                if (position == 0) {
                    holder.tvRingtoneName.setAllCaps(true);
                    holder.tvRingtoneName.setTypeface(null, Typeface.BOLD);
                    holder.tvRingtoneName.setText(R.string.search_trends);
                } else if (position == 2) {
                    holder.tvRingtoneName.setText(R.string.top_downloads);
                    Commons.TOPDOWNKEY = ringtone.getName();
                } else if (position == 1) {
                    Commons.TOPNEWKEY = ringtone.getName();
                    holder.tvRingtoneName.setText(R.string.top_new);
                } else if (position == 3) {
                    holder.tvRingtoneName.setText(R.string.top_new_in_world);
                } else {
                    holder.tvRingtoneName.setAllCaps(false);
                    holder.tvRingtoneName.setTypeface(null, Typeface.NORMAL);
                    holder.tvRingtoneName.setText(ringtone.getName());
                }
            } else {
                holder.tvRingtoneName.setText(ringtone.getName());
            }
            // Only the trends header row is bold; a recycled header view gets the normal style back.
            holder.tvRingtoneName.setTypeface(mainActivity.getFontHelve(),
                    !ringtone.isRingtone() && position == 0 ? Typeface.BOLD : Typeface.NORMAL);

            viewLV.setTag(holder);
            if (loadViewListener != null) {
                loadViewListener.setListener(viewLV);
            }
        }
        return viewLV;
    }

    public class ViewHolder {
        public ImageView imgStatus;
        public TextView tvRingtoneName;
        public RelativeLayout layout;
        public ProgressBar proBarTime;
        public View btnClick;
        /**
         * Position the row was built for.
         */
        public int position;
    }
}
