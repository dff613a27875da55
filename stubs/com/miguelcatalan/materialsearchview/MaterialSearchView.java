/*
 * A hidden search field that showSearch reveals and that, while open, passes each text change to
 * the query listener. Unlike the library, it shows and hides at once, with no reveal animation,
 * suggestion list or voice search.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Stand-in for the MaterialSearchView library (not served): a search field laid over the toolbar,
 * hidden until showSearch, that reports each change of its text as a query.
 */
public class MaterialSearchView extends FrameLayout {

    private final EditText mSearchText;
    private boolean mIsSearchOpen;
    private OnQueryTextListener mQueryListener;
    private SearchViewListener mSearchViewListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchText = new EditText(context);
        mSearchText.setSingleLine(true);
        mSearchText.setBackgroundColor(0xFFFFFFFF);
        mSearchText.setHint(android.R.string.search_go);
        addView(mSearchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mQueryListener != null && mIsSearchOpen) {
                    mQueryListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchText.setOnEditorActionListener((v, actionId, event) ->
                mQueryListener != null && mQueryListener.onQueryTextSubmit(mSearchText.getText().toString()));
        setVisibility(GONE);
    }

    public boolean isSearchOpen() {
        return mIsSearchOpen;
    }

    public void showSearch() {
        if (mIsSearchOpen) {
            return;
        }
        mIsSearchOpen = true;
        setVisibility(VISIBLE);
        mSearchText.requestFocus();
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        if (!mIsSearchOpen) {
            return;
        }
        mSearchText.setText(null);
        mIsSearchOpen = false;
        setVisibility(GONE);
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewClosed();
        }
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mQueryListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
