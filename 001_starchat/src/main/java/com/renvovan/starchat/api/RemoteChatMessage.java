package com.renvovan.starchat.api;

import java.util.UUID;

/**
 * A chat message originating from another server, delivered onto this
 * server's local audience.
 *
 * @param originServer  name of the server the message came from
 * @param senderId      the sender's UUID, or null if unknown
 * @param senderName    the sender's name
 * @param channel       the channel name
 * @param componentJson the rendered message as Bungee Chat JSON
 * @param prefix        text shown before the line, may be null or empty
 */
public record RemoteChatMessage(String originServer, UUID senderId, String senderName, String channel,
                                String componentJson, String prefix) {
}
