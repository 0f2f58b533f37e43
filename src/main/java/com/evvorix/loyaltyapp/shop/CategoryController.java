/*
 * Loads the shop's category list, trying an in-memory list first, then a local SQLite cache, then
 * a GET request to the shop endpoint. A network result is parsed into the shared mCategoryList,
 * written back to the cache, and passed to the listener. The database helper also fills that same
 * list when it reads the cache. The listener given to loadData receives every success or failure,
 * so loadData must run before any response arrives, and stop cancels pending requests by the tag
 * that loadDataFromUrl sets.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryController {

    private static final String TAG = "BannersController";
    private SqlCategoryModel mSqlCategoryModel;
    /**
     * One list is reused for every load: it is cleared and refilled in place, so the reference
     * handed to listeners keeps showing the latest data.
     */
    protected ArrayList<CategoryModel> mCategoryList;
    protected Context mContext;
    private CategoryControllerListener mCategoryListener;

    public CategoryController(Context context) {
        mContext = context;
        mCategoryList = new ArrayList<>();
        mSqlCategoryModel = new SqlCategoryModel(mContext);
    }

    public void clearData() {
        mSqlCategoryModel.clear();
    }

    /**
     * load Categories either from db (offline), or from remote
     */
    public void loadData(Context context, CategoryControllerListener listener) {
        mCategoryListener = listener;
        // The order of this check matters. The cache is read only when the in-memory list is
        // empty, and loadFromDatabase fills mCategoryList as a side effect, so the else branch
        // reports either the earlier list or the cached one.
        if (mCategoryList.size() == 0 && !mSqlCategoryModel.loadFromDatabase()) {
            // SHOP_URL is a format string that takes SHOP_VERSION, and the category path is
            // appended after formatting.
            String categoryUrl = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION()) + "/category/";
            loadDataFromUrl(context, categoryUrl);
        } else {
            mCategoryListener.onLoadingCompleted(mCategoryList);
        }
    }

    public void stop() {
        // Requests are matched by the tag set in loadDataFromUrl, so only this controller's
        // pending requests are cancelled and their callbacks do not run.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    protected void loadDataFromUrl(Context context, String url) {
        CategoryResponseListener listener = new CategoryResponseListener();
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                Request.Method.GET, url, null, listener, listener
        );
        request.setTag(this);

        RequestManager.getRequestQueue(context).add(request);
    }

    protected void parseResult(JSONObject obj) throws JSONException {
        // Parsing logic for the Category JSON response
        mCategoryList.clear();

        // The response needs a "category" array. In each entry, id and name are required, since
        // getString throws a JSONException that the response listener turns into a failure. Image
        // is optional and becomes an empty string when absent.
        JSONArray categoryArray = obj.getJSONArray("category");
        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject categoryObject = categoryArray.getJSONObject(i);
            CategoryModel categoryModel = new CategoryModel(
                    categoryObject.getString("id"),
                    categoryObject.getString("name"),
                    categoryObject.optString("image")
            );
            mCategoryList.add(categoryModel);
        }
    }

    /**
     * stores results in local db
     */
    protected void storeResults() {
        // insert the ResultSet to SQL
        clearData();
        // Deleting before inserting keeps the table an exact copy of the latest response instead
        // of appending duplicates.
        mSqlCategoryModel.bulkInsert(mCategoryList);
    }

    protected class SqlCategoryModel extends SQLiteOpenHelper {

        private static final String TABLE_NAME = "category";
        /**
         * Changing this version makes onUpgrade or onDowngrade drop the table and recreate it
         * empty, so the next load falls back to the network.
         */
        private static final int DATABASE_VERSION = 2;
        private static final String DATABASE_NAME = "category.db";
        private static final String ID = "id";
        private static final String NAME = "name";
        private static final String IMAGE = "image";

        private static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        ID + " TEXT NOT NULL, " +
                        NAME + " TEXT," +
                        IMAGE + " TEXT" +
                        " );";

        SqlCategoryModel(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL(TABLE_CREATE);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL(TABLE_CREATE);
        }

        protected void clear() {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DELETE FROM " + TABLE_NAME);
            db.close();
        }

        protected void bulkInsert(ArrayList<CategoryModel> cList) {
            SQLiteDatabase db = getWritableDatabase();
            String sql = "INSERT INTO " + TABLE_NAME + " (" + ID + ", " + NAME + ", " + IMAGE + " ) VALUES (?, ?, ?)";

            SQLiteStatement insert = db.compileStatement(sql);

            // Wrapping all inserts in one transaction commits them together, and clearBindings
            // resets the compiled statement for the next row.
            db.beginTransaction();
            for (CategoryModel p : cList) {
                insert.bindString(1, p.getId());
                insert.bindString(2, p.getName());
                insert.bindString(3, p.getImage());
                insert.executeInsert();
                insert.clearBindings();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }

        /**
         * Clears mCategoryList first, then refills it from every cached row. It returns true only
         * when the table has at least one row, so an empty cache makes loadData go to the network.
         */
        public boolean loadFromDatabase() {
            CategoryModel currCategoryModel;
            mCategoryList.clear();
            SQLiteDatabase db = getReadableDatabase();
            Cursor result = db.query(TABLE_NAME, new String[]{ID, NAME, IMAGE},
                    null, null, null, null, null);
            if (result == null || result.getCount() == 0) {
                result.close();
                db.close();
                return false;
            } else {
                int colId = result.getColumnIndex(ID);
                int colName = result.getColumnIndex(NAME);
                int colImage = result.getColumnIndex(IMAGE);

                if (result.moveToFirst()) {
                    do {
                        currCategoryModel = new CategoryModel(
                                result.getString(colId),
                                result.getString(colName),
                                result.getString(colImage)
                        );
                        mCategoryList.add(currCategoryModel);
                    } while (result.moveToNext());
                }
                result.close();
                db.close();
                return true;
            }

        }
    }

    protected class CategoryResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mCategoryListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {

            try {
                // The API signals success with a "status" field of 200 inside the body and puts
                // the payload under "result". Any other status carries a "message" that is logged
                // and localized.
                if (response.getInt("status") == 200) {
                    // Parse successful response
                    JSONObject result = response.getJSONObject("result");

                    // Parsing runs before storing, so a payload that throws while being parsed
                    // never reaches the cache.
                    parseResult(result);
                    storeResults();

                    mCategoryListener.onLoadingCompleted(mCategoryList);

                } else {
                    // Parsing of the ApiResponse failed.
                    Log.e(TAG, response.getString("message"));
                    mCategoryListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                // A parse error may have left mCategoryList half filled, so the list is emptied
                // before a generic connection error is reported.
                mCategoryList.clear();
                mCategoryListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    /**
     * Callbacks for loadData. onLoadingCompleted receives the controller's own list rather than a
     * copy.
     */
    public interface CategoryControllerListener {
        void onLoadingCompleted(ArrayList<CategoryModel> categoryList);

        void onLoadingFailed(String message);
    }
}
