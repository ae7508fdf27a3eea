/*
 * Stand-in for the BungeePerms plugin, which no registry serves: looks users up in permissions.yml, which holds
 *   groups: <group>: {default: true|false, prefix, suffix, permissions: [..], servers: {<server>: [..]}}
 *   users: <name>: [<group>, ..]
 * A user who is not listed gets the groups marked default.
 */
package net.alpenblock.bungeeperms;

import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.config.Configuration;

public class PermissionsManager {

    private final Configuration config;

    PermissionsManager(Configuration config) {
        this.config = config;
    }

    public User getUser(String name) {
        Configuration groups = config.getSection("groups");
        List<String> names = config.contains("users." + name) ? config.getStringList("users." + name)
                : groups.getKeys().stream().filter(group -> groups.getBoolean(group + ".default")).collect(Collectors.toList());
        return new User(groups, names);
    }
}
