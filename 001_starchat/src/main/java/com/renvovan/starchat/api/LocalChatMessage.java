package com.renvovan.starchat.api;

import java.util.UUID;

/**
 * A locally rendered chat message passed to broadcast listeners.
 *
 * @param senderId          the sender's UUID
 * @param senderName        the sender's name
 * @param channel           the channel shown in the rendered format
 * @param componentJson     the rendered message as Bungee Chat JSON
 * @param plainText         the rendered message as plain text
 * @param rawMessage        the original unformatted message body
 * @param timestamp         epoch-millisecond time the message was sent
 */
public record LocalChatMessage(UUID senderId, String senderName, String channel, String componentJson,
                               String plainText, String rawMessage, long timestamp) {
}
