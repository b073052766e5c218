/*
 * Holds one menu item; every field is fixed at construction except the favourite flag, which
 * setSelected can change in place. The constructor accepts selected and available as boxed
 * Booleans and stores them as primitives, so the getters never face a null.
 */
package objects;

import java.util.ArrayList;

/**
 * One menu item of a category; selected is the favourite flag, excludeDiscount keeps the full
 * price under a store discount.
 */
public class Product {

    private String description;
    private String image;
    private ArrayList<IngredientsCategory> ingredientCategories;
    private float price;
    private int productId;
    private String thumb;
    private String title;
    private boolean selected;
    private boolean available;
    /**
     * Unlike selected and available this arrives as a primitive, so it cannot be null.
     */
    private boolean excludeDiscount;

    /**
     * A null selected or available counts as false.
     */
    public Product(String description, String image, ArrayList<IngredientsCategory> ingredientCategories,
                   float price, int productId, String thumb, String title, Boolean selected,
                   Boolean available, boolean excludeDiscount) {
        this.description = description;
        this.image = image;
        this.ingredientCategories = ingredientCategories;
        this.price = price;
        this.productId = productId;
        this.thumb = thumb;
        this.title = title;
        // Boolean.TRUE.equals is used instead of unboxing because unboxing a null Boolean throws
        // NullPointerException; selected = null stores false, Boolean.FALSE stores false,
        // Boolean.TRUE stores true.
        this.selected = Boolean.TRUE.equals(selected);
        this.available = Boolean.TRUE.equals(available);
        this.excludeDiscount = excludeDiscount;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public ArrayList<IngredientsCategory> getIngredientCategories() {
        return ingredientCategories;
    }

    public float getPrice() {
        return price;
    }

    /**
     * Returns the int id; DealProduct keeps its product id as a String.
     */
    public int getProduct_id() {
        return productId;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Any holder of the same Product sees the new value.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isExcludeDiscount() {
        return excludeDiscount;
    }
}
