/*
 * Kotlin extensions for views: visibility shortcuts, a colour lookup, a search listener that
 * forwards every query, and a pager adapter over a fixed fragment array. A tab strip both drives a
 * ViewPager and follows it. bindMagicIndicator installs TitleTabs as the indicator's navigator,
 * then has ViewPagerHelper pass the pager's page events to the indicator. On a page change,
 * TitleTabs restyles its tabs and calls the caller's callback.
 */
package com.pririvan.clocall.ext

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.pririvan.clocall.R
import com.pririvan.clocall.ui.base.BaseFragment
import net.lucode.hackware.magicindicator.IPagerNavigator
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Resolves the colour resource through the view's own context and returns it as an ARGB int.
 */
fun View.getColor2(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

/** Every change of the search text, and a submit, is handed to the listener as the query. */
fun MaterialSearchView.setSearchQueryListener(listener: (String?) -> Unit) {
    // Submit and change both forward the text unchanged, so the listener can't tell a typed
    // character from a submitted query.
    setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            listener(query)
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            listener(newText)
            return true
        }
    })
}

/** One page per fragment, kept alive for the pager's life. */
fun ViewPager.setupViewPager(activity: FragmentActivity, fragments: Array<BaseFragment>) {
    // A limit equal to the page count keeps every page's fragment alive, so switching tabs does
    // not recreate one.
    offscreenPageLimit = fragments.size
    adapter = object : FragmentPagerAdapter(activity.supportFragmentManager) {
        // getItem returns the caller's own instances, so the array's order is the page order.
        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getCount(): Int = fragments.size
    }
}

/** Tabs with the given titles, bound both ways to the pager; onSelected gets the page shown. */
fun MagicIndicator.bindMagicIndicator(viewPager: ViewPager, titles: Array<String>, onSelected: (Int) -> Unit) {
    setNavigator(TitleTabs(this, viewPager, titles, onSelected))
    // The pager is bound after the navigator is set, so its events reach the tabs just created.
    ViewPagerHelper.bind(this, viewPager)
}

/**
 * A row of text tabs, one per title, each a weighted child of equal width across the indicator.
 */
private class TitleTabs(
    indicator: MagicIndicator,
    viewPager: ViewPager,
    titles: Array<String>,
    private val onSelected: (Int) -> Unit
) : LinearLayout(indicator.context), IPagerNavigator {

    init {
        titles.forEachIndexed { index, title ->
            addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                // A tap only moves the pager; the page change that comes back through the
                // indicator restyles the tabs.
                setOnClickListener { viewPager.currentItem = index }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // Styles the tab of the page already showing, because no selection event fires for it.
        markSelected(viewPager.currentItem)
    }

    private fun markSelected(position: Int) {
        // Every tab is restyled on each call, so exactly one ends up selected when the position is
        // in range and none when it is not.
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).apply {
                isSelected = i == position
                setTextColor(getColor2(if (i == position) R.color.colorPrimary else R.color.text_detail))
                typeface = if (i == position) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
        }
    }

    /**
     * Scroll progress is ignored, so the tabs change only when a page is selected, not while the
     * user drags.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        markSelected(position)
        // The tabs are restyled before the callback, so onSelected runs with the new page already
        // marked.
        onSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
