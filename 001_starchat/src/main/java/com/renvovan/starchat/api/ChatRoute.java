package com.renvovan.starchat.api;

/**
 * The route a chat message is traveling, as seen by a {@link ChatFilter}.
 */
public enum ChatRoute {
    /** Standard public chat. */
    PUBLIC,

    /** A private whisper to one recipient. */
    PRIVATE,

    /** Staff-only chat. */
    STAFF,

    /** A broadcast. */
    BROADCAST
}
