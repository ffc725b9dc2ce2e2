/*
 * Provides a Leanback title bar that has a title, a clock and a search orb, and hands browse
 * screens a TitleViewAdapter which forwards title, search listener and visibility flags to this
 * view. The orb is visible only while a search listener is set and the SEARCH_VIEW_VISIBLE flag is
 * on; otherwise it is made invisible, so it keeps its layout space.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleViewAdapter;

import com.velderex.receiver.lite.R;

public class CustomTitleView extends RelativeLayout implements TitleViewAdapter.Provider {
    private final TextView titleTextView;
    /**
     * Only the search flag is read here.
     */
    private int titleFlags = TitleViewAdapter.BRANDING_VIEW_VISIBLE | TitleViewAdapter.SEARCH_VIEW_VISIBLE;
    /**
     * True only while a non-null search listener is set.
     */
    private boolean searchClickable = false;
    private final View clockView;
    private final SearchOrbView searchOrbView;
    /**
     * The badge drawable is ignored, since the layout has no badge view.
     */
    private final TitleViewAdapter titleViewAdapter = new TitleViewAdapter() {
        @Override
        public View getSearchAffordanceView() {
            return CustomTitleView.this.searchOrbView;
        }

        @Override
        public void setBadgeDrawable(Drawable drawable) {
        }

        @Override
        public void setOnSearchClickedListener(android.view.View.OnClickListener listener) {
            CustomTitleView.this.setOnSearchClickedListener(listener);
        }

        @Override
        public void setTitle(CharSequence titleText) {
            CustomTitleView.this.setTitle(titleText);
        }

        @Override
        public void updateComponentsVisibility(int flags) {
            CustomTitleView.this.setSearchOrbFlags(flags);
        }
    };

    public CustomTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View v = LayoutInflater.from(context).inflate(R.layout.custom_titleview, this);
        this.titleTextView = (TextView) v.findViewById(R.id.title_tv);
        this.clockView = v.findViewById(R.id.clock);
        searchOrbView = (SearchOrbView) v.findViewById(R.id.search_orb);
    }

    private void updateSearchOrbVisibility() {
        boolean visible = this.searchClickable && (this.titleFlags & TitleViewAdapter.SEARCH_VIEW_VISIBLE) == TitleViewAdapter.SEARCH_VIEW_VISIBLE;
        this.searchOrbView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Stores the flags and applies the same rule as updateSearchOrbVisibility; for example, the
     * flag on but no listener leaves the orb invisible.
     */
    public void setSearchOrbFlags(int visibilityFlags) {
        boolean visible;
        this.titleFlags = visibilityFlags;
        if ((visibilityFlags & TitleViewAdapter.SEARCH_VIEW_VISIBLE) == TitleViewAdapter.SEARCH_VIEW_VISIBLE && this.searchClickable) {
            visible = true;
        } else {
            visible = false;
        }
        this.searchOrbView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return this.titleViewAdapter;
    }

    /**
     * A null listener both clears the orb's click handler and hides the orb.
     */
    public void setOnSearchClickedListener(android.view.View.OnClickListener listener) {
        boolean hasListener = true;
        if (listener == null) {
            hasListener = false;
        }
        this.searchClickable = hasListener;
        this.searchOrbView.setOnOrbClickedListener(listener);
        updateSearchOrbVisibility();
    }

    /**
     * A null title leaves the previous text and the visibility of the title and clock unchanged.
     */
    public void setTitle(CharSequence titleText) {
        if (titleText != null) {
            this.titleTextView.setText(titleText);
            this.titleTextView.setVisibility(View.VISIBLE);
            this.clockView.setVisibility(View.VISIBLE);
        }
    }
}
