/*
 * Limits teleports that plug-ins cause by charging each player one ration per teleport. Players
 * with a free pass, the rations.free permission, or operator status while OpTeleportFree is set
 * are not charged. Ration and minute counts live in two maps keyed by player name, which are
 * filled from the SQL table rations when a player joins or the plug-in is enabled. A repeating
 * task adds a minute to each online player, and checkParam turns every minutesInRation minutes
 * into a ration, capped at maxRations. A second task writes offline players' counts to the table
 * and drops them from the maps, and onDisable writes every entry.
 */
package me.qualelio.rationteleport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class RationTeleport extends JavaPlugin implements Listener {

    /**
     * Created in onEnable before the listener and tasks are registered; every table read and write
     * goes through it.
     */
    private SQLBridge sqlb;
    /**
     * Column names and their SQL definitions are paired by index for createTable. Inserts name
     * only playerName and rations, so minutes takes its default of 0.
     */
    private static final String[] rationColumn = {"playerName", "rations", "minutes"},
            rationDims = {"text primary key not null", "integer not null default 2", "integer not null default 0"};
    /**
     * These are defaults only: loadData replaces each one with its config value when the key is
     * present.
     */
    private int minutesInRation = 60,
            maxRations = 5,
            startingRations = 2;
    private String failMessage = "Sorry Out of Teleport Rations";
    /**
     * Given in minutes and turned into ticks at 20 per second, so 5 gives a period of 6000 ticks.
     */
    private int cleanupEvery = 5;
    private boolean opTeleportFree = false;
    /**
     * Each held Player gets one free teleport: payTeleport removes the entry on use, and cleanUp
     * drops players who are no longer online.
     */
    private Set<Player> freePass = new HashSet<>();
    /**
     * When false, teleports are not charged and no minutes accrue.
     */
    private boolean on = true;
    /**
     * Both maps are meant to hold the same names: loadRations adds to both and cleanUp removes
     * from both, and checkParam reads rations for every key in minutes.
     */
    private Map<String, Integer> minutes = new HashMap<>(),
            rations = new HashMap<>();
    /**
     * Only addRation clamps to this floor. payTeleport stops at 0, so a negative count comes only
     * from the addRation command, and it must regrow above 0 before the player can teleport, for
     * example 3 rations from -2.
     */
    private int minRations = -2;
    /**
     * When set, every join adds a free pass.
     */
    private boolean startWithFree = false;

    // escapes single quotes so a value can be placed inside an SQL string literal
    private static String sqlEscape(String value) {
        return value.replace("'", "''");
    }

    /**
     * The minutes left until the next ration are minutesInRation minus the banked minutes, so 60
     * and 45 show 15. Both maps must hold the player's name.
     */
    private void sendCheck(CommandSender sender, Player player) {
        int r = rations.get(player.getName());
        sender.sendMessage("You have " + ChatColor.BLUE + r + ChatColor.GREEN
                + " teleport ration" + ChatColor.WHITE
                + (r < maxRations
                ? ", in " + ChatColor.BLUE + (minutesInRation - minutes.get(player.getName())) + " minutes"
                + ChatColor.WHITE + " you will recieve another" + ChatColor.GREEN + "teleport ration" + ChatColor.WHITE + "." : ""));
    }

    private void noPermission(CommandSender sender) {
        sender.sendMessage(ChatColor.RED + "you do not have permission to access this command.");
    }

    /**
     * Clamps the new count to the range minRations to maxRations. With a cap of 5, r=4 and amount
     * 3 give 5. With a floor of -2, r=0 and amount -5 give -2. Only the map changes; the table is
     * updated on a later cleanUp.
     */
    private void addRation(Player player, int amount) {
        int r = rations.get(player.getName());
        r += amount;
        if (r > maxRations) {
            r = maxRations;
        }
        if (r < minRations) {
            r = minRations;
        }
        rations.put(player.getName(), r);
    }

    /**
     * A player needs a record when the select returns no row for their name.
     */
    private boolean needRecord(Player player) {
        return sqlb.select("playerName", "rations", "playerName = '" + sqlEscape(player.getName()) + "'", null, null).isEmpty();
    }

    /**
     * Converts the banked minutes of every loaded player into rations and keeps the remainder as
     * minutes.
     */
    private void checkParam() {
        for (String name : minutes.keySet()) {
            String message = null;
            int m = minutes.get(name),
                    r = rations.get(name),
                    inc = 0;
            // A full minutesInRation minutes earns a ration. With 60, m=130 gives inc=2 and m=10.
            while (m >= minutesInRation) {
                m -= minutesInRation;
                inc++;
            }
            // The cap check below trims any overshoot, e.g. r=4, inc=3, max=5 gives r=5.
            if (inc > 0) {
                r += inc;
            }
            // This is also reached with inc 0 when a reload lowered maxRations, so a larger stored
            // count is trimmed then. Minutes earned while at the cap are converted and then
            // dropped by this trim.
            if (r > maxRations) {
                r = maxRations;
                getLogger().log(Level.INFO, "Player: {0} is maxed on teleport rations.", name);
                message = "Maxed out on Teleport Rations.";
            } else if (inc > 0) {
                getLogger().log(Level.INFO, "Player: {0} Earned another teleport ration.", name);
                message = "got another Teleport Ration.";
            }
            rations.put(name, r);
            minutes.put(name, m);
            // Only a player who is found gets the message. Entries for offline players stay in the
            // maps until cleanUp removes them.
            if (message != null && getServer().getPlayer(name) != null) {
                getServer().getPlayer(name).sendMessage(ChatColor.BOLD + "" + ChatColor.BLUE + message);
            }
        }
    }

    /**
     * Runs at enable, so players already on the server get a row and map entries without needing
     * to rejoin.
     */
    private void loadAllLoggedInPlayers() {
        for (Player player : getServer().getOnlinePlayers()) {
            // A player online before the plug-in was first enabled has no row yet.
            if (needRecord(player)) {
                sqlb.query("insert into rations (playerName,rations) values (?,?);", player.getName(), startingRations);
            }
            loadRations(player);
        }
    }

    /**
     * Lets the scheduler run cleanUp(false) on the main server thread.
     */
    private class CleanupTask implements Runnable {

        @Override
        public void run() {
            cleanUp();
        }

    }

    /**
     * Lets the scheduler run addMinutes on the main server thread.
     */
    private class MinutesTask implements Runnable {

        @Override
        public void run() {
            addMinutes();
        }

    }

    @Override
    public void onEnable() {
        // loadData runs before sqlb exists, which works because it reads only the config and the
        // in-memory maps.
        loadData();
        // Writes the values just read back into the config, so keys missing from the file are
        // saved with their current defaults.
        getConfig().set("MinutesInRation", minutesInRation);
        getConfig().set("MaxRations", maxRations);
        getConfig().set("StartingRations", startingRations);
        getConfig().set("FailMessage", failMessage);
        getConfig().set("CleanupEvery", cleanupEvery);
        getConfig().set("OpTeleportFree", opTeleportFree);
        getConfig().set("MinRations", minRations);
        getConfig().set("StartsWithFree", startWithFree);
        saveConfig();
        sqlb = new SQLBridge(this);
        if (!sqlb.checkTable("rations")) {
            getLogger().info("Created table rations in RationTeleport.db");
            sqlb.createTable("rations", rationColumn, rationDims);
        }
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("Scheduleing tasks!");
        // At 20 ticks per second, the task first runs after 15 seconds and then once every 60
        // seconds, so each run counts as one minute.
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new MinutesTask(), 300, 1200);
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new CleanupTask(), cleanupEvery * 20 * 60, cleanupEvery * 20 * 60);
        // The listener and tasks are already active at this point, so a joining player may be
        // loaded by onPlayerJoin as well. The check in onPlayerJoin then skips loading the player
        // a second time.
        loadAllLoggedInPlayers();
        getLogger().info("Ration Teleport Enabled!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("RationsCheck")) {
            if (args.length == 0) {
                if (sender instanceof Player) {
                    Player player = (Player) sender;
                    if (player.hasPermission("rations.operations.check")) {
                        sendCheck(sender, player);
                    } else {
                        noPermission(sender);
                        return false;
                    }
                } else {
                    sender.sendMessage("Sorry this command may only be run by a player, use /check {Player}");
                }
            } else if (args.length == 1) {
                // Only players are checked for the admin permission, so the console may check
                // anyone.
                if (sender instanceof Player) {
                    if (!((Player) sender).hasPermission("rations.admin.check")) {
                        noPermission(sender);
                        return false;
                    }
                }
                Player player = getServer().getPlayer(args[0]);
                if (player != null) {
                    sendCheck(sender, player);
                } else {
                    sender.sendMessage("Sorry couldn't find player, player must be online.");
                }
            } else {
                sender.sendMessage(ChatColor.RED + "wrong number of arguments.");
                return false;
            }
        } else if (cmd.getName().equalsIgnoreCase("addRation")) {
            if (args.length == 2) {
                if (sender instanceof Player) {
                    if (!((Player) sender).hasPermission("rations.admin.addaddration")) {
                        noPermission(sender);
                        return false;
                    }
                }
                Player player = getServer().getPlayer(args[0]);
                if (player == null) {
                    sender.sendMessage("Sorry couldn't find player, player must be online.");
                    return true;
                }
                // args[1] must be an integer, else the usage is shown. Negative values remove rations,
                // limited by the clamp in addRation.
                int amount;
                try {
                    amount = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    return false;
                }
                addRation(player, amount);
                // The broadcast gives the amount as typed, even when the clamp in addRation
                // changed the count by less.
                getServer().broadcastMessage(ChatColor.WHITE + "added " + ChatColor.GREEN + amount + ChatColor.WHITE
                        + " to " + ChatColor.GREEN + player.getName() + " 's"
                        + ChatColor.WHITE + " Teleport Rations.");
            } else {
                sender.sendMessage(ChatColor.RED + "wrong number of arguments");
            }
        } else if (cmd.getName().equalsIgnoreCase("freePass")) {
            if (args.length != 1) {
                sender.sendMessage("wrong number of arguments.");
                return false;
            }
            if (sender instanceof Player) {
                if (!((Player) sender).hasPermission("rations.admin.freepass")) {
                    noPermission(sender);
                    return false;
                }
            }
            Player player = getServer().getPlayer(args[0]);
            if (player == null) {
                sender.sendMessage("Sorry couldn't find player, player must be online.");
                return true;
            }
            // Because freePass is a set, a second grant before use does not add a second free
            // teleport.
            freePass.add(player);
            getServer().broadcastMessage(player.getName() + " got a "
                    + ChatColor.GOLD + " Free Pass" + ChatColor.WHITE + " must be used before logout.");
        } else if (cmd.getName().equalsIgnoreCase("rations")) {
            if (args.length == 1) {
                if (sender instanceof Player) {
                    if (!((Player) sender).hasPermission("rations.admin.status")) {
                        noPermission(sender);
                        return false;
                    }
                }
                String status = args[0];
                if (status.equalsIgnoreCase("on")) {
                    on = true;
                } else if (status.equalsIgnoreCase("off")) {
                    on = false;
                } else if (status.equalsIgnoreCase("reload")) {
                    // Re-reads the file into the fields; the cleanup task keeps the period it was
                    // given in onEnable.
                    reloadConfig();
                    loadData();
                } else {
                    sender.sendMessage(ChatColor.RED + "Unknown Status, use off or on.");
                    return false;
                }
                getServer().broadcastMessage(status.equalsIgnoreCase("reload") ? "reloaded config file"
                        : "Ration Teleport has been turned " + status);
            }
        } else {
            return false;
        }
        return true;
    }

    //<editor-fold defaultstate="collapsed" desc="Regular Methods">
    public void loadData() {
        minutesInRation = getConfig().getInt("MinutesInRation", minutesInRation);
        maxRations = getConfig().getInt("MaxRations", maxRations);
        startingRations = getConfig().getInt("StartingRations", startingRations);
        failMessage = getConfig().getString("FailMessage", failMessage);
        cleanupEvery = getConfig().getInt("CleanupEvery", cleanupEvery);
        opTeleportFree = getConfig().getBoolean("OpTeleportFree", opTeleportFree);
        minRations = getConfig().getInt("MinRations", minRations);
        startWithFree = getConfig().getBoolean("StartsWithFree", startWithFree);
        checkParam();
    }

    @Override
    public void onDisable() {
        // force makes cleanUp write online players too, so every loaded count is stored before the
        // connection closes.
        cleanUp(true);
        sqlb.close();
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Events">
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // A teleport that is already cancelled is neither charged nor refused. Only the PLUGIN
        // cause is rationed, so other causes pass without cost.
        if (!event.isCancelled()) {
            if (on) {
                if (event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) {
                    Player player = event.getPlayer();
                    if (canTeleport(player)) {
                        payTeleport(player);
                    } else {
                        event.setCancelled(true);
                        player.sendMessage(ChatColor.RED + failMessage);
                    }
                }
            }
        }
    }

    /**
     * A new row gets startingRations; minutes start at the column default of 0.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (needRecord(player)) {
            sqlb.query("insert into rations (playerName,rations) values ('"
                    + sqlEscape(player.getName()) + "'," + startingRations + ");");
            player.sendMessage("You have been given " + startingRations + " teleport rations.");
        }
        // A name still in the maps, from a player who left and came back before cleanUp ran, keeps
        // its in-memory counts. The stored row is older than those counts and would lose that
        // progress.
        if (!rations.containsKey(player.getName())) {
            loadRations(player);
        }
        if (startWithFree) {
            freePass.add(player);
        }
    }

    /**
     * Expects the row to exist. onPlayerJoin and loadAllLoggedInPlayers insert it before calling
     * this, and get(0) reads the first result.
     */
    public void loadRations(Player player) {
        HashMap<Integer, HashMap<String, Object>> result = sqlb.select("*", "rations", "playerName = '"
                + sqlEscape(player.getName()) + "' limit 1", null, null);
        // The casts require the stored values to come back as Integer.
        minutes.put(player.getName(), (Integer) result.get(0).get("minutes"));
        rations.put(player.getName(), (Integer) result.get(0).get("rations"));
        getLogger().log(Level.INFO, "Player :{0} Teleport Rations were loaded.", player.getName());
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Tasks">
    public void cleanUp() {
        cleanUp(false);
    }

    /**
     * Builds one multi-row insert or replace statement. Offline players are always included, and
     * online players are included only when force is set.
     */
    private void cleanUp(boolean force) {//updates db and cleans up old players
        String sql = "insert or replace into rations (playerName,rations,minutes) values ",
                start = sql;
        ArrayList<String> offlineNames = new ArrayList<>();
        for (String name : rations.keySet()) {
            Player player = getServer().getPlayer(name);
            if (player == null || force) {
                if (player == null) {
                    offlineNames.add(name);
                }
                String value = "('" + sqlEscape(name) + "'," + rations.get(name) + "," + minutes.get(name) + ")";
                // The query text ends in ')' only after a tuple has been added, because start ends
                // with "values ". The first tuple gets no comma, and each later one is joined like
                // ",('b',1,0)".
                boolean comma = sql.charAt(sql.length() - 1) == ')';
                sql += (comma ? "," : "") + value;
            }
        }
        // Players are collected first and removed afterwards, because removing from the set while
        // looping over it would throw ConcurrentModificationException.
        ArrayList<Player> removefree = new ArrayList<>();
        for (Player player : freePass) {
            if (!player.isOnline()) {
                removefree.add(player);
            }
        }
        for (Player player : removefree) {
            freePass.remove(player);
        }
        // An unchanged statement means no name was offline and force was off, so there is no write
        // and no name to drop. The pruning of freePass above still takes effect.
        if (sql.equals(start)) {
            return;
        }
        sql += ";";
        sqlb.query(sql);
        // Names leave the maps only after the query has been issued, so their counts are written
        // first.
        for (String name : offlineNames) {
            rations.remove(name);
            minutes.remove(name);
        }
        getLogger().info("RationTeleport cleaned up it's data.");
    }

    /**
     * Only players found online gain a minute; the conversion into rations then runs for every
     * loaded name.
     */
    public void addMinutes() {//adds minutes to minutes map
        if (!on) {
            return;
        }
        for (String name : minutes.keySet()) {
            Player player = getServer().getPlayer(name);
            if (player != null && player.isOnline()) {
                int m = minutes.get(name);
                m++;
                minutes.put(name, m);
            }
        }
        checkParam();
        getLogger().info("Minutes have been updated.");
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="getters">
    public boolean canTeleport(Player player) {
        // Any one of the four grants passage. A count of 0 or below, with no pass and no
        // exemption, refuses the teleport.
        return (opTeleportFree && player.isOp())
                || player.hasPermission("rations.free")
                || rations.get(player.getName()) > 0
                || freePass.contains(player);
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Setters">
    private void payTeleport(Player player) {
        // A free pass is spent before any other exemption, so a player with both a pass and
        // rations keeps their rations.
        if (freePass.contains(player)) {
            freePass.remove(player);
            return;
        }
        if (player.isOp() && opTeleportFree) {
            return;
        }
        if (player.hasPermission("rations.free")) {
            return;
        }
        int r = rations.get(player.getName());
        // The old value is compared before the decrement, and the new value is stored only when
        // the old one was positive. So 1 becomes 0, and 0 stays 0.
        if (r-- > 0) {
            rations.put(player.getName(), r);
        }
    }

    /**
     * Sets the same flag that /rations on and off change.
     */
    public void setOn(boolean on) {
        this.on = on;
    }
    //</editor-fold>
}
