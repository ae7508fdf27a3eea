/*
 * Stand-in for the BungeePerms plugin, which no registry serves: a user and the groups that permissions.yml gives
 * it, in their order.
 */
package net.alpenblock.bungeeperms;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.md_5.bungee.config.Configuration;

public class User {

    private final Configuration groups;
    private final List<String> names;

    User(Configuration groups, List<String> names) {
        this.groups = groups;
        this.names = names;
    }

    private Stream<Configuration> groups() {
        return names.stream().map(groups::getSection);
    }

    /** True when one of the user's groups holds the permission globally or for that server. */
    public boolean hasPermOnServer(String perm, String server) {
        return groups().anyMatch(group -> group.getStringList("permissions").contains(perm)
                || group.getStringList("servers." + server).contains(perm));
    }

    public String buildPrefix() {
        return groups().map(group -> group.getString("prefix")).collect(Collectors.joining());
    }

    public String buildSuffix() {
        return groups().map(group -> group.getString("suffix")).collect(Collectors.joining());
    }

    public List<String> getGroupsString() {
        return names;
    }
}
