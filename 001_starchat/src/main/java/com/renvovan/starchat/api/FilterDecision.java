/*
 * Immutable outcome of one chat filter check, pairing an action with the message text to use plus
 * an optional internal reason and sender notice. The static factories build the three action
 * kinds. The compact constructor rejects a null action or message, so every decision carries text
 * that a caller can continue with.
 */
package com.renvovan.starchat.api;

import java.util.Objects;

/**
 * The result a {@link ChatFilter} returns for one message.
 *
 * @param action      what to do with the message
 * @param message     the (possibly modified) message; for {@code ALLOW} this
 *                    is the original text
 * @param reason      internal reason
 * @param notifyText  optional text to show the sender when blocking
 */
public record FilterDecision(FilterDecision.Action action, String message, String reason, String notifyText) {

    /** What a filter decides to do with a message. */
    public enum Action {
        /** Let the message through unchanged. */
        ALLOW,

        /** Replace the message text and let it through. */
        MODIFY,

        /** Cancel the message entirely. */
        BLOCK
    }

    /**
     * Only action and message are checked; reason and notifyText may be null, as the allow and
     * block factories show.
     */
    public FilterDecision {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(message, "message");
    }

    /**
     * Creates an {@code ALLOW} decision.
     *
     * @param message the unchanged message
     * @return decision
     */
    public static FilterDecision allow(String message) {
        // ALLOW carries no reason, so reading reason from an allowed decision gives null.
        return new FilterDecision(Action.ALLOW, message, null, null);
    }

    /**
     * Creates a {@code MODIFY} decision.
     *
     * @param newMessage the replacement message text
     * @param reason     internal reason
     * @return decision
     */
    public static FilterDecision modify(String newMessage, String reason) {
        // The new text becomes the message that the next filter sees during a FilterChain run.
        return new FilterDecision(Action.MODIFY, newMessage, reason, null);
    }

    /**
     * Creates a {@code BLOCK} decision.
     *
     * @param original   the original message (unchanged)
     * @param reason     internal reason
     * @param notifyText text shown to the sender (may be null)
     * @return decision
     */
    public static FilterDecision block(String original, String reason, String notifyText) {
        // The notify text may be null; the reason is stored as given.
        return new FilterDecision(Action.BLOCK, original, reason, notifyText);
    }

    /**
     * Whether this decision cancels the message.
     *
     * @return {@code true} if blocked
     */
    public boolean isBlocked() {
        return action == Action.BLOCK;
    }
}
