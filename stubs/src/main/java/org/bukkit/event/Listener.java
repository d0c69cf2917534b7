/* Stand-in for Bukkit's Listener marker. */
package org.bukkit.event;

public interface Listener {
}
