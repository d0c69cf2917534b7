package com.renvovan.starchat.api;

import org.bukkit.entity.Player;

/**
 * Inspects or transforms a chat message before it is broadcast.
 */
@FunctionalInterface
public interface ChatFilter {

    /**
     * Checks one message.
     *
     * @param sender  the sender
     * @param message the (possibly already modified by a previous filter)
     *                message text
     * @param route   the message route being used
     * @return the decision
     */
    FilterDecision check(Player sender, String message, ChatRoute route);
}
