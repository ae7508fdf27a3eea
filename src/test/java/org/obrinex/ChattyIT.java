package org.obrinex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in proxy as the README does, with the built plugin jar and the permissions stand-in's jar in a
 * temporary plugins folder, and reads what it prints.
 */
class ChattyIT {

    /**
     * Member is marked default, so players not listed under users, such as alice and bob, get its
     * prefix, suffix and chatty.allowchat. Guest is listed only in visitor, so it lacks allowchat.
     * Dave and erin get allowchat only on lobby. Each user named after a formatting family holds
     * member plus that family's permission.
     */
    static final String PERMISSIONS = String.join("\n",
            "groups:",
            "  member: {default: true, prefix: '&7', suffix: '&8 >', permissions: [chatty.allowchat]}",
            "  visitor: {prefix: ''}",
            "  lobbychat: {servers: {lobby: [chatty.allowchat]}}",
            "  color: {permissions: [chatty.chat.color]}",
            "  magic: {permissions: [chatty.chat.magic]}",
            "  bold: {permissions: [chatty.chat.bold]}",
            "  strikethrough: {permissions: [chatty.chat.strikethrough]}",
            "  underline: {permissions: [chatty.chat.underline]}",
            "  italic: {permissions: [chatty.chat.italic]}",
            "  reset: {permissions: [chatty.chat.reset]}",
            "users:",
            "  guest: [visitor]",
            "  dave: [lobbychat]",
            "  erin: [lobbychat]",
            "  color: [member, color]",
            "  magic: [member, magic]",
            "  bold: [member, bold]",
            "  strikethrough: [member, strikethrough]",
            "  underline: [member, underline]",
            "  italic: [member, italic]",
            "  reset: [member, reset]");

    /**
     * JUnit creates a new folder for each test, so a config.yml written by one test is never seen
     * by another.
     */
    @TempDir
    Path plugins;

    @BeforeEach
    void copyJars() throws IOException {
        // These relative paths assume the tests run from the project root, after both jars have
        // been built.
        Files.copy(Path.of("target/Chatty.jar"), plugins.resolve("Chatty.jar"));
        Files.copy(Path.of("stubs/bungeeperms/target/BungeePerms.jar"), plugins.resolve("BungeePerms.jar"));
        Files.createDirectories(plugins.resolve("BungeePerms"));
        Files.writeString(plugins.resolve("BungeePerms/permissions.yml"), PERMISSIONS);
    }

    void config(String format, boolean log) throws IOException {
        Files.createDirectories(plugins.resolve("Chatty"));
        // The format goes inside single quotes so that YAML reads the %, & and | characters as one
        // string.
        Files.writeString(plugins.resolve("Chatty/config.yml"), "message-format: '" + format + "'\nlog: " + log + "\n");
    }

    /** Runs the proxy with the players (name@server, space-separated) and the chat lines, and returns its output. */
    List<String> run(String players, String... chat) throws Exception {
        // Starts the proxy on the same Java runtime that runs the tests.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", "stubs/proxy/target/proxy.jar", plugins.toString()));
        command.addAll(List.of(players.split(" ")));
        // Standard error, where the proxy's logger writes, is thrown away, so only standard output
        // lines are compared.
        Process proxy = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing the writer ends the proxy's input, which ends its read loop and triggers
        // onDisable. Without closing it, readAllBytes would wait forever.
        try (Writer in = new OutputStreamWriter(proxy.getOutputStream(), UTF_8)) {
            in.write(String.join("\n", chat) + "\n");
        }
        List<String> out = new String(proxy.getInputStream().readAllBytes(), UTF_8).lines().collect(Collectors.toList());
        proxy.waitFor();
        return out;
    }

    static String console(String text) {
        // Builds a console line: the plugin's colored tag, then the text.
        return "[console] §7[§9C§ch§ea§9t§at§cy§7]: §f" + text;
    }

    @Test
    void startUpFindsBungeePermsRegistersTheListenerAndCopiesTheDefaultConfig() throws Exception {
        List<String> out = run("alice@lobby");

        assertEquals(List.of(console("Starting Chatty"), console("Registering Listener")), out.subList(0, 2));
        // When no config is written, the plugin copies its bundled default byte for byte.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(plugins.resolve("Chatty/config.yml")));
    }

    @Test
    void startUpKeepsAnEditedConfigAndUsesItsFormatAndLogOrTheDefaultFormatIfItCannotBeParsed() throws Exception {
        config("%username says %message", false);

        List<String> out = run("alice@lobby bob@survival", "alice: hi");

        assertEquals(List.of("[alice] alice says hi", "[bob] alice says hi"), out.subList(2, out.size() - 1));
        assertEquals("message-format: '%username says %message'\nlog: false\n", Files.readString(plugins.resolve("Chatty/config.yml")));

        // The unclosed quote makes the YAML unparsable, so the next run falls back to the default
        // format.
        Files.writeString(plugins.resolve("Chatty/config.yml"), "message-format: '%username says\n");

        out = run("alice@lobby", "alice: hi");

        assertEquals(List.of("[alice] §8[§7Lobby§8] §7alice§8 >§8: §fhi"), out.subList(2, out.size() - 1));
    }

