// Stand-in for com.stfalcon.frescoimageviewer.ImageViewer (a full screen image viewer, not served by any
// registry). Only what ChatMessagesActivity calls: new Builder<>(context, images).setBackgroundColorRes(res)
// .show(). It shows the first image (the app passes one), loaded through Fresco, fitted into a full screen
// dialog over the given background colour; a tap or Back closes it.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageViewer {

    private final Dialog dialog;

    private ImageViewer(Builder<?> builder) {
        dialog = new Dialog(builder.context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        SimpleDraweeView imageView = new SimpleDraweeView(builder.context);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(builder.backgroundColor);
        if (builder.images.length > 0) {
            imageView.setImageURI(Uri.parse(String.valueOf(builder.images[0])));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static class Builder<T> {

        private final Context context;
        private final T[] images;
        private int backgroundColor = Color.BLACK;

        public Builder(Context context, T[] images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setBackgroundColorRes(int color) {
            backgroundColor = ContextCompat.getColor(context, color);
            return this;
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}
