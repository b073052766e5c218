package objects;

/**
 * One row of the start screen grid: two categories side by side. The second one's text and image
 * are null for a lone last cell.
 */
public class ImageTextProfile {

    private String text;
    /**
     * Null for a lone last cell; check it before filling the second half of the row.
     */
    private String text2;
    private String img;
    private String img2;
    private int cat;
    private int cat2;
    private boolean deals;
    private boolean deals2;

    /**
     * The arguments are grouped by kind, not by cell: text, text2, then img, img2, and so on.
     */
    public ImageTextProfile(String text, String text2, String img, String img2, int cat, int cat2,
                            boolean deals, boolean deals2) {
        this.text = text;
        this.text2 = text2;
        this.img = img;
        this.img2 = img2;
        this.cat = cat;
        this.cat2 = cat2;
        this.deals = deals;
        this.deals2 = deals2;
    }

    public String getText() {
        return text;
    }

    public String getText2() {
        return text2;
    }

    public String getImg() {
        return img;
    }

    public String getImg2() {
        return img2;
    }

    public int getCat() {
        return cat;
    }

    public int getCat2() {
        return cat2;
    }

    public boolean isDeals() {
        return deals;
    }

    public boolean isDeals2() {
        return deals2;
    }
}
