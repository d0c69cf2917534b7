/* Stand-in for Bukkit's Event: the base of every event the PluginManager hands to listeners. */
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean async) { this.async = async; }

    public boolean isAsynchronous() { return async; }
}
