/*
 * Carries everything needed to show a dialog: text, icon, an optional custom view, cancelability
 * and a listener for show, dismiss and cancel events. Callers fill a Builder with chained setters
 * and call build(), which copies each builder field into a new DialogParams whose fields stay
 * public and mutable.
 */
package download.task;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

public class DialogParams {
    public Context    context;
    public String     title;
    public String     message;
    public String     positiveText;
    public String     negativeText;
    /**
     * This true default never survives construction, because the private constructor always
     * overwrites it with the builder's value.
     */
    public boolean    cancelable = true;
    public Drawable   icon;
    public DialogListener listener;
    public View              view;
    public int               iconRes;

    /**
     * Reachable only through Builder.build(). It copies every field one to one, so changing the
     * builder later does not change an already built instance.
     */
    private DialogParams(Builder builder) {
        context = builder.context;
        title = builder.title;
        message = builder.message;
        positiveText = builder.positiveText;
        negativeText = builder.negativeText;
        cancelable = builder.cancelable;
        icon = builder.icon;
        listener = builder.listener;
        view = builder.view;
        iconRes = builder.iconRes;
    }

    public static final class Builder {
        private Context    context;
        private String     title;
        private String     message;
        private String     positiveText;
        private String     negativeText;
        /**
         * Defaults to false, so a built dialog is cancelable only when setCancelable(true) was
         * called.
         */
        private boolean    cancelable;
        private Drawable   icon;
        private DialogListener listener;
        /**
         * view has no setter, so a custom view is supplied by assigning this public field directly
         * before build().
         */
        public  View              view;
        public  int               iconRes;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setListener(DialogListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogParams build() {
            return new DialogParams(this);
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }
    }

    /**
     * Receives the dialog's show, dismiss and cancel events along with the DialogInterface that
     * raised them.
     */
    public interface DialogListener {
        void onShow(DialogInterface dialog);

        void onDismiss(DialogInterface dialog);

        void onCancel(DialogInterface dialog);
    }
}
