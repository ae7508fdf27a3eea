/*
 * Stand-in for the BungeePerms plugin, which no registry serves: a proxy plugin of that name with only the members
 * that Chatty calls. It reads its groups and users from permissions.yml in its data folder.
 */
package net.alpenblock.bungeeperms;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeePerms extends Plugin {

    private static BungeePerms instance;
    private PermissionsManager permissionsManager;

    public static BungeePerms getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        try {
            File file = new File(getDataFolder(), "permissions.yml");
            permissionsManager = new PermissionsManager(ConfigurationProvider.getProvider(YamlConfiguration.class).load(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public PermissionsManager getPermissionsManager() {
        return permissionsManager;
    }
}
