package objects;

/**
 * The category behind one grid cell of the start screen, kept as the cell's view tag.
 */
public class ExtraObjectCategory {

    private int categoryId;
    private String categoryName;
    /**
     * True for the deals cell, which opens the deals instead of a category.
     */
    private boolean isDeal;
    /**
     * May be null when the category has no thumbnail.
     */
    private String thumb;

    public ExtraObjectCategory(int categoryId, String categoryName, boolean isDeal, String thumb) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.isDeal = isDeal;
        this.thumb = thumb;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean isDeal() {
        return isDeal;
    }

    public String getThumb() {
        return thumb;
    }
}
