/*
 * Holds one chosen option as a serializable value set once by the constructor, with getters for
 * its id and price.
 */
package objects;

import java.io.Serializable;

/**
 * An option (ingredient) already chosen for a basket line.
 */
public class ProductOption implements Serializable {
    private static final long serialVersionUID = 1L;

    private int optionId;
    private float price;
    /**
     * Stored and serialized, but no getter reads the title.
     */
    private String title;

    public ProductOption(int optionId, float price, String title) {
        this.optionId = optionId;
        this.price = price;
        this.title = title;
    }

    public int getOptionId() {
        return optionId;
    }

    public float getPrice() {
        return price;
    }
}
