package com.miralia.somethingfeelsoffremasteredmod.item;

/**
 * The three printings of the playbill, identified by number.
 */
public enum PlaybillEdition {
    /**
     * These numbers are stored on stacks and sent to clients, so they must stay stable.
     */
    FIRST(1),
    SECOND(2),
    CLOSING_NIGHT(3);

    private final int number;

    PlaybillEdition(int number) {
        this.number = number;
    }

    /** The edition number stored on the stack and sent on the wire. */
    public int number() {
        return number;
    }

    /** The translation key naming this edition. */
    public String translationKey() {
        return "item.miralia.playbill.edition." + number;
    }

    /** The edition for a carried number; anything unknown reads as the first printing. */
    public static PlaybillEdition byNumber(int number) {
        for (PlaybillEdition edition : values()) {
            if (edition.number == number) return edition;
        }
        // For example, 0 or 7 reads as FIRST.
        return FIRST;
    }
}
