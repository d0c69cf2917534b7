/* Stand-in for Bukkit's HumanEntity: the clicker in inventory events. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends Entity, CommandSender {

    UUID getUniqueId();

    void closeInventory();
}
