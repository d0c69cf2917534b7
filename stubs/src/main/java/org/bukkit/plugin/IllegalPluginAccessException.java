/* Stand-in for Bukkit's IllegalPluginAccessException: thrown when a disabled plugin schedules a task. */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
