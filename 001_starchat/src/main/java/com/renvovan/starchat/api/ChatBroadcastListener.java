/*
 * Callback contract through which addons receive locally rendered chat messages.
 */
package com.renvovan.starchat.api;

/**
 * Observes locally rendered chat messages.
 */
@FunctionalInterface
public interface ChatBroadcastListener {

    void onLocalChat(LocalChatMessage message);
}
