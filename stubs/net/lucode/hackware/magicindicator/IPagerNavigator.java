package net.lucode.hackware.magicindicator;

/**
 * Stand-in for the MagicIndicator library (not served): what draws the tabs of an indicator and
 * follows the pager.
 */
public interface IPagerNavigator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
