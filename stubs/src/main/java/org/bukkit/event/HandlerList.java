/* Stand-in for Bukkit's HandlerList: the listeners a plug-in registered. */
package org.bukkit.event;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> out = new ArrayList<>();
        for (RegisteredListener r : Bukkit.getPluginManager().listeners()) {
            if (r.getPlugin() == plugin) out.add(r);
        }
        return out;
    }
}