    @Test
    void withoutBungeePermsChatIsNotHandled() throws Exception {
        // Without this jar, the plugin stops right after starting, and chat passes to the server
        // unchanged, text codes and placeholders included.
        Files.delete(plugins.resolve("BungeePerms.jar"));

        List<String> out = run("alice@lobby", "alice: &ahi %username");

        assertEquals(List.of(console("Starting Chatty"), console("Not found BungeePerms!"), console("Stopping Chatty"),
                "[server lobby] alice: &ahi %username", console("Stopping Chatty")), out);
    }

    @Test
    void chatIsFormattedAndBroadcastToEveryServerAndLogged() throws Exception {
        config("%prefix|%suffix|%username|%server|%Server|%group|&c|%message", true);

        List<String> out = run("alice@lobby bob@survival", "alice: hi %username");

        // Setting log to true adds a console copy first. %Server is capitalized, &c in the format
        // becomes §c, and %username inside the message text stays literal.
        String line = "§7|§8 >|alice|lobby|Lobby|member|§c|hi %username";
        assertEquals(List.of(console(line), "[alice] " + line, "[bob] " + line), out.subList(2, out.size() - 1));
    }

    @Test
    void codesInTheTextAreTranslatedOnlyForTheFamiliesThePlayerMayUse() throws Exception {
        config("%message", false);

        List<String> out = run("color@lobby magic@lobby bold@lobby strikethrough@lobby underline@lobby italic@lobby reset@lobby",
                "color: &1&F&k&l&m&n&o&r", "magic: &1&F&k&l&m&n&o&r", "bold: &1&F&k&l&m&n&o&r",
                "strikethrough: &1&F&k&l&m&n&o&r", "underline: &1&F&k&l&m&n&o&r", "italic: &1&F&k&l&m&n&o&r",
                "reset: &1&F&k&l&m&n&o&r");

        // Every player receives every message, so only reset's copies are compared. Each sender
        // translates only its own family: color covers &1 and &F, and every other family covers
        // one code.
        assertEquals(List.of("[reset] §1§F&k&l&m&n&o&r", "[reset] &1&F§k&l&m&n&o&r", "[reset] &1&F&k§l&m&n&o&r",
                "[reset] &1&F&k&l§m&n&o&r", "[reset] &1&F&k&l&m§n&o&r", "[reset] &1&F&k&l&m&n§o&r", "[reset] &1&F&k&l&m&n&o§r"),
                out.stream().filter(line -> line.startsWith("[reset] ")).collect(Collectors.toList()));
    }

    @Test
    void aPlayerWithoutAllowChatIsRefused() throws Exception {
        List<String> out = run("guest@lobby bob@survival", "guest: hi");

        // The refusal goes only to the sender. Bob receives nothing, and nothing reaches the
        // server.
        assertEquals(List.of("[guest] §4You don't have permission to use §6chatty.allowchat"), out.subList(2, out.size() - 1));
    }

    @Test
    void aPermissionHeldOnOneServerCountsOnThatServerOnly() throws Exception {
        config("%username: %message", false);

        List<String> out = run("dave@lobby erin@survival", "dave: hi", "erin: hi");

        // Both players share lobbychat, but only dave is on lobby, so erin on survival is refused.
        assertEquals(List.of("[dave] dave: hi", "[erin] dave: hi", "[erin] §4You don't have permission to use §6chatty.allowchat"),
                out.subList(2, out.size() - 1));
    }

    @Test
    void aCommandReachesTheServer() throws Exception {
        List<String> out = run("alice@lobby", "alice: /help me");

        // A line starting with / is not turned into a broadcast; it reaches the server as typed.
        assertEquals(List.of("[server lobby] alice: /help me"), out.subList(2, out.size() - 1));
    }

    @Test
    void shutdownPrintsTheStoppingLineAtTheEnd() throws Exception {
        config("%message", false);

        List<String> out = run("alice@lobby", "alice: hi");

        // The slice runs to the end of the output, so it includes the stopping line printed by
        // onDisable.
        assertEquals(List.of("[alice] hi", console("Stopping Chatty")), out.subList(2, out.size()));
    }

    @Test
    void datePlaceholdersFollowTheClock() throws Exception {
        config("%year %Year %month %MONTH %message", false);

        List<String> out = run("alice@lobby", "alice: hi");

        LocalDate today = LocalDate.now();
        // %year is the full year, and %Year is its last two digits zero-padded, so a year ending
        // in 05 gives 05. %month is the unpadded month number, and %MONTH is the full English
        // month name.
        String line = today.getYear() + " " + String.format("%02d", today.getYear() % 100) + " " + today.getMonthValue() + " "
                + today.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " hi";
        assertEquals(List.of("[alice] " + line), out.subList(2, out.size() - 1));
    }
}
