/*
 * For each package of a flavor, inflates a preview showing the package image and name and appends
 * it to the given LinearLayout. Images are loaded through the shared Volley ImageLoader.
 */
package com.evvorix.fcframework.assortment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.model.AssortmentFlavorModel;
import com.evvorix.fcframework.assortment.model.AssortmentPackageModel;
import com.evvorix.stdlib.volley.RequestManager;

public class AssortmentUtils {
    /**
     * Children already in linearLayout are kept, so a second call appends a second set. Each
     * preview gets width 0 and weight 0.33, so three previews share one row evenly. The temporary
     * parent only gives inflate a root; because attachToRoot is false, the view is never added to
     * it.
     */
    public static void generatePackageSizes(LinearLayout linearLayout, AssortmentFlavorModel currentFlavor, Context context) {
        for (AssortmentPackageModel packageModel : currentFlavor.getPackages()) {
            LinearLayout parent = new LinearLayout(context);
            View packagePreview =
                    LayoutInflater.from(context).inflate(R.layout.assortment_flavor_package, parent, false);
            packagePreview.setLayoutParams(
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.33f));
            NetworkImageView bigView = ((NetworkImageView) packagePreview.findViewById(R.id.assortment_flavor_package_big_image));
            TextView textView = ((TextView) packagePreview.findViewById(R.id.assortment_flavor_package_text));
            bigView.setImageUrl(packageModel.getmImageUrl(), RequestManager.getImageLoader(context));
            textView.setText(packageModel.getName());
            linearLayout.addView(packagePreview);
        }
    }
}
