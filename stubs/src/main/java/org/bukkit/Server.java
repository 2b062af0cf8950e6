// Stand-in for the Minecraft server that hosts the plug-in: online players, the plug-in's
// commands and permissions from plugin.yml, and a console that reads lines from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final StringBuilder out = new StringBuilder();
    private Map<String, Map<String, Object>> commands = Map.of(), permissions = Map.of();
    private JavaPlugin plugin;

    /** A server whose working folder is folder; plug-ins keep their data in plugins/NAME/ there. */
    public Server(File folder) {
        this.folder = folder;
    }

    /** Reads plugin.yml from a jar or class folder, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        commands = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", commands);
        permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", permissions);
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    public Player getPlayer(String name) {
        // Only a whole name, in any case, is found here; Bukkit's getPlayer also accepts the start
        // of an online player's name.
        return players.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public void broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        print(message);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** plugin.yml's default for a permission: true, false, op or not op; op when undeclared. */
    public boolean permissionDefault(String node, boolean op) {
        Object value = permissions.getOrDefault(node, Map.of()).getOrDefault("default", "op");
        return value.toString().equals("true") || value.toString().equals(op ? "op" : "not op");
    }

    public void print(String line) {
        out.append(line).append('\n');
    }

    /** Runs one console line; returns what was printed since the last line. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> {
                    Player player = new Player(this, words[1], words.length > 2 && words[2].equals("op"));
                    players.put(words[1].toLowerCase(), player);
                    pluginManager.callEvent(new PlayerJoinEvent(player));
                }
                // No event is fired here, unlike the Minecraft server, which fires
                // PlayerQuitEvent; the player only leaves the online map and is marked offline.
                case "quit" -> players.remove(words[1].toLowerCase()).quit();
                case "perm" -> getPlayer(words[1]).grant(words[2]);
                case "as" -> command(getPlayer(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "tp" -> {
                    PlayerTeleportEvent event = new PlayerTeleportEvent(getPlayer(words[1]),
                            PlayerTeleportEvent.TeleportCause.valueOf(words.length > 2 ? words[2].toUpperCase() : "PLUGIN"));
                    pluginManager.callEvent(event);
                    print("teleport of " + words[1] + (event.isCancelled() ? " was cancelled" : " went through"));
                }
                case "tick" -> scheduler.tick(Long.parseLong(words[1]));
                case "stop" -> plugin.onDisable();
                default -> command(this::print, words);
            }
        } catch (RuntimeException e) {
            print("Error: " + e);
        }
        String printed = out.toString();
        out.setLength(0);
        return printed;
    }

    /** Finds a command by name or alias and hands it to the plug-in; false prints its usage. */
    @SuppressWarnings("unchecked")
    private void command(CommandSender sender, String[] words) {
        for (Map.Entry<String, Map<String, Object>> entry : commands.entrySet()) {
            Map<String, Object> declared = entry.getValue();
            if (Stream.concat(Stream.of(entry.getKey()), ((List<String>) declared.getOrDefault("aliases", List.of())).stream())
                    .anyMatch(words[0]::equalsIgnoreCase)) {
                if (!plugin.onCommand(sender, new Command(entry.getKey()), words[0], Arrays.copyOfRange(words, 1, words.length))) {
                    // The usage is sent as written, and as "null" when none is declared; Bukkit
                    // replaces <command> with the label and sends nothing for an empty usage.
                    sender.sendMessage(String.valueOf(declared.get("usage")));
                }
                return;
            }
        }
        print("Unknown command: " + words[0]);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            System.out.print(server.run(line));
        }
        System.out.print(server.run("stop"));
    }
}
