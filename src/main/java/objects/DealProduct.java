/*
 * Fields the chosen constructor does not set keep Java defaults: on an offer getOptions returns
 * null, while on a pick available is false and every other object getter returns null.
 */
package objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A product inside a deal group. The nine-argument constructor describes what the deal offers;
 * the three-argument one is the user's pick for one group (the ids of the checked ingredients in
 * options) and leaves everything else null.
 */
public class DealProduct implements Serializable {
    /**
     * Fixed serialization version id; serialized DealProduct objects only load back while it stays
     * 1.
     */
    private static final long serialVersionUID = 1L;

    private String categoryTitle;
    private int groupId;
    private String image;
    /**
     * The product id is a String here, unlike the int ids of Product and Basket, so comparing it
     * with those needs a conversion.
     */
    private String productId;
    private String title;
    private String description;
    private ArrayList<IngredientsCategory> ingredientCategories;
    /**
     * Holds ProductOption objects on an offer, while a pick stores bare option ids in options
     * instead.
     */
    private ArrayList<ProductOption> selectedOptions;
    private boolean available;
    /**
     * Kept by reference as given; the constructor neither copies nor checks it.
     */
    private List<Integer> options;

    public DealProduct(String categoryTitle, int groupId, String image, String productId, String title,
                       String description, ArrayList<IngredientsCategory> ingredientCategories,
                       ArrayList<ProductOption> selectedOptions, boolean available) {
        this.categoryTitle = categoryTitle;
        this.groupId = groupId;
        this.image = image;
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.ingredientCategories = ingredientCategories;
        this.selectedOptions = selectedOptions;
        this.available = available;
    }

    public DealProduct(int groupId, String productId, List<Integer> options) {
        this.groupId = groupId;
        this.productId = productId;
        this.options = options;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getImage() {
        return image;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<IngredientsCategory> getIngredientCategories() {
        return ingredientCategories;
    }

    public ArrayList<ProductOption> getSelectedOptions() {
        return selectedOptions;
    }

    public boolean isAvailable() {
        return available;
    }

    public List<Integer> getOptions() {
        return options;
    }
}
