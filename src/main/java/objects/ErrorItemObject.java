package objects;

/**
 * A basket line the server cannot fully supply, with the quantity still available.
 */
public class ErrorItemObject {

    private int basketId;
    /**
     * The most the server can still supply for this line; 0 means none is left.
     */
    private int max;

    public ErrorItemObject(int basketId, int max) {
        this.basketId = basketId;
        this.max = max;
    }

    public int getBasketId() {
        return basketId;
    }

    public int getMax() {
        return max;
    }
}
