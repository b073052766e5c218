package objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A fixed-price combo; the user picks one of its products per group.
 */
public class Deal implements Serializable {
    private static final long serialVersionUID = 1L;

    private int dealId;
    /**
     * The price of the whole combo; the picks made per group do not change it here.
     */
    private float price;
    /**
     * All groups share one list; each product's getGroupId tells which group it belongs to.
     */
    private ArrayList<DealProduct> products;
    private String title;
    private String thumb;
    private String image;

    /**
     * thumb and image may be null.
     */
    public Deal(int dealId, float price, ArrayList<DealProduct> products, String title, String thumb,
                String image) {
        this.dealId = dealId;
        this.price = price;
        this.products = products;
        this.title = title;
        this.thumb = thumb;
        this.image = image;
    }

    public int getDealId() {
        return dealId;
    }

    public float getPrice() {
        return price;
    }

    public ArrayList<DealProduct> getProducts() {
        return products;
    }

    public String getTitle() {
        return title;
    }

    /**
     * May be null or the text "null".
     */
    public String getImage() {
        return image;
    }
}
