/*
 * Custom Leanback title bar. The constructor inflates a layout and finds a title text, a divider
 * and a search orb. The inner TitleViewAdapter forwards the framework's title, search-listener and
 * visibility calls to this view's own setters. The orb is shown only when the flags include
 * SEARCH_VIEW_VISIBLE and a non-null click listener is set. Otherwise it is INVISIBLE, so it still
 * keeps its place in the layout.
 */
package com.velderex.receiver.app.tv;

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

/**
 * 继承RelativeLayout并且实现leanback.TitleViewAdapter.Provider,
 * 可以把Leanback里的TitleView布局替换掉。
 */

// TitleView 顶部标题栏
public class CustomTitleView extends RelativeLayout implements TitleViewAdapter.Provider {
    // 搜索按钮
    private final SearchOrbView searchOrb;
    // 搜索按钮设置的标志位
    private int searchOrbFlags = TitleViewAdapter.BRANDING_VIEW_VISIBLE | TitleViewAdapter.SEARCH_VIEW_VISIBLE;
    // 是否设置了搜索点击监听器
    private boolean hasSearchClickListener = false;
    // 处理视图的适配器
    private final TitleViewAdapter titleViewAdapter = new TitleViewAdapter() {
        @Override
        public View getSearchAffordanceView() {
            return searchOrb;
        }

        @Override
        public void setBadgeDrawable(Drawable badgeDrawable) {

        }

        @Override
        public void setOnSearchClickedListener(View.OnClickListener clickListener) {
            CustomTitleView.this.setOnSearchClickedListener(clickListener);
        }

        @Override
        public void setTitle(CharSequence charSequence) {
            CustomTitleView.this.setTitle(charSequence);
        }

        @Override
        public void updateComponentsVisibility(int flags) {
            // The new flags replace the stored ones, and visibility is checked again against the
            // current listener state.
            setSearchOrbFlags(flags);
        }
    };

    private final TextView titleText;
    private final View titleDivider;

    public CustomTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.layout_title_view, this);
        titleText = (TextView) findViewById(R.id.text);
        titleDivider = findViewById(R.id.divider);
        searchOrb = (SearchOrbView) findViewById(R.id.search_orb);
    }

    // 根据搜索专用Flag判断是否需要显示按钮
    private void updateSearchOrbVisibility() {
        // Both conditions must hold. For example, flags with SEARCH_VIEW_VISIBLE but no listener
        // yet leave the orb INVISIBLE until setOnSearchClickedListener is called.
        boolean visible = (searchOrbFlags & TitleViewAdapter.SEARCH_VIEW_VISIBLE) == TitleViewAdapter.SEARCH_VIEW_VISIBLE && hasSearchClickListener;
        searchOrb.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Applies the same rule as updateSearchOrbVisibility to the new flags. Later listener changes
     * check again against the stored value.
     */
    public void setSearchOrbFlags(int flags) {
        searchOrbFlags = flags;
        boolean visible = (flags & TitleViewAdapter.SEARCH_VIEW_VISIBLE) == TitleViewAdapter.SEARCH_VIEW_VISIBLE && hasSearchClickListener;
        searchOrb.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return this.titleViewAdapter;
    }

    public void setOnSearchClickedListener(View.OnClickListener listener) {
        // A null listener clears the flag, so the orb is hidden by the check below.
        hasSearchClickListener = listener != null;
        searchOrb.setOnOrbClickedListener(listener);
        updateSearchOrbVisibility();
    }

    public void setTitle(CharSequence title) {
        // A null title leaves the text as it was. The title and divider are only made visible here
        // and are never hidden by this class.
        if (title != null) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
            titleDivider.setVisibility(View.VISIBLE);
        }
    }
}
