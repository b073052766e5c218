/*
 * Models one basket line in one of two shapes, chosen by the constructor used: a deal line carries
 * dealId and its deal products, a product line carries productId, ingredient categories, chosen
 * options and the excludeDiscount flag. Fields the chosen constructor does not set keep Java
 * defaults (0, null, false), except optSelect, which starts as an empty list. Quantity, available
 * and sufficient can change after creation; every other field stays as constructed.
 */
package objects;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One basket line: a deal (dealId != 0, products set) or a plain product (dealId 0, products
 * null). A deal line has an empty option list and no ingredient categories.
 */
public class Basket {

    private int basketId;
    private String description;
    private float price;
    private int dealId;
    private int productId;
    private int quantity;
    private String title;
    private LinkedList<DealProduct> products;
    private ArrayList<IngredientsCategory> ingredientCategories;
    /**
     * Starts as an empty list so a deal line, which never sets it, returns an empty list rather
     * than null from getOptSelect; the product constructor replaces it with the caller's list,
     * which may itself be null.
     */
    private LinkedList<ProductOption> optSelect = new LinkedList<>();
    private boolean available;
    private boolean sufficient;
    private boolean excludeDiscount;

    /**
     * A deal line; excludeDiscount is false.
     */
    public Basket(int basketId, String description, float price, int dealId, int quantity, String title,
                  LinkedList<DealProduct> products, boolean available, boolean sufficient) {
        this.basketId = basketId;
        this.description = description;
        this.price = price;
        this.dealId = dealId;
        this.quantity = quantity;
        this.title = title;
        this.products = products;
        this.available = available;
        this.sufficient = sufficient;
    }

    /**
     * A plain product line; dealId stays 0 and products stays null.
     */
    public Basket(int basketId, String description, float price, int productId, int quantity, String title,
                  ArrayList<IngredientsCategory> ingredientCategories, LinkedList<ProductOption> optSelect,
                  boolean available, boolean sufficient, boolean excludeDiscount) {
        this.basketId = basketId;
        this.description = description;
        this.price = price;
        this.productId = productId;
        this.quantity = quantity;
        this.title = title;
        this.ingredientCategories = ingredientCategories;
        this.optSelect = optSelect;
        this.available = available;
        this.sufficient = sufficient;
        this.excludeDiscount = excludeDiscount;
    }

    public int getBasketId() {
        return basketId;
    }

    public float getPrice() {
        return price;
    }

    public int getDealId() {
        return dealId;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * No range check: any int, including zero or a negative value, is stored as given.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null for a plain product.
     */
    public LinkedList<DealProduct> getProducts() {
        return products;
    }

    /**
     * Null for a deal.
     */
    public ArrayList<IngredientsCategory> getIngredientCategories() {
        return ingredientCategories;
    }

    public LinkedList<ProductOption> getOptSelect() {
        return optSelect;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Changes this instance in place, so every holder of the same Basket sees the new value.
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isSufficient() {
        return sufficient;
    }

    public void setSufficient(boolean sufficient) {
        this.sufficient = sufficient;
    }

    /**
     * Always false for a deal line, since only the product constructor sets it.
     */
    public boolean isExcludeDiscount() {
        return excludeDiscount;
    }
}
