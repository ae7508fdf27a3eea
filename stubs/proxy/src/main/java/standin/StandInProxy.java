/*
 * Stand-in for the BungeeCord proxy, which no registry serves: it plays the host for the plugins and no more.
 * The API's own PluginManager detects, loads and enables the plugin jars in a folder; Mockito fills the proxy, the
 * players, their servers and the console, answering only what the plugins call.
 *
 *   java -jar proxy.jar <plugins folder> <name@server>...
 *
 * Each line on standard input, "name: text", is that player's chat, posted as a ChatEvent; a line that no listener
 * cancelled is forwarded to the player's server and printed as "[server <server>] name: text". What a player or the
 * console receives is printed as "[<receiver>] text". At the end of the input each plugin's onDisable is called.
 */
package standin;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy {

    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] player = args[i].split("@", 2);
            players.put(player[0], receiver(ProxiedPlayer.class, player[0]));
            when(players.get(player[0]).getServer().getInfo().getName()).thenReturn(player[1]);
        }
        ProxyServer proxy = mock(ProxyServer.class);
        when(proxy.getLogger()).thenReturn(Logger.getLogger("Proxy"));
        PluginManager manager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(manager);
        when(proxy.getPluginsFolder()).thenReturn(folder);
        when(proxy.getPlayers()).thenReturn(players.values());
        CommandSender console = receiver(CommandSender.class, "console");
        when(proxy.getConsole()).thenReturn(console);
        ProxyServer.setInstance(proxy);

        manager.detectPlugins(folder);
        manager.loadPlugins();
        manager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] chat = line.split(": ", 2);
            ProxiedPlayer player = players.get(chat[0]);
            if (player == null || chat.length < 2) {
                continue;
            }
            ChatEvent event = manager.callEvent(new ChatEvent(player, player.getServer(), chat[1]));
            if (!event.isCancelled()) {
                out.println("[server " + player.getServer().getInfo().getName() + "] " + chat[0] + ": " + event.getMessage());
            }
        }
        for (Plugin plugin : manager.getPlugins()) {
            plugin.onDisable();
        }
    }

    /** A mock of that type named name, which prints each message it is sent. */
    private static <T extends CommandSender> T receiver(Class<T> type, String name) {
        T receiver = mock(type, RETURNS_DEEP_STUBS);
        when(receiver.getName()).thenReturn(name);
        doAnswer(call -> {
            out.println("[" + name + "] " + call.getArgument(0));
            return null;
        }).when(receiver).sendMessage(anyString());
        return receiver;
    }
}
