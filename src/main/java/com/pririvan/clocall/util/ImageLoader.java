/*
 * Loads a picture from a URL string or Uri into an ImageView with Picasso, and falls back to
 * bundled drawables when the source is missing or fails; a null view ends each method at once.
 */
package com.pririvan.clocall.util;

import android.net.Uri;
import android.widget.ImageView;

import com.pririvan.clocall.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageLoader {
    /**
     * A defaultResourceId of zero or less becomes game_default_img; a null, empty or
     * whitespace-only URL sets the default as the view's background, not its image, and starts no
     * request.
     */
    public static void load2(String userPic, ImageView view, int defaultResourceId) {
        if(view == null){
            return;
        }
        if(defaultResourceId <= 0){
            defaultResourceId = R.drawable.game_default_img;
        }
        if (userPic == null || userPic.trim().length() == 0) {
            view.setBackgroundResource(defaultResourceId);
        } else {
            // The large default image shows while loading; defaultResourceId replaces it if
            // loading fails.
            Picasso.get().load(userPic)
            .placeholder(R.drawable.game_default_large_img)
            .error(defaultResourceId)
            .into(view);
        }
    }

    public static void loadWithLogging(String userPic, ImageView view) {
        if(view == null){
            return;
        }
        if (userPic == null || userPic.trim().length() == 0) {
            view.setBackgroundResource(
                    R.drawable.game_default_large_img);
        } else {
            Picasso.get().load(userPic)
            .error(R.drawable.game_default_large_img)
            .into(view,new Callback() {
                @Override
                public void onError(Exception e) {
                    Logger.log("setImgUrl, onError e: " + e);
                }
                @Override
                public void onSuccess() {
                    Logger.log("setImgUrl, onSuccess");
                }
            });
        }
    }

    public static void loadUri(Uri uriImg, ImageView view) {

        if(view == null){
            return;
        }

        if (uriImg == null) {
            view.setBackgroundResource(R.drawable.game_default_img);
        } else {
            Picasso.get().load(uriImg)
            .placeholder(R.drawable.game_default_img)
            .error(R.drawable.game_default_img)
            .into(view);
        }
    }
}
