package utilities;

import java.util.regex.Pattern;

/**
 * Card brands, found from the card number's leading digits. The names are also drawable names
 * (lower-cased).
 */
public enum CardType {

    VISA("^4\\d*$"),
    /**
     * Covers 51-55 and 2221-2720; e.g. "2720…" matches the last branch, and "2721…" matches none.
     */
    MASTERCARD("^(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720)\\d*$"),
    AMERICAN_EXPRESS("^3[47]\\d*$"),
    DINERS_CLUB("^3(0[0-5]|[689])\\d*$"),
    DISCOVER("^(6011|65|64[4-9])\\d*$"),
    JCB("^35(2[89]|[3-8]\\d)\\d*$"),
    CHINA_UNION_PAY("^62\\d*$"),
    /**
     * No pattern, so the loop never matches it; it is only the fallback.
     */
    UNKNOWN(null);

    private final Pattern pattern;

    CardType(String regex) {
        this.pattern = regex == null ? null : Pattern.compile(regex);
    }

    /**
     * Returns the first brand whose prefix matches, or UNKNOWN (also for null or non-digit input).
     */
    public static CardType detect(String cardNumber) {
        if (cardNumber == null) {
            return UNKNOWN;
        }
        // The first match in declaration order wins. Because of \d*, a bare prefix such as "4"
        // already gives VISA.
        for (CardType type : values()) {
            if (type.pattern != null && type.pattern.matcher(cardNumber).matches()) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
