/*
 * Builds one row of a FlexibleAdapter list for a program: its HTML title and notice, climb and
 * descent figures, distance in meters, a notice section that expands and collapses, a favorite
 * flip, and a small map that cannot be touched and shows the program's track. bindViewHolder fills
 * the row from the item's fields, tags the MapView with programID and calls setMapLocation. The
 * holder's constructor starts the MapView and asks for the GoogleMap, and onMapReady calls
 * setMapLocation again, so the track is drawn by whichever call finds both the map and the tag.
 * setMapLocation reads track points from the database on the holder's own worker thread and posts
 * the drawing back to the main thread. That drawing applies only while the MapView's tag still
 * equals the program ID it loaded for, because holders are reused across rows. Expanded and
 * favorite state live on the item, not the holder, so they survive reuse.
 */
package com.nordabex.myhomefit.Activity.ProgramList.Maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.nordabex.myhomefit.Activity.ProgramList.AbstractItem;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramFavoriteAdapter;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Track;
import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flipview.FlipView;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProgramMapsItem extends AbstractItem<ProgramMapsItem.ProgramMapsItemViewHolder> {

    IHeader header;
    private boolean expanded;
    /**
     * Chooses the side margins in bind: -1 gives zero margins, any other value gives _3sdp left
     * and right. It starts at 0, so margins apply unless setFolderId(-1) is called.
     */
    private long folderId;
    private String title;
    private boolean favorite;
    private String notice;
    private String mDate;
    private int mDistanceInMeter;
    private int mIncrease;
    /**
     * Subtracted from both mIncrease and mDecrease when the row is bound; e.g. mIncrease 350 with
     * mBase 200 shows 150.
     */
    private int mBase;
    private int mDecrease;

    private ArrayList<LatLngEle> latLngEles;
    private ArrayList<LatLng> latLngs;

    /**
     * Serves both as the MapView's tag and as the track UID passed to the database read in
     * setMapLocation.
     */
    private long programID;

    public ProgramMapsItem(String id, String title, long programID) {
        super(id);
        this.title = title;
        this.programID = programID;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal only when their ids match and their favorite flags match, so an item
        // whose favorite state changed no longer equals its earlier copy.
        if (!(o instanceof ProgramMapsItem)) return false;
        return id.equals(((ProgramMapsItem) o).id) && favorite == ((ProgramMapsItem) o).favorite;
    }

    @Override
    public ProgramMapsItemViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {

        // The adapter must be a ProgramFavoriteAdapter, or this cast throws ClassCastException;
        // the holder later uses its programItemCallback for favorite clicks.
        return new ProgramMapsItemViewHolder(view, (ProgramFavoriteAdapter) adapter);

    }

    @Override
    public void unbindViewHolder(FlexibleAdapter<IFlexible> adapter, ProgramMapsItemViewHolder holder, int position) {
        MyLog.info("");
        super.unbindViewHolder(adapter, holder, position);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter<IFlexible> adapter, final ProgramMapsItemViewHolder holder, final int position, List<Object> payloads) {

        Context context = holder.itemView.getContext();

        MyLog.info("");

        // Assumes the row's parent supplies MarginLayoutParams; any other type throws
        // ClassCastException here.
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        if (folderId != -1) {
            layoutParams.setMargins((int) context.getResources().getDimension(R.dimen._3sdp), 0, (int) context.getResources().getDimension(R.dimen._3sdp), 0);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
        }

        // Reapplies the stored expanded state on every bind, because a reused holder may still
        // show the icon and visibility of a previous row.
        if (isExpanded()) {
            MyLog.info("item show");
            holder.imgListItemExtender.setImageResource(R.drawable.icon_white_up);
            holder.clListItemNotice.setVisibility(View.VISIBLE);
        } else {
            MyLog.info("item hide");
            holder.imgListItemExtender.setImageResource(R.drawable.icon_white_down);
            holder.clListItemNotice.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24 and later take the FROM_HTML_MODE_LEGACY overload; older versions use the
            // one-argument form. getTitle never returns null, so fromHtml always gets a string.
            holder.txtListItemName.setText(android.text.Html.fromHtml(this.getTitle(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.txtListItemName.setText(android.text.Html.fromHtml(this.getTitle()));
        }
        holder.txtListItemName.setTag(this.id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.txtListItemNotice.setText(android.text.Html.fromHtml(this.getNotice(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.txtListItemNotice.setText(android.text.Html.fromHtml(this.getNotice()));
        }
        int increase = mIncrease - mBase;
        int decrease = mDecrease - mBase;
        holder.txtProgramMapsListitem_Increase_Value.setText(String.valueOf(increase));
        holder.txtProgramMapsListitem_Decrease_Value.setText(String.valueOf(decrease));
        // The distance is shown as a raw whole number of meters next to the "m" unit string, with
        // no conversion to kilometers.
        holder.txtProgramMapsListitem_Dauer_Value.setText(String.valueOf(mDistanceInMeter));
        holder.txtProgramMapsListitem_Dauer_Unit.setText(context.getString(R.string.universaltext_m));
        holder.layout.setTag(this);
        MyLog.info("setTag");

        // The tag must be set before setMapLocation, which reads it as the track UID. If the map
        // is not ready yet, that call returns early and onMapReady draws the track later using
        // this same tag.
        holder.mapViewItem.setTag(programID);
        holder.setMapLocation(holder.layout.getContext());

        // Flips the item's own field rather than the holder's state, so the choice persists when
        // the row is rebound; each bind replaces this listener.
        holder.imgListItemExtender.setOnClickListener(v -> {
            MyLog.info("");
            expanded = !expanded;

            if (isExpanded()) {
                MyLog.info("item show");
                holder.imgListItemExtender.setImageResource(R.drawable.icon_white_up);
                holder.clListItemNotice.setVisibility(View.VISIBLE);
            } else {
                MyLog.info("item hide");
                holder.imgListItemExtender.setImageResource(R.drawable.icon_white_down);
                holder.clListItemNotice.setVisibility(View.GONE);
            }

        });

        // Shows the item's stored favorite state on the FlipView, so a reused holder shows the
        // current row's state.
        holder.mFavorite.flip(favorite);
        // The current adapter position is read when the row is clicked, and the callback receives
        // that value.
        holder.mFavorite.setOnClickListener(v -> holder.adapter.programItemCallback.onFavoriteClickChange(holder.getFlexibleAdapterPosition()));

        // Asks for a new layout pass so the margins changed above take effect.
        holder.itemView.requestLayout();
    }

    public long getProgramID() {
        return programID;
    }

    public void setProgramID(long programID) {
        this.programID = programID;
    }

    /**
     * Replaces a null title with "" on first read and keeps it, so later calls and fromHtml always
     * get a string.
     */
    public String getTitle() {
        if (title == null) {
            title = "";
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Like getTitle, stores "" in place of a null notice, so the notice text view is never given a
     * null string.
     */
    public String getNotice() {
        if (notice == null) {
            notice = "";
        }
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getmDate() {
        if (mDate == null) {
            mDate = "";
        }
        return mDate;
    }

    public void setmDate(String mDate) {
        this.mDate = mDate;
    }

    public int getmDistanceInMeter() {
        return mDistanceInMeter;
    }

    public void setmDistanceInMeter(int mDistanceInMeter) {
        this.mDistanceInMeter = mDistanceInMeter;
    }

    public int getmIncrease() {
        return mIncrease;
    }

    public void setmIncrease(int mIncrease) {
        this.mIncrease = mIncrease;
    }

    public int getmBase() {
        return mBase;
    }

    public void setmBase(int mBase) {
        this.mBase = mBase;
    }

    public int getmDecrease() {
        return mDecrease;
    }

    public void setmDecrease(int mDecrease) {
        this.mDecrease = mDecrease;
    }

    public ArrayList<LatLngEle> getLatLngEles() {
        return latLngEles;
    }

    public void setLatLngEles(ArrayList<LatLngEle> latLngEles) {
        this.latLngEles = latLngEles;
    }

    public ArrayList<LatLng> getLatLngs() {
        return latLngs;
    }

    public void setLatLngs(ArrayList<LatLng> latLngs) {
        this.latLngs = latLngs;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }


    @Override
    public int getLayoutRes() {
        return R.layout.listitem_programmaps_item;
    }


    /**
     * The ViewHolder which should be used by this Item.
     */
    public class ProgramMapsItemViewHolder extends FlexibleViewHolder implements OnMapReadyCallback {

        View layout;
        AppCompatTextView txtListItemName;
        AppCompatTextView txtListItemNotice;

        /**
         * Its tag holds the program ID of the row currently bound, which the background load
         * compares against to drop stale results.
         */
        com.google.android.gms.maps.MapView mapViewItem;
        ProgressBar progress_map;

        AppCompatTextView txtProgramMapsListitem_Increase_Value;
        AppCompatTextView txtProgramMapsListitem_Decrease_Value;
        AppCompatTextView txtProgramMapsListitem_Dauer_Value;
        AppCompatTextView txtProgramMapsListitem_Dauer_Unit;

        ConstraintLayout clListItemNotice;
        AppCompatImageView imgListItemExtender;

        FlipView mFavorite;
        ProgramFavoriteAdapter adapter;

        /**
         * Stays null until onMapReady delivers the map; setMapLocation does nothing before then.
         */
        GoogleMap map;
        /**
         * Created on first use, one per holder, so track loads for the same holder run one at a
         * time in the order they were submitted.
         */
        ExecutorService executor;

        public ProgramMapsItemViewHolder(View view, ProgramFavoriteAdapter adapter) {
            super(view, adapter);
            this.adapter = adapter;
            layout = view;

            txtListItemName = view.findViewById(R.id.txtListItemName);
            txtListItemNotice = view.findViewById(R.id.txtListItemNotice);
            txtProgramMapsListitem_Increase_Value = view.findViewById(R.id.txtProgramMapsListitem_Increase_Value);
            txtProgramMapsListitem_Decrease_Value = view.findViewById(R.id.txtProgramMapsListitem_Decrease_Value);
            txtProgramMapsListitem_Dauer_Value = view.findViewById(R.id.txtProgramMapsListitem_Dauer_Value);
            txtProgramMapsListitem_Dauer_Unit = view.findViewById(R.id.txtProgramMapsListitem_Dauer_Unit);

            mapViewItem = view.findViewById(R.id.lite_listrow_map);
            progress_map = view.findViewById(R.id.progress_map);
            progress_map.setVisibility(View.GONE);

            clListItemNotice = view.findViewById(R.id.clListItemNotice);
            imgListItemExtender = view.findViewById(R.id.imgListItemExtender);

            mFavorite = view.findViewById(R.id.listitem_image_favorite);


            // The MapView is created and resumed here once per holder, so it is reused across all
            // rows this holder shows. getMapAsync then delivers the map to onMapReady.
            if (mapViewItem != null) {
                // Initialise the MapView
                mapViewItem.onCreate(null);
                mapViewItem.onResume();
                try {
                    mapViewItem.setBackgroundResource(android.R.color.transparent);
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
                //Set the map ready callback to receive the GoogleMap object
                mapViewItem.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(GoogleMap map) {
            // Initializes the Maps SDK before the map and CameraUpdateFactory are used, then runs
            // setMapLocation in case bind has already set the tag.
            MapsInitializer.initialize(layout.getContext());
            this.map = map;
            MyLog.info("");
            setMapLocation(layout.getContext());
        }

        /**
         * Reached from both bind and onMapReady. Only the call made once the map exists and the
         * tag is set does any work. Each such call runs a database read on the holder's
         * single-thread executor.
         */
        private void setMapLocation(final Context context) {
            if (map == null) {
                MyLog.info("map == null");
                return;
            }
            MyLog.info("");

            // Turns off every layer, gesture and control, so the map acts as a static preview
            // inside the list.
            map.setBuildingsEnabled(false);
            map.setIndoorEnabled(false);
            map.setTrafficEnabled(false);

            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setIndoorLevelPickerEnabled(false);

            if (mapViewItem != null && mapViewItem.getTag() != null) {
                final long finalUid = (long) mapViewItem.getTag();
                MyLog.info("uid: " + finalUid);

                // Clears any polyline left from an earlier row and shows the spinner until the new
                // track is drawn or found empty.
                map.clear();
                progress_map.setVisibility(View.VISIBLE);
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
                // GoogleMap and view changes must happen on the main thread, so results from the
                // worker are posted through this handler.
                final Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        //Background work here
                        ArrayList<LatLngEle> latLngEles;

                        // The database is read on the executor thread to keep the scrolling list
                        // responsive.
                        Database_Allgemein_Track database = new Database_Allgemein_Track(context);
                        latLngEles = database.getAll_Track_Data_For_Track_UID(finalUid);

                        // For a missing or empty track nothing is drawn; only the spinner is
                        // hidden.
                        if (latLngEles == null || latLngEles.isEmpty()) {
                            handler.post(() -> {
                                // Hides the spinner only if the holder still shows this program; a
                                // holder that has moved on keeps the state its newer load sets.
                                if (Long.valueOf(finalUid).equals(mapViewItem.getTag())) {
                                    progress_map.setVisibility(View.GONE);
                                }
                            });
                            return;
                        }

                        ArrayList<LatLng> latLngList = new ArrayList<>();

                        for (LatLngEle latLngEle : latLngEles) {
                            latLngList.add(new LatLng(latLngEle.getLatitude(), latLngEle.getLongitude()));
                        }
                        if (latLngList.isEmpty()) {
                            return;
                        }
                        // Drops the final track point, when more than one exists, before drawing
                        // and before computing the bounds.
                        if (latLngList.size() > 1) {
                            latLngList.remove(latLngList.size() - 1);
                        }

                        PolylineOptions options = new PolylineOptions().addAll(latLngList).color(Color.RED).width(4f);
                        LatLngBounds latLngBounds;
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(latLngList.get(0));
                        latLngBounds = builder.build();

                        // Builds bounds that cover every point still in the list; e.g. points
                        // (1,1) and (2,3) give southwest (1,1) and northeast (2,3).
                        LatLngBounds.Builder builder2 = new LatLngBounds.Builder();
                        for (int i = 0; i < latLngList.size(); i++) {
                            builder2.include(latLngList.get(i));
                        }
                        final LatLngBounds bounds = builder2.build();

                        if (options != null) {
                            handler.post(() -> {
                                //UI Thread work here
                                if (map != null && Long.valueOf(finalUid).equals(mapViewItem.getTag())) {
                                    map.addPolyline(options);
                                    // Fits the track's bounds inside the map with 10 pixels of
                                    // padding on each side.
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                                    try {
                                        // newLatLngBounds fails when the map view has not been
                                        // laid out yet; in that case the camera instead centres on
                                        // the first track point at zoom 15.
                                        map.moveCamera(cu);
                                    } catch (Exception e) {
                                        CameraUpdate cu2 = CameraUpdateFactory.newLatLngZoom(latLngList.get(0), 15);
                                        map.moveCamera(cu2);
                                    }
                                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                    progress_map.setVisibility(View.GONE);
                                }
                            });
                        }

                    }
                });

            } else {
                // Reached when bind has not yet tagged the MapView, e.g. when onMapReady arrives
                // before the first bind.
                MyLog.warn("mapViewItem has no Tag");
            }

        }
    }
}
