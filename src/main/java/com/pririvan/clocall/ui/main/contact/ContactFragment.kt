/*
 * Builds a contacts screen whose pager holds one local-contacts page, plus a company-contacts page
 * when the user is a company user. The page list and the title list use the same check, so each
 * title matches its page by index. The toolbar search action hands the shared search view to the
 * page at mPagerPos before opening it. Page changes reported by the indicator update mPagerPos and
 * close the search.
 */
package com.pririvan.clocall.ui.main.contact

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.pririvan.clocall.R
import com.pririvan.clocall.config.AppConfig
import com.pririvan.clocall.ext.bindMagicIndicator
import com.pririvan.clocall.ext.gone
import com.pririvan.clocall.ext.setupViewPager
import com.pririvan.clocall.ui.base.BackHandledFragment
import com.pririvan.clocall.ui.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_contacts.*

class ContactFragment : BackHandledFragment() {

    // Index of the visible page, set only by the indicator callback, so it stays 0 when there is
    // one page.
    private var mPagerPos: Int = 0

    // Local is always index 0 and company is index 1; the casts in the search handler rely on this
    // order.
    private val mFragments: Array<BaseFragment> by lazy {
        if (AppConfig.getInstance().userInfo.sIsCompanyUser()) {
            arrayOf(
                LocalContactsFragment(), CompanyContactsFragment()
            )
        } else {
            arrayOf(
                LocalContactsFragment()
            )
        }
    }

    private val mTitles by lazy {
        if (AppConfig.getInstance().userInfo.sIsCompanyUser()) {
            arrayOf(getString(R.string.contact_local), getString(R.string.contact_company))
        } else {
            arrayOf(getString(R.string.contact_local))
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_contacts
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.inflateMenu(R.menu.menu_title_search)
        toolbar.setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_search -> {
                    // For a company user on page 1, this picks the CompanyContactsFragment, taking
                    // the else branch below.
                    val fragment = mFragments[mPagerPos]
                    if (mPagerPos == 0) (fragment as LocalContactsFragment).setMaterialSearchView(
                        search_contact_view
                    )
                    else (fragment as CompanyContactsFragment).setMaterialSearchView(
                        search_contact_view
                    )
                    search_contact_view.showSearch()
                }
            }
            // Returning true marks every menu click as handled, not just search.
            true
        })
        title_tv.text = getString(R.string.contacts)
        view_pager.setupViewPager(
            mContext as FragmentActivity,
            mFragments
        )
        // With a single page, the indicator is hidden and no callback ever changes mPagerPos.
        if (mTitles.size == 1) magic_indicator.gone()
        else magic_indicator.bindMagicIndicator(view_pager, mTitles) {
            mPagerPos = it
            // Keeps a search opened on one page from staying open after switching to the other.
            search_contact_view.closeSearch()//关闭搜索
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
