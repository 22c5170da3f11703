/*
 * Feeds a RecyclerView drawer whose position 0 is a profile header and whose later positions map
 * to items.get(position - 1), so getItemCount is one more than the list size. getItemViewType
 * chooses header, subheader or option from that mapping. onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it; the header is filled from the header map's name,
 * location, profileImg and confirmed entries. Header taps open the profile, login or confirm-email
 * flows when the context is a MainActivity. setHeaderData and setText change state and call
 * notifyDataSetChanged so all rows rebind.
 */
package com.jalsatec.users.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalsatec.users.MainActivity;
import com.jalsatec.users.R;
import com.jalsatec.users.User;
import com.jalsatec.users.tools.Utils;

import java.util.HashMap;
import java.util.Vector;

/**
 * NavigationDrawerAdapter.
 * Custom adapter for building the navigation drawer.
 * @see androidx.recyclerview.widget.RecyclerView.Adapter
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter {
    /**
     * These codes are returned by getItemViewType and passed back to onCreateViewHolder; each
     * needs its own branch there.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_SUBHEADER = 2;

    private Context context;
    private HashMap<String, String> header;
    /**
     * The constructor accepts a raw Vector, so an element that is not a
     * NavigationItemOptionAdapter fails only when read in getItem or onBindViewHolder.
     */
    private Vector<NavigationItemOptionAdapter> items;

    public NavigationDrawerAdapter(Context context, Vector items, HashMap<String, String> header) {
        this.context = context;
        this.items = items;
        // Must not be null: binding the header calls header.get with no null check.
        this.header = header;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigationitem_option, parent, false);
            return new ViewHolderItem(v);
        }else if (viewType == TYPE_SUBHEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigationitem_subheader, parent, false);
            return new ViewHolderSubheader(v);
        }else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.navigation_header, parent, false);
            return new ViewHolderHeader(v);
        }

        // Reached only for a type code other than the three above, which getItemViewType never
        // returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_ITEM) {
            // Shifted by one because position 0 is the header: position 3 binds items.get(2).
            NavigationItemOptionAdapter current = items.get(position - 1);

            ViewHolderItem vHolder = (ViewHolderItem) holder;
            vHolder.title.setText(current.title);
            vHolder.icon.setImageResource(current.icon);

            // Counter and navigation views are hidden on every bind, so the item's counter value
            // is never shown.
            vHolder.counter.setVisibility(View.GONE);
            vHolder.navigation.setVisibility(View.GONE);
        }else if (holder.getItemViewType() == TYPE_SUBHEADER) {
            NavigationItemOptionAdapter current = items.get(position - 1);

            ViewHolderSubheader vHolder = (ViewHolderSubheader) holder;
            vHolder.title.setText(current.title);
        } else {
            ViewHolderHeader vHolder = (ViewHolderHeader) holder;
            vHolder.userName.setText(header.get("name"));
            vHolder.userLocation.setText(header.get("location"));

            Bitmap img;
            // A missing path, or a path for which Utils.getImgFromPath returns null, falls back to
            // the generic user bitmap, so img is always set before the circle crop.
            if(header.get("profileImg") != null){
                img = Utils.getImgFromPath(header.get("profileImg"));
                if(img == null)
                    img = BitmapFactory.decodeResource(context.getResources(), R.drawable.genericuser);
            }
            else
                img = BitmapFactory.decodeResource(context.getResources(), R.drawable.genericuser);

            img = Utils.getCircleBitmap(img);

            vHolder.userImg.setImageBitmap(img);
            // The listener checks the session at tap time, not bind time, so a session started
            // after binding opens the profile.
            vHolder.userImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(User.isLiveSession())
                        openProfile();
                    else
                        openLogin();
                }
            });

            // Only a confirmed entry equal to Utils.NEGATIVE shows the warning icon; a missing
            // entry or any other value hides it. Both else branches are needed because a recycled
            // header may still be visible from an earlier bind.
            if(header.get("confirmed") != null){
                if(header.get("confirmed").equals(Utils.NEGATIVE)){
                    vHolder.errorImg.setVisibility(View.VISIBLE);
                    vHolder.errorImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Without a live session the tap does nothing.
                            if(User.isLiveSession())
                                openConfirmEmail();
                        }
                    });
                }
                else{
                    vHolder.errorImg.setVisibility(View.GONE);
                }
            }
            else{
                vHolder.errorImg.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the header row: three items give four positions, 0 through 3.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        // Same minus-one offset as onBindViewHolder; position 0 returns above and never reaches
        // this lookup.
        NavigationItemOptionAdapter item = getItem(position - 1);
        if(item.isSubheader)
            return TYPE_SUBHEADER;
        else
            return TYPE_ITEM;
    }

    /**
     * Get a NavigationItemOptionAdapter from a given index.
     * @param i Items index.
     * @return NavigationItemOptionAdapter.
     */
    public NavigationItemOptionAdapter getItem(int i){
        return items.get(i);
    }

    /**
     * Set new user profile data for filling navigation drawer header.
     * @param hDat HashMap with user data.
     */
    public void setHeaderData(HashMap<String, String> hDat){
        header = hDat;
        // Notifies the whole data set, so every row rebinds along with the header.
        notifyDataSetChanged();
    }

    /**
     * Replace options title.
     * @param id Option identifier.
     * @param text Replace text.
     */
    public void setText(String id, String text){
        // Linear scan by id. Only the first match is renamed; an id with no match changes nothing
        // and triggers no refresh. Items scanned before a match must have a non-null getId.
        for( int i = 0; i < items.size(); i++ ){
            if(items.get(i).getId().equals(id)){
                items.get(i).title = text;
                notifyDataSetChanged();
                break;
            }
        }
    }

    //List item holders

    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        int holderid;

        TextView title;
        TextView counter;
        View navigation;
        View divider;
        ImageView icon;

        public ViewHolderItem(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            counter = (TextView) itemView.findViewById(R.id.counter);
            navigation = itemView.findViewById(R.id.viewNavigation);
            divider = itemView.findViewById(R.id.viewDivider);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            holderid = TYPE_ITEM;
        }
    }

    public static class ViewHolderSubheader extends RecyclerView.ViewHolder {
        int holderid;

        TextView title;

        public ViewHolderSubheader(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            holderid = TYPE_SUBHEADER;
        }
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        int holderid;

        TextView userName;
        TextView userLocation;
        ImageView userImg;
        ImageView errorImg;

        public ViewHolderHeader(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.lblUserName);
            userLocation = (TextView) itemView.findViewById(R.id.lblUserLocation);
            userImg = (ImageView) itemView.findViewById(R.id.imgUserImage);
            errorImg = (ImageView) itemView.findViewById(R.id.imgActEmail);
            holderid = TYPE_HEADER;
        }
    }

    /**
     * Open native profile view, only MainActivity supported.
     */
    private void openProfile(){
        try{
            // The cast limits this to a MainActivity host; for any other context the
            // ClassCastException is swallowed and the tap has no effect.
            MainActivity act = (MainActivity)context;
            act.openNewActivity("CurriculumActivity", "CV");
        }catch(ClassCastException cce){}
    }

    /**
     * Open a dialog to manage sending email.
     */
    private void openConfirmEmail(){
        try{
            MainActivity act = (MainActivity)context;
            // Same MainActivity-only cast as openProfile; other hosts ignore the tap.
            act.showConfirmEmailAlert();
        }catch(ClassCastException cce){}
    }

    /**
     * Open login view, only MainActivity supported.
     */
    private void openLogin(){
        try{
            MainActivity act = (MainActivity)context;
            act.openNewActivity("LoginActivity", "CV");
        }catch(ClassCastException cce){}
    }

    private boolean isPositionHeader(int position) {
        // Only position 0 is the header, which is why items are read at position - 1 elsewhere.
        return position == 0;
    }
}
