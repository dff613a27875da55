/*
 * Gives fragments a back-press hook that hands the fragment itself to BackPressHelper and returns
 * that helper's boolean answer.
 */
package com.pririvan.clocall.ui.base;

import com.pririvan.clocall.util.BackPressHelper;
import com.pririvan.clocall.util.BackHandler;

public abstract class BackHandledFragment extends BaseFragment implements BackHandler {

    @Override
    public boolean onBackPressed() {
        return BackPressHelper.handleBackPress(this);
    }
}
