/*
 * Holds one favourite product as a serializable value set once by the constructor; only getters
 * follow, so an instance never changes.
 */
package objects;

import java.io.Serializable;

/**
 * A favourite product remembered per delivery address, with enough data to reopen its category.
 */
public class FavoriteItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private int productId;
    /**
     * The favourite flag as given; there is no setter, so changing it means building a new
     * FavoriteItem.
     */
    private boolean selected;
    private int categoryId;
    /**
     * Stored and serialized, but no getter exists, so nothing outside the class reads the price.
     */
    private float price;
    private String desc;
    private String title;
    private String categoryName;
    /**
     * Links the favourite to one delivery address by its id, read back through getAddress_id.
     */
    private int addressId;
    private String imageURL;

    public FavoriteItem(int productId, boolean selected, int categoryId, float price, String desc,
                        String title, String categoryName, int addressId, String imageURL) {
        this.productId = productId;
        this.selected = selected;
        this.categoryId = categoryId;
        this.price = price;
        this.desc = desc;
        this.title = title;
        this.categoryName = categoryName;
        this.addressId = addressId;
        this.imageURL = imageURL;
    }

    public int getProductId() {
        return productId;
    }

    public boolean getSelected() {
        return selected;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public int getAddress_id() {
        return addressId;
    }

    public String getImageURL() {
        return imageURL;
    }
}
