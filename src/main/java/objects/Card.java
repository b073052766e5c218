/*
 * Stores a saved card's fields once through the constructor and exposes every field except userId
 * through getters.
 */
package objects;

import java.util.Date;

/**
 * A saved credit card: the masked number, its expiry and the Viva card token (transactionId).
 */
public class Card {

    private int id;
    private String cardNumber;
    private Date expirationDate;
    private String transactionId;
    /**
     * Read only by toString; no getter returns it.
     */
    private int userId;

    public Card(int id, String cardNumber, Date expirationDate, String transactionId, int userId) {
        this.id = id;
        this.cardNumber = cardNumber;
        this.expirationDate = expirationDate;
        this.transactionId = transactionId;
        this.userId = userId;
    }

    public int getId() {
        return id;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Leaves transactionId out of the text, so printing or logging a Card does not show the card
     * token; the number and expiry are still included.
     */
    @Override
    public String toString() {
        return "Card{id=" + id + ", cardNumber=" + cardNumber + ", expirationDate=" + expirationDate
                + ", userId=" + userId + "}";
    }
}
