package objects;

import java.io.Serializable;

/**
 * One menu category of the substore; isDeals marks the special category that opens the deals.
 */
public class Category implements Serializable {
    /**
     * Fixed so that a saved generalObject file still loads after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private int categoryId;
    private String image;
    private String title;
    /**
     * Has no getter; it is kept only as saved data.
     */
    private int langId;
    private boolean isDeals;

    public Category(int categoryId, String image, String title, int langId, boolean isDeals) {
        this.categoryId = categoryId;
        this.image = image;
        this.title = title;
        this.langId = langId;
        this.isDeals = isDeals;
    }

    public int getCategory_id() {
        return categoryId;
    }

    /**
     * May be the text "null" when the category has no image.
     */
    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDeals() {
        return isDeals;
    }
}
