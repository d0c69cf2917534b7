/* Stand-in for Bukkit's Entity, named only as the source of a sound. */
package org.bukkit.entity;

public interface Entity {
}
