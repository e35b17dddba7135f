/*
 * Binds the views of the time selector item layout to typed fields. Both inflate overloads build
 * the tree from R.layout.item_time_selector and pass it to bind. bind looks up six required
 * children by id and builds the holder only when all of them exist. bind can also be called on an
 * already inflated view, and getRoot returns the ConstraintLayout at the top of that tree.
 */
package com.galvabex.hotsocks.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galvabex.hotsocks.R;

public final class ItemTimeSelectorBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final View decorationEnd;

    @NonNull
    public final View decorationStart;

    @NonNull
    public final ImageView timeScale;

    @NonNull
    public final ImageView timeSelectIndexClock;

    @NonNull
    public final ImageView timeSelectRedDot;

    @NonNull
    public final TextView timeShowName;

    /**
     * Reached only from bind, so each field is known to be non-null.
     */
    private ItemTimeSelectorBinding(@NonNull ConstraintLayout rootView,
            @NonNull View decorationEnd, @NonNull View decorationStart,
            @NonNull ImageView timeScale, @NonNull ImageView timeSelectIndexClock,
            @NonNull ImageView timeSelectRedDot, @NonNull TextView timeShowName) {
        this.rootView = rootView;
        this.decorationEnd = decorationEnd;
        this.decorationStart = decorationStart;
        this.timeScale = timeScale;
        this.timeSelectIndexClock = timeSelectIndexClock;
        this.timeSelectRedDot = timeSelectRedDot;
        this.timeShowName = timeShowName;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTimeSelectorBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with no parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTimeSelectorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout params, and the root is added to it by hand when
        // asked, so the inflated root is returned rather than the parent. parent must be non-null
        // if attachToParent is true.
        View root = inflater.inflate(R.layout.item_time_selector, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTimeSelectorBinding bind(@NonNull View rootView) {
        // id holds the view currently looked up, so a missing one can be reported by name.
        int id;
        // A null lookup breaks straight to the throw, with id naming the missing view. Checks run
        // in this order, so only the first missing view is reported: if both time_scale and
        // time_show_name are absent, the message names time_scale.
        missingId: {
            id = R.id.decoration_end;
            // The two decoration views are kept as plain View, so no cast is applied to them.
            View decorationEnd = rootView.findViewById(id);
            if (decorationEnd == null) {
                break missingId;
            }

            id = R.id.decoration_start;
            View decorationStart = rootView.findViewById(id);
            if (decorationStart == null) {
                break missingId;
            }

            id = R.id.time_scale;
            ImageView timeScale = (ImageView) rootView.findViewById(id);
            if (timeScale == null) {
                break missingId;
            }

            id = R.id.time_select_index_clock;
            ImageView timeSelectIndexClock = (ImageView) rootView.findViewById(id);
            if (timeSelectIndexClock == null) {
                break missingId;
            }

            id = R.id.time_select_red_dot;
            ImageView timeSelectRedDot = (ImageView) rootView.findViewById(id);
            if (timeSelectRedDot == null) {
                break missingId;
            }

            id = R.id.time_show_name;
            TextView timeShowName = (TextView) rootView.findViewById(id);
            if (timeShowName == null) {
                break missingId;
            }

            // Throws ClassCastException if the root passed to bind is not a ConstraintLayout.
            return new ItemTimeSelectorBinding((ConstraintLayout) rootView, decorationEnd,
                    decorationStart, timeScale, timeSelectIndexClock, timeSelectRedDot,
                    timeShowName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
