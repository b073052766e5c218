package objects;

import java.io.Serializable;

/**
 * One choosable ingredient. The price is a double because callers box it into a view tag and read
 * it back as (double).
 */
public class Ingredient implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private boolean available;
    /**
     * A double, while ProductOption keeps its price as a float; converting between them can change
     * the last digits.
     */
    private double price;
    private String title;
    private boolean dealExcluded;

    public Ingredient(int id, boolean available, double price, String title, boolean dealExcluded) {
        this.id = id;
        this.available = available;
        this.price = price;
        this.title = title;
        this.dealExcluded = dealExcluded;
    }

    public int getId() {
        return id;
    }

    public boolean isAvailable() {
        return available;
    }

    public double getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDealExcluded() {
        return dealExcluded;
    }
}
