/*
 * Shows the variants of one product in a list and adds the tapped variant to the cart. The product
 * list arrives as a parcelable intent extra, or from saved state when the activity is recreated.
 * Its first entry is used only as the screen name for measurement and is left out of the list, so
 * positions are shifted by one both when binding and when a row is clicked. A click locks the UI
 * and asks the cart controller to add the variant; CartControllerHandler unlocks it and either
 * opens the cart or shows the error message.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MeasureFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

public class SelectVariantActivity extends BaseActivity {

    private static final String TAG = SelectVariantActivity.class.getSimpleName();

    protected RecyclerView mRecyclerView;
    protected VariantAdapter mVariantAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected ProgressBar mProgressBar;
    protected ArrayList<ProductModel> mProductList;
    protected CartController mCartController;
    protected NumberFormat mEuroFormatter;
    protected NumberFormat mPointsFormatter;

    public static final String PRODUCT_LIST_TAG = "ProductListTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shop_select_variant_activity);

        // Saved state takes precedence over the launching intent, so after a configuration change
        // the list comes back from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey(PRODUCT_LIST_TAG)) {
            mProductList = savedInstanceState.getParcelableArrayList(PRODUCT_LIST_TAG);
        } else {
            mProductList = getIntent().getParcelableArrayListExtra(PRODUCT_LIST_TAG);
        }

        // At least two entries are needed because the first is never shown: a list of one entry
        // would give getItemCount() 0 and an empty screen.
        if (mProductList == null || mProductList.size() < 2) {
            Log.e(TAG,"No variants found, product list size: "+(mProductList==null?"0":mProductList.size()));
            finish();
        }

        Toolbar toolbar = findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(supportActionBar, this);
        }

        // The controller must exist before any click reaches onVariantSelected; onStop stops it.
        mCartController = new CartController(this);

        mRecyclerView = findViewById(R.id.la_shop_select_variant_recycler_view);
        mProgressBar = findViewById(R.id.la_shop_select_variant_progress_bar);
        // Both formatters are used in bindPrice, which divides the stored values by 100 before
        // formatting.
        mEuroFormatter = Utils.getEuroFormatter();
        mPointsFormatter = Utils.getPointsFormatter();

        mVariantAdapter = bindAdapter();
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setAdapter(mVariantAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Starts hidden; updateUserInteraction(false) shows it while a cart request runs.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hook for subclasses to supply their own adapter; onCreate calls it once before attaching it
     * to the RecyclerView.
     */
    protected VariantAdapter bindAdapter() {
        return new VariantAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same key onCreate checks first, so a recreated activity does not depend
        // on the intent extras.
        savedInstanceState.putParcelableArrayList(PRODUCT_LIST_TAG, mProductList);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first entry, which the list itself skips, supplies the product name for the screen
        // view.
        MeasureFactory.screenView(this, R.string.ga_shop_select_variant__, mProductList.get(0).getName());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Re-enabling here means a request cut short by stopping the controller does not leave the
        // list locked and the progress bar visible when the user returns.
        if (mCartController!=null) {
            mCartController.stop();
            updateUserInteraction(true);
        }
    }

    /**
     * Adapter over mProductList without its first entry; creating and binding rows delegate to
     * activity methods so subclasses can override them.
     */
    public class VariantAdapter extends RecyclerView.Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.shop_select_variant_item, parent, false);
            return createNewViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            bindVariantViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            // With 4 entries, 3 rows are shown, and rows 0 to 2 map to list indexes 1 to 3.
            return mProductList.size() - 1; //Skip first item!
        }
    }

    protected void bindVariantViewHolder(ViewHolder holder, int position) {
        // Row 0 maps to list index 1; the bounds check ignores any position past the end of the
        // list.
        position++;  //Skip first item!

        if (position >= mProductList.size())
            return;

        ProductModel variant = mProductList.get(position);

        // A brand prefix is added only when the variant has a non-empty brand name: brand "A" and
        // name "B" give "A B", otherwise just "B".
        String brandName = "";
        if (variant.hasBrand() && !TextUtils.isEmpty(variant.getBrandsName()))
            brandName = String.format("%s ", variant.getBrandsName());

        holder.mNameTextView.setText(String.format("%s%s", brandName ,variant.getName()));

        // Placeholder is set first so a recycled row never keeps the previous variant's image
        // while loading, or when this variant has no images.
        holder.mImageView.setImageDrawable(PlaceholderUtils.getPlaceholderDrawable(this));
        if (variant.hasImages())
            holder.mImageView.setImageUrl(variant.getImageByIndex(0), RequestManager.getImageLoader(this));

        // Row clickability follows availability; whether a tap acts is decided in onClick by
        // mClickable, which bindLabels sets.
        if (variant.isAvailable())
            holder.itemView.setClickable(true);
        else
            holder.itemView.setClickable(false);

        bindPrice(holder, variant);
        bindLabels(holder, variant);
    }

    protected void bindPrice(ViewHolder holder, ProductModel variant) {
        // Values are multiplied by 0.01 before formatting, so a stored 1999 is shown as 19.99.
        holder.mPriceMsrpTextView.setText(mEuroFormatter.format(variant.getMsrp()*0.01f));
        holder.mPriceEuroTextView.setText(mEuroFormatter.format(variant.getMaxPriceEuro()*0.01f));

        String points = mPointsFormatter.format(variant.getMinPricePoints() * 0.01f);
        // The string resource is a format pattern that receives the already formatted points
        // value.
        holder.mPricePointsTextView.setText(String.format(getString(R.string.la_shop___spaarpunten), points));
    }

    /**
     * Single busy switch: false shows the progress bar and disables the RecyclerView, which
     * ViewHolder.onClick checks, so a second tap cannot start another cart request while one is
     * pending.
     */
    protected void updateUserInteraction(boolean enable) {
        mProgressBar.setVisibility(enable?View.INVISIBLE:View.VISIBLE);
        mRecyclerView.setEnabled(enable);
    }

    protected void bindLabels(ViewHolder viewHolder, ProductModel productModel) {
        // Hidden by default so a recycled row shows no label unless this variant has one.
        viewHolder.mLabelTextView.setVisibility(View.GONE);
        // Recycled holders may still carry a previous variant's state
        viewHolder.mClickable = true;

        // Each recognised key, matched case-insensitively, adds its value as one line, and unknown
        // keys are ignored; "soldout" and "tempsoldout" also block selection. For example, keys
        // "new" and "soldout" give two lines and mClickable false. Line order follows the map's
        // iteration order.
        StringBuilder labelBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : productModel.getLabels().entrySet()) {
            switch (entry.getKey().toLowerCase()) {
                case "soldout":
                    labelBuilder.append(String.format("%s\n", entry.getValue()));
                    viewHolder.mClickable = false;
                    break;
                case "tempsoldout":
                    labelBuilder.append(String.format("%s\n", entry.getValue()));
                    viewHolder.mClickable = false;
                    break;
                case "stock":
                    labelBuilder.append(String.format("%s\n", entry.getValue()));
                    break;
                case "new":
                    labelBuilder.append(String.format("%s\n", entry.getValue()));
                    break;
                case "temporary":
                    labelBuilder.append(String.format("%s\n", entry.getValue()));
                    break;
            }
        }

        // trim() drops the trailing newline of the last line; when no key matched, the label stays
        // GONE.
        if (labelBuilder.toString().length() > 0) {
            viewHolder.mLabelTextView.setVisibility(View.VISIBLE);
            viewHolder.mLabelTextView.setText(labelBuilder.toString().trim());
        }
    }

    protected void onVariantSelected(int position) {
        // Shifted by one to match the skipped first entry; positions past the end return before
        // the UI is locked.
        position++; //Skip first item!

        if (position >= mProductList.size())
            return;

        // Once locked, only the handler unlocks the UI, and both of its callbacks call
        // updateUserInteraction(true).
        updateUserInteraction(false);

        ProductModel variant = mProductList.get(position);
        // Adds quantity 1 of the selected variant's id; each request gets its own
        // CartControllerHandler.
        mCartController.addProduct(variant.getId(), 1, new CartControllerHandler());
    }

    protected ViewHolder createNewViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    /**
     * Callbacks for one add-to-cart request; both the failure and the success paths re-enable the
     * list.
     */
    protected class CartControllerHandler implements CartController.CartControllerListener {

        @Override
        public void onFailed(String messages) {
            Toast.makeText(SelectVariantActivity.this, messages, Toast.LENGTH_SHORT).show();
            updateUserInteraction(true);
        }

        @Override
        public void onCompleted() {
            // On success the cart screen is started, with the intent passed through
            // LinkingFactory.getIntent first.
            Intent shopActivity = new Intent(SelectVariantActivity.this, CartActivity.class);
            startActivity(LinkingFactory.getIntent(SelectVariantActivity.this, shopActivity));
            updateUserInteraction(true);
        }
    }

    /**
     * Looks up the row views once per holder and acts as its own click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mNameTextView;
        public RoundedImageView mImageView;
        public View mPriceLayout;
        public TextView mPriceMsrpTextView;
        public TextView mPricePointsTextView;
        public TextView mPriceEuroTextView;
        public TextView mLabelTextView;
        /**
         * Rewritten by bindLabels on every bind; false for sold-out variants so their taps are
         * ignored.
         */
        public boolean mClickable = true;

        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            mNameTextView = itemView.findViewById(R.id.la_shop_select_variant_item_name);
            mImageView = itemView.findViewById(R.id.la_shop_select_variant_item_image);
            mPriceLayout = itemView.findViewById(R.id.la_shop_select_variant_price_layout);
            mLabelTextView = itemView.findViewById(R.id.la_shop_select_variant_item_label);
            mPriceMsrpTextView = itemView.findViewById(R.id.la_shop_select_variant_item_price_msrp);
            mPricePointsTextView = itemView.findViewById(R.id.la_shop_select_variant_item_price_points);
            mPriceEuroTextView = itemView.findViewById(R.id.la_shop_select_variant_item_price_euro);
        }
        @Override
        public void onClick(View v) {
            // Both checks are needed: mClickable blocks sold-out rows, and the enabled flag blocks
            // taps while a cart request is pending.
            if (mClickable && mRecyclerView.isEnabled()) {
                onVariantSelected(getAdapterPosition());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation: when Up should start a new task, the parent's back stack is built and
        // started; otherwise this activity simply finishes after its transition, returning to the
        // existing parent.
        if (id == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                ActivityCompat.finishAfterTransition(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
