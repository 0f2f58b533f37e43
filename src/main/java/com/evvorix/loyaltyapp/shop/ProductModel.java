/*
 * Holds one shop product's catalogue data and carries it between Android components as a
 * Parcelable. That data covers names, image URLs, text labels, euro and points price ranges,
 * stock, brand, partner and spec maps. Both value constructors fill fields through the setters,
 * and the shorter one leaves the partner, description, article code, voucher flag, share URL,
 * external price and max quantity at Java defaults. The Parcel constructor and writeToParcel must
 * walk the fields in exactly the same order, which is not the constructor order. Labels travel
 * through writeMap/readMap as a size-prefixed run of key/value strings.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProductModel implements Parcelable {
    private String mId;
    private String mName;
    private String mShortName;
    private String mShortDescription;
    private ArrayList<String> mImages;
    private HashMap<String, String> mLabels;
    private int mMsrp;
    private int mMinPriceEuro;
    private int mMaxPriceEuro;
    private int mMinPricePoints;
    private int mMaxPricePoints;
    private int mStock;
    private boolean mAvailable;
    private int mMaxOrders;
    private BrandModel mBrand;

    private boolean mIsVoucher;
    private String mDescription;
    private PartnerModel mPartner;
    private ArrayList<HashMap<String,String>> mSpecs;
    private String mArtCode;
    private String mShareUrl;
    private int mExternalPriceEuro;

    /**
     * @param productId: product ID
     * @param productName: product name
     * @param productShortName: product short name
     * @param productShortDescription: product short description
     * @param labels: labels
     * @param msrp: the manufacturer's suggested retail price
     * @param minPriceEuro: minimum euro price
     * @param maxPriceEuro: maximum euro price
     * @param minPricePoints: minimum points price
     * @param maxPricePoints: maximum points price
     * @param stock: number of products in stock
     * @param variantCount: number of variants
     * @param maxOrders: maximum orders
     * @param brand: brand item
     * @param images: urls of images
     * @param specs: specs item
     * @param available: is product available?
     */
    public ProductModel(final String productId,
                        final String productName,
                        final String productShortName,
                        final String productShortDescription,
                        final ArrayList<String> images,
                        final HashMap<String, String> labels,
                        final int msrp,
                        final int minPriceEuro,
                        final int maxPriceEuro,
                        final int minPricePoints,
                        final int maxPricePoints,
                        final int stock,
                        final int variantCount,
                        final int maxOrders,
                        final BrandModel brand,
                        final ArrayList<HashMap<String, String>> specs,
                        final boolean available
    ) {
        // Fields not set here stay at their defaults: partner, description, article code and share
        // URL are null, the voucher flag is false, and the external price and max quantity are 0.
        this.setId(productId);
        this.setName(productName);
        this.setShortName(productShortName);
        this.setShortDescription(productShortDescription);
        this.setImages(images);
        this.setTextLabels(labels);
        this.setMsrp(msrp);
        this.setMinPriceEuro(minPriceEuro);
        this.setMaxPriceEuro(maxPriceEuro);
        this.setMinPricePoints(minPricePoints);
        this.setMaxPricePoints(maxPricePoints);
        this.setStock(stock);
        this.setVariantCount(variantCount);
        this.setMaxOrders(maxOrders);
        this.setBrand(brand);
        this.setSpecs(specs);
        this.setAvailable(available);
    }

    /**
     * @param productId: product ID
     * @param productName: product name
     * @param productShortName: product short name
     * @param productShortDescription: product short description
     * @param labels: labels
     * @param msrp: the manufacturer's suggested retail price
     * @param minPriceEuro: minimum euro price
     * @param maxPriceEuro: maximum euro price
     * @param minPricePoints: minimum points price
     * @param maxPricePoints: maximum points price
     * @param stock: number of products in stock
     * @param variantCount: number of variants
     * @param maxOrders: maximum orders
     * @param brand: brand item
     * @param images: urls of images
     * @param available: is product available?
     * @param partner: partner item
     * @param productDescription: product description
     * @param artCode: article code
     * @param isVoucher: is product a voucher?
     * @param shareUrl: share url
     * @param externalPriceEuro: external euro price
     * @param specs: specs item
     * @param maxQuantity: the maximum orderable quantity
     */
    public ProductModel(final String productId,
                        final String productName,
                        final String productShortName,
                        final String productShortDescription,
                        final ArrayList<String> images,
                        final HashMap<String, String> labels,
                        final int msrp,
                        final int minPriceEuro,
                        final int maxPriceEuro,
                        final int minPricePoints,
                        final int maxPricePoints,
                        final int stock,
                        final int variantCount,
                        final int maxOrders,
                        final BrandModel brand,
                        final ArrayList<HashMap<String, String>> specs,
                        final boolean available,
                        final PartnerModel partner,
                        final String productDescription,
                        final String artCode,
                        final boolean isVoucher,
                        final String shareUrl,
                        final int externalPriceEuro,
                        final int maxQuantity
    ) {
        // Sets every field, so this is the form to use when the product will later be shown with
        // partner, voucher or sharing details.
        this.setId(productId);
        this.setName(productName);
        this.setShortName(productShortName);
        this.setShortDescription(productShortDescription);
        this.setImages(images);
        this.setTextLabels(labels);
        this.setMsrp(msrp);
        this.setMinPriceEuro(minPriceEuro);
        this.setMaxPriceEuro(maxPriceEuro);
        this.setMinPricePoints(minPricePoints);
        this.setMaxPricePoints(maxPricePoints);
        this.setStock(stock);
        this.setVariantCount(variantCount);
        this.setMaxOrders(maxOrders);
        this.setBrand(brand);
        this.setAvailable(available);
        this.setSpecs(specs);
        this.setPartner(partner);
        this.setDescription(productDescription);
        this.setArtCode(artCode);
        this.setVoucher(isVoucher);
        this.setShareUrl(shareUrl);
        this.setExternalPriceEuro(externalPriceEuro);
        this.setMaxQuantity(maxQuantity);
    }

    /**
     * Each read must match the write at the same position in writeToParcel. Inserting, removing or
     * reordering a field on one side only shifts every later value and corrupts the object.
     */
    public ProductModel(Parcel in) {
        this.setId((String)in.readValue(String.class.getClassLoader()));
        this.setName((String)in.readValue(String.class.getClassLoader()));
        this.setShortName((String)in.readValue(String.class.getClassLoader()));
        this.setShortDescription((String)in.readValue(String.class.getClassLoader()));
        // mImages is still null here, so getImages() creates an empty list and readStringList
        // fills that list in place.
        in.readStringList(this.getImages());
        // A null labels map was written as size 0, so it comes back as an empty map, not null.
        this.setTextLabels(readMap(in));
        this.setMsrp(in.readInt());
        this.setMinPriceEuro(in.readInt());
        this.setMaxPriceEuro(in.readInt());
        this.setMinPricePoints(in.readInt());
        this.setMaxPricePoints(in.readInt());
        this.setStock(in.readInt());
        // The external price sits right after stock in the parcel, unlike in the constructors, and
        // writeToParcel uses the same position.
        this.setExternalPriceEuro(in.readInt());
        // Booleans travel as ints, with 1 for true and 0 for false, and any non-zero value reads
        // back as true.
        this.setAvailable(in.readInt() != 0);
        this.setMaxOrders(in.readInt());
        // A brand or partner that was null on the writing side comes back as null, because
        // writeParcelable records a null marker for it.
        this.setBrand((BrandModel) in.readParcelable(BrandModel.class.getClassLoader()));
        this.setPartner((PartnerModel) in.readParcelable(PartnerModel.class.getClassLoader()));
        this.setDescription((String)in.readValue(String.class.getClassLoader()));
        this.setVoucher(in.readInt() != 0);
        this.setArtCode((String)in.readValue(String.class.getClassLoader()));
        // The spec list is restored through Java serialization, which works because ArrayList and
        // HashMap are Serializable, and the raw cast restores its element type.
        this.setSpecs((ArrayList) in.readSerializable());
        this.setShareUrl((String)in.readValue(String.class.getClassLoader()));
        this.setMaxQuantity(in.readInt());
        // Variant count is the last value in the parcel, after max quantity.
        this.setVariantCount(in.readInt());
    }

    /**
     * Android uses this factory to rebuild instances and typed arrays from a Parcel, for example
     * when a product is passed in an Intent or Bundle.
     */
    public static final Creator<ProductModel> CREATOR = new Creator<ProductModel>() {
        @Override
        public ProductModel createFromParcel(Parcel in) {
            return new ProductModel(in);
        }

        @Override
        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go through writeValue, which also records null, so a missing name or description
        // survives the round trip as null.
        dest.writeValue(getId());
        dest.writeValue(getName());
        dest.writeValue(getShortName());
        dest.writeValue(getShortDescription());
        // getImages() never returns null, so an image list that was never set is written as an
        // empty list.
        dest.writeStringList(getImages());
        writeMap(dest, getLabels());
        dest.writeInt(getMsrp());
        dest.writeInt(getMinPriceEuro());
        dest.writeInt(getMaxPriceEuro());
        dest.writeInt(getMinPricePoints());
        dest.writeInt(getMaxPricePoints());
        dest.writeInt(getStock());
        dest.writeInt(getExternalPriceEuro());
        dest.writeInt(isAvailable() ? 1 : 0);
        dest.writeInt(getMaxOrders());
        dest.writeParcelable(getBrand(), 0);
        dest.writeParcelable(getPartner(), 0);
        dest.writeValue(getDescription());
        dest.writeInt(isVoucher() ? 1 : 0);
        dest.writeValue(getArtCode());
        // Specs are written as one serialized object rather than field by field, so their contents
        // must stay Serializable.
        dest.writeSerializable(getSpecs());
        dest.writeValue(getShareUrl());
        dest.writeInt(getMaxQuantity());
        dest.writeInt(getVariantCount());
    }

    /**
     * Writes a {@link HashMap} with {@link String} keys and values to the given {@link Parcel}
     * instance, preceded by its size (0 for a null map).
     */
    private void writeMap(Parcel p, HashMap<String, String> m)
    {
        // A null map writes only the count 0, and readMap then reads no pairs.
        if (m == null) {
            p.writeInt(0);
        } else {
            p.writeInt(m.size());
            for (Map.Entry<String, String> mapEntry : m.entrySet()) {
                // Each entry is written as a key followed by its value, so a map {"a":"b"} becomes
                // 1, "a", "b".
                p.writeString(mapEntry.getKey());
                p.writeString(mapEntry.getValue());
            }
        }
    }

    /**
     * Reads a {@link HashMap} with {@link String} keys and values, preceded by its size,
     * from the given {@link Parcel} instance.
     */
    private HashMap<String, String> readMap(Parcel p)
    {
        // The count written by writeMap decides how many key/value pairs follow, and it also
        // serves as the initial capacity.
        final int n = p.readInt();
        HashMap<String, String> m = new HashMap<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so the first string read is the key and the
            // second is the value, matching writeMap.
            m.put(p.readString(), p.readString());
        }
        return m;
    }

    /**
     * Max quantity is only filled by the full constructor and the Parcel constructor, and is 0
     * otherwise.
     */
    public int getMaxQuantity() {
        return mMaxQuantity;
    }

    @SuppressWarnings("WeakerAccess")
    private void setMaxQuantity(int maxQuantity) {
        this.mMaxQuantity = maxQuantity;
    }

    public int getStock() {
        return mStock;
    }

    private void setStock(int stock) {
        this.mStock = stock;
    }

    public String getId() {
        return mId;
    }

    @SuppressWarnings("WeakerAccess")
    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    @SuppressWarnings("WeakerAccess")
    public void setName(String name) {
        this.mName = name;
    }

    public String getShortName() {
        return mShortName;
    }

    @SuppressWarnings("WeakerAccess")
    public void setShortName(String shortName) {
        this.mShortName = shortName;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    private void setShortDescription(String shortDescription) {
        this.mShortDescription = shortDescription;
    }

    /**
     * Creates the list on first access, so callers never get null and can add to the returned list
     * directly.
     */
    public ArrayList<String> getImages() {
        if (mImages == null) {
            mImages = new ArrayList<>();
        }
        return mImages;
    }

    /**
     * Reads the field directly, so num must lie between 0 and getImagesCount() - 1.
     */
    public String getImageByIndex(int num) {
        return mImages.get(num);
    }

    public int getImagesCount() {
        return getImages().size();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean hasImages() {
        // True when at least one image URL is present, and false both for an empty list and for a
        // list that was never set.
        return getImagesCount() > 0;
    }

    private void setImages(ArrayList<String> images) {
        this.mImages = images;
    }

    public HashMap<String, String> getLabels() {
        return mLabels;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean hasLabelByKey(String key) {
        // Uses the labels map without a null check, so it needs a labels map. After unparcelling
        // there always is one, since readMap returns an empty map.
        return getLabels().containsKey(key);
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public String getLabelByKey(String key) {
        return getLabels().get(key);
    }

    private void setTextLabels(HashMap<String, String> textLabels) {
        this.mLabels = textLabels;
    }

    public int getMsrp() {
        return mMsrp;
    }

    private void setMsrp(int msrp) {
        this.mMsrp = msrp;
    }

    public int getMinPriceEuro() {
        return mMinPriceEuro;
    }

    private void setMinPriceEuro(int minPriceEuro) {
        this.mMinPriceEuro = minPriceEuro;
    }

    public int getMaxPriceEuro() {
        return mMaxPriceEuro;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean equalsMaxEuroPriceToMinEuroPrice() {
        // True when the euro price is a single value rather than a range, for example min 10 and
        // max 10. A min of 10 with a max of 25 gives false.
        return getMaxPriceEuro() == getMinPriceEuro();
    }

    private void setMaxPriceEuro(int maxPriceEuro) {
        this.mMaxPriceEuro = maxPriceEuro;
    }

    public int getMinPricePoints() {
        return mMinPricePoints;
    }

    private void setMinPricePoints(int minPricePoints) {
        this.mMinPricePoints = minPricePoints;
    }

    public int getMaxPricePoints() {
        return mMaxPricePoints;
    }

    private void setMaxPricePoints(int maxPricePoints) {
        this.mMaxPricePoints = maxPricePoints;
    }

    public int getExternalPriceEuro() {
        return mExternalPriceEuro;
    }

    private void setExternalPriceEuro(int externalPriceEuro) {
        this.mExternalPriceEuro = externalPriceEuro;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        this.mAvailable = available;
    }

    public int getMaxOrders() {
        return mMaxOrders;
    }

    @SuppressWarnings("WeakerAccess")
    private void setMaxOrders(int maxOrders) {
        this.mMaxOrders = maxOrders;
    }

    public BrandModel getBrand() {
        return mBrand;
    }

    @SuppressWarnings("WeakerAccess")
    public String getBrandsName() {
        // Returns the brand's name only when a brand is set, and null otherwise.
        if (hasBrand()) {
            return getBrand().getName();
        }
        return null;
    }

    public boolean hasBrand() {
        return mBrand != null;
    }

    public void setBrand(BrandModel brand) {
        this.mBrand = brand;
    }

    public PartnerModel getPartner() {
        return mPartner;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean hasPartner() {
        return mPartner != null;
    }

    public void setPartner(PartnerModel partner) {
        this.mPartner = partner;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public boolean isVoucher() {
        return mIsVoucher;
    }

    public void setVoucher(boolean voucher) {
        this.mIsVoucher = voucher;
    }

    public String getArtCode() {
        return mArtCode;
    }

    private void setArtCode(String artCode) {
        this.mArtCode = artCode;
    }

    /**
     * Each list entry is one spec as a string map, and the list can be null when no specs were
     * passed.
     */
    public ArrayList<HashMap<String,String>> getSpecs() {
        return mSpecs;
    }

    private void setSpecs(ArrayList<HashMap<String, String>> specs) {
        this.mSpecs = specs;
    }

    public String getShareUrl() {
        return mShareUrl;
    }

    private void setShareUrl(String mShareUrl) {
        this.mShareUrl = mShareUrl;
    }

    public int getVariantCount() {
        // Variant count is carried through parcelling but is not otherwise used by this class.
        return mVariantCount;
    }

    @SuppressWarnings("WeakerAccess")
    private void setVariantCount(int mVariantCount) {
        this.mVariantCount = mVariantCount;
    }

    /**
     * These two fields are the last two ints in the parcel, max quantity first and then variant
     * count.
     */
    private int mVariantCount;
    private int mMaxQuantity;
}
