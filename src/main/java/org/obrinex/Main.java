package org.obrinex;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.alpenblock.bungeeperms.BungeePerms;
import net.alpenblock.bungeeperms.PermissionsManager;
import net.alpenblock.bungeeperms.User;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Main extends Plugin implements Listener {
    
    public static Main instance;
    public static ProxyServer proxy;
    public static PermissionsManager pm;
    public static Configuration configuration;
    
    public final static String permissionChatColor = "chatty.chat.color";
    public final static String permissionChatMagic = "chatty.chat.magic";
    public final static String permissionChatBold = "chatty.chat.bold";
    public final static String permissionChatStrikethrough = "chatty.chat.strikethrough";
    public final static String permissionChatUnderline = "chatty.chat.underline";
    public final static String permissionChatItalic = "chatty.chat.italic";
    public final static String permissionChatReset = "chatty.chat.reset";
    
    String Format = "&8[&7%Server&8] %prefix%username%suffix&8: &f%message";
    boolean log;    
    
    @Override
    public ProxyServer getProxy(){
        return super.getProxy();
    }

    @Override
    public void onEnable(){
        // The static fields are set here and used by the static helpers. pm must be assigned
        // before any chat event reaches translateColorCodes or replacePlayerPlaceholders.
        instance = this;
        Message("Starting Chatty");
        proxy = ProxyServer.getInstance();
        if (getProxy().getPluginManager().getPlugin("BungeePerms") != null) {
            BungeePerms bp = BungeePerms.getInstance();
            pm = bp.getPermissionsManager();
            registerListeners();
        } else {
            Message("Not found BungeePerms!");
            onDisable();
        }
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }

        File configFile = new File(getDataFolder(), "config.yml");

        // The bundled default config.yml is copied only when no file exists, so an edited config
        // is never overwritten.
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
                try (InputStream input = getResourceAsStream("config.yml");
                     OutputStream output = new FileOutputStream(configFile)) {
                    ByteStreams.copy(input, output);
                } 
            } catch (IOException e) {
                throw new RuntimeException("[Chatty] Unable to create configuration file", e);
            }
        }
        try {
            // Format and log come from the keys "message-format" and "log". If loading fails, the
            // error is logged and both keep their defaults: the bundled format, and no logging.
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
            Format = configuration.getString("message-format");
            log = configuration.getBoolean("log");
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }
    void registerListeners() {

        Message("Registering Listener");
        proxy.getPluginManager().registerListener(this, this);
    }
    @Override
    public void onDisable(){
        Message("Stopping Chatty");
    }
    public void Message(String e){
        // Every console line gets a multicoloured "[Chatty]" prefix, with the text in white.
        getProxy().getConsole().sendMessage(ChatColor.GRAY+"["+ChatColor.BLUE+"C"+ChatColor.RED+"h"+ChatColor.YELLOW+"a"+ChatColor.BLUE+"t"+ChatColor.GREEN+"t"+ChatColor.RED+"y"+ChatColor.GRAY+"]: "+ChatColor.WHITE+e);
    }
    /**
     * Macht aus dem ersten Buchstaben eines Strings einen Großbuchstaben.
     * @param string (String)
     * @return ein String bei dem der erste Buchstabe groß ist
     */
    public static String toFirstCase(String string) {
        StringBuilder sb = new StringBuilder(string);
        // Uppercases only the first character, so "lobby" becomes "Lobby". An empty string makes
        // substring(0, 1) throw.
        sb.replace(0, 1, string.substring(0, 1).toUpperCase());

        return sb.toString();
    }
    /**
     * Brodcastet die Nachricht an alle Spieler des Proxys.
     * @param message die zu sendende Nachricht
     */
    public static void Broadcast(String message) {
        // Sends to every player on the proxy, whichever backend server they are on.
        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            p.sendMessage(message);
        }
    }
    /**
     * Uebersetzt colorcodes in einem String, soweit der Spieler die Rechte dafuer hat.
     * @param string
     * @param player
     * @return translated String
     */
    public static String translateColorCodes(String string, ProxiedPlayer player) {
        // Null input yields an empty string rather than an exception.
        if (string == null) return "";
        User user = pm.getUser(player.getName());
        String serverName = player.getServer().getInfo().getName();
        
        String newstring = string;
        // Each formatting family is gated by its own permission, checked on the server the player
        // is currently connected to. Codes without permission stay as plain "&x" text.
        if (user.hasPermOnServer(permissionChatColor, serverName)) {
            newstring = Pattern.compile("(?i)&([0-9])").matcher(newstring).replaceAll("\u00a7$1");
            newstring = Pattern.compile("(?i)&([A-F])").matcher(newstring).replaceAll("\u00a7$1");
        }
        if (user.hasPermOnServer(permissionChatMagic, serverName)) {
            newstring = Pattern.compile("(?i)&([K])").matcher(newstring).replaceAll("\u00a7$1");
        }
        if (user.hasPermOnServer(permissionChatBold, serverName)) {
            newstring = Pattern.compile("(?i)&([L])").matcher(newstring).replaceAll("\u00a7$1");
        }
        if (user.hasPermOnServer(permissionChatStrikethrough, serverName)) {
            newstring = Pattern.compile("(?i)&([M])").matcher(newstring).replaceAll("\u00a7$1");
        }
        if (user.hasPermOnServer(permissionChatUnderline, serverName)) {
            newstring = Pattern.compile("(?i)&([N])").matcher(newstring).replaceAll("\u00a7$1");
        }
        if (user.hasPermOnServer(permissionChatItalic, serverName)) {
            newstring = Pattern.compile("(?i)&([O])").matcher(newstring).replaceAll("\u00a7$1");
        }
        if (user.hasPermOnServer(permissionChatReset, serverName)) {
            newstring = Pattern.compile("(?i)&([R])").matcher(newstring).replaceAll("\u00a7$1");
        }
        return newstring;
    }

    /**
     * Ueberprueft einen String auf ColorCodes und ersetzt diese.
     * @param message
     * @return string mit ersetzten ColorCodes
     */
    public static String replaceColors(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    /**
     * Ersetzt alle PlayerPlaceholders.
     * %prefix = Der prefix des Spielers
     * %suffix = Der suffix des Spielers
     * %username = Der Name des Spielers
     * %server = Der Name des Servers
     * %Server = Der Name des Servers mit Großschrift anfangen.
     * %group = Die Gruppe des Spielers (auch wenn er mehrere hat, nimmt er die erste)
     * Danach werden Zeitplatzhalter und ColorCodes ersetzt.
     * @param player
     * @param string
     * @return ein String mit ersetzten PlayerPlaceholders.
     */
    public static String replacePlayerPlaceholders(ProxiedPlayer player , String string){
        User user = pm.getUser(player.getName());
        
        string = string.replace("%prefix", user.buildPrefix());
        string = string.replace("%suffix", user.buildSuffix());
        string = string.replace("%username", player.getName());
        string = string.replace("%server", player.getServer().getInfo().getName());
        string = string.replace("%Server", toFirstCase(player.getServer().getInfo().getName()));
        // Only the first entry of the group list is used. A user with no groups makes get(0)
        // throw.
        string = string.replace("%group",user.getGroupsString().get(0));
        string = replaceTime(string);
        
            // If the message has the & in it, well then replace it with an color code.
        string = replaceColors(string);
            
            //return the message.
        return string;
    }
    /**
     * Zeit Platzhalter:
     *  %time = HH:MM:SS
     *  %hour = Stunde (12h)
     *  %Hour = Stunde (24h)
     *  %minute = MM
     *  %second = SS
     *  %am = am/pm
     *  %AM = AM/PM
     *  %month = MM
     *  %MONTH = MONTH
     *  %year = YYYY
     *  %Year = YY
     *  %day = Wievielter dieses Wochentags im Monat
     *  %Day = Nummer des Wochentags
     * @param message
     * @return der String mit ersetzten Zeitplatzhaltern und ColorCodes
     */
    private static String replaceTime(String message){
        // A single Calendar snapshot is used so every placeholder in one message reflects the same
        // instant.
        Calendar calendar = Calendar.getInstance();

        // String.replace is case-sensitive, so pairs like %hour/%Hour, %month/%MONTH, %year/%Year
        // and %day/%Day never replace each other.
        if(message.contains("%time")){
            DateFormat date = new SimpleDateFormat("HH:mm:ss");
            message = message.replace("%time", date.format(calendar.getTime()));
        }

        if(message.contains("%hour")){
            // Calendar.HOUR is 0-11, so noon and midnight show as "0". Values are not zero-padded,
            // so 5 gives "5".
            String hour = String.valueOf(calendar.get(Calendar.HOUR));
            message = message.replace("%hour", hour);
        }

        if(message.contains("%Hour")){
            String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            message = message.replace("%Hour", hour);
        }

        if(message.contains("%minute")){
            String minute = String.valueOf(calendar.get(Calendar.MINUTE));
            message = message.replace("%minute", minute);
        }

        if(message.contains("%second")){
            String second = String.valueOf(calendar.get(Calendar.SECOND));
            message = message.replace("%second", second);
        }

        if(message.contains("%am")){
            // AM_PM is Calendar.AM before noon and Calendar.PM after.
            message = message.replace("%am", calendar.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm");
        }
        if(message.contains("%AM")){
            message = message.replace("%AM", calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
        }
        if(message.contains("%month")){
            // Calendar.MONTH is zero-based, so January is 0 and must be shifted to 1.
            String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            message = message.replace("%month", month);
        }

        if(message.contains("%MONTH")){
            String month = "";
            int monat = calendar.get(Calendar.MONTH) +1;
            switch (monat){
                case 1:
                    month = "January";
                    break;
                case 2:
                    month = "February";
                    break;
                case 3:
                    month = "March";
                    break;
                case 4:
                    month = "April";
                    break;
                case 5:
                    month = "May";
                    break;
                case 6:
                    month = "June";
                    break;
                case 7:
                    month = "July";
                    break;
                case 8:
                    month = "August";
                    break;
                case 9:
                    month = "September";
                    break;
                case 10:
                    month = "October";
                    break;
                case 11:
                    month = "November";
                    break;
                case 12:
                    month = "December";
                    break;
                default:
                    month = "UNKNOWN";
                    break;
            }
            message = message.replace("%MONTH", month);
        }
        if(message.contains("%year")){
            String year = String.valueOf(calendar.get(Calendar.YEAR));
            message = message.replace("%year", year);
        }
        if(message.contains("%Year")){
            int year = calendar.get(Calendar.YEAR);
            // Keeps the last two digits padded to width two, so a year ending in 07 gives "07",
            // not "7".
            String year_new = String.format("%02d", year % 100);
            message = message.replace("%Year", year_new);
        }
        if(message.contains("%day")){
            String day = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH));
            message = message.replace("%day", day);
        }
        if(message.contains("%Day")){
            // Calendar numbers weekdays from Sunday = 1 to Saturday = 7.
            String day = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
            message = message.replace("%Day", day);
        }
        return replaceColors(message);
    }
    /**
     * With the highest event priority, this handler runs after handlers with lower priorities have
     * seen the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(final ChatEvent e){
        // Only text not starting with a slash is handled here. Commands pass through untouched to
        // the backend server.
        if (e.getMessage().charAt(0) != '/'){
            ProxiedPlayer player = (ProxiedPlayer) e.getSender();
            if (pm.getUser(player.getName()).hasPermOnServer("chatty.allowchat", player.getServer().getInfo().getName())){
                // Format is read from "message-format" in onEnable. All placeholders are resolved
                // before the message body is added.
                String s = replacePlayerPlaceholders(player, Format);
                String message = translateColorCodes(e.getMessage(), player);
                // The player's text is inserted only after the format has been expanded and
                // colour-translated. This way a player typing "%username" or "&c" gets no
                // placeholder expansion, and only the codes that translateColorCodes allowed.
                s = s.replace("%message", message);
                if(log){
                    Message(s);
                }
                Broadcast(s);
            }else{
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&4You don't have permission to use &6chatty.allowchat"));
            }
            // Cancelling stops the proxy from forwarding the raw text to the backend server, so
            // only the broadcast copy is seen. This also applies when permission is denied, so the
            // text is never delivered unformatted.
            e.setCancelled(true);
        }
    }
}
