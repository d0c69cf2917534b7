/* Stand-in for Bukkit's NamespacedKey: namespace and key. */
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    public String getKey() { return key; }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
}
