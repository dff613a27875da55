package tasks.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.util.Log;

import tasks.core.CancelableCompleteListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public final class LifecycleFragment extends Fragment {
  /**
   * Key and value are both weak, so this cache keeps neither an activity nor its fragment alive.
   */
  private static final WeakHashMap<Activity, WeakReference<LifecycleFragment>> fragmentsByActivity =
      new WeakHashMap<>();
  private static final String LIFECYCLE_FRAGMENT_TAG = "com.huawei.hmf.tasks.lifecycle_fragment_tag";

  /**
   * Weak references let a listener be collected once nothing else holds it.
   */
  private final List<WeakReference<CancelableCompleteListener<?>>> listeners = new ArrayList<>();

  private static LifecycleFragment getOrAddFragment(final Activity activity) {
    LifecycleFragment fragment = null;

    // A cleared reference falls through to the fragment manager lookup.
    WeakReference<LifecycleFragment> reference = fragmentsByActivity.get(activity);
    if ((reference != null) && (reference.get() != null)) {
      fragment = reference.get();
    } else {
      // The tag lookup finds a fragment the framework re-created for this activity. If the tag
      // belongs to a fragment of another class, ClassCastException is logged and null is returned.
      FragmentManager fragmentManager = activity.getFragmentManager();
      try {
        fragment = (LifecycleFragment) fragmentManager.findFragmentByTag(LIFECYCLE_FRAGMENT_TAG);
        if (fragment == null) {
          fragment = addFragment(fragmentManager);
        }
        // Cached because the commit is asynchronous. A second call before it executes would not
        // find the fragment by tag and would add another.
        fragmentsByActivity.put(activity, new WeakReference<>(fragment));
      } catch (ClassCastException e) {
        Log.e("LifecycleCallbackFrg", "found LifecycleCallbackFragment but the type do not match. " + e.getMessage());
      }
    }

    return fragment;
  }

  private static LifecycleFragment addFragment(final FragmentManager fragmentManager) {
    LifecycleFragment fragment = null;
    try {
      fragment = new LifecycleFragment();
      // Allowing state loss lets this run after the activity has saved its state. Any failure
      // leaves null.
      fragmentManager.beginTransaction().add(fragment, LIFECYCLE_FRAGMENT_TAG).commitAllowingStateLoss();
    } catch (Exception e) {
      Log.e("LifecycleCallbackFrg", "create fragment failed." + e.getMessage());
    }
    return fragment;
  }


  /**
   * Add a CancelableCompleteListener (as a WeakReference) to the list of listeners listening on
   * the fragment associated with the specified activity.
   */
  public static void addListener(Activity activity, CancelableCompleteListener listener) {
    // With a null fragment, the listener is not tied to the activity lifecycle.
    LifecycleFragment fragment = getOrAddFragment(activity);
    if (fragment != null) {
      synchronized (fragment.listeners) {
        fragment.listeners.add(new WeakReference<>(listener));
      }
    }
  }

  /**
   * When the fragment (and the containing activity is stopped), cancel any {@link
   * CancelableCompleteListener} and clear the list of remaining listeners as we no longer need
   * them.
   */
  @Override
  public final void onStop() {
    super.onStop();
    synchronized (listeners) {
      for (WeakReference<CancelableCompleteListener<?>> ref : listeners) {
        CancelableCompleteListener<?> listener = ref.get();
        /**
         * may be null if referenced object is no longer there or was never there.
         */
        if (listener != null) {
          listener.cancel();
        }
      }
      // Every listener is cancelled at the first stop. A restarted activity does not revive them.
      listeners.clear();
    }
  }
}
