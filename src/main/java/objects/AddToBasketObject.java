/*
 * Holds one pending basket insert; the constructor stores the product, quantity and ingredient
 * list as given, and each getter returns the same reference it stored.
 */
package objects;

import java.util.LinkedList;

/**
 * One basket insert: the product, the quantity and the chosen ingredients.
 */
public class AddToBasketObject {

    private Product product;
    private int quantity;
    /**
     * Kept by reference, so later changes to the caller's list show through getOptSelect.
     */
    private LinkedList<Ingredient> optSelect;

    public AddToBasketObject(Product product, int quantity, LinkedList<Ingredient> optSelect) {
        this.product = product;
        this.quantity = quantity;
        this.optSelect = optSelect;
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public LinkedList<Ingredient> getOptSelect() {
        return optSelect;
    }
}
