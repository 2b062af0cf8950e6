/*
 * Each test drives the plug-in end to end. It builds a Server over a fresh temporary folder, loads
 * the compiled plug-in from target/classes, and feeds it console lines through run. The joined
 * output is then searched for what players or the console received. Some tests start a second
 * Server over the same folder, or open the SQLite file directly, to check what was saved.
 */
package me.qualelio.rationteleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the server stand-in, as the console does. */
class RationTeleportTest {

    /**
     * JUnit gives each test a new folder, so every test starts with no config.yml and no database.
     */
    @TempDir
    Path dir;
    Server server;

    void start() throws Exception {
        server = new Server(dir.toFile());
        server.load(new File("target/classes"));
    }

    /**
     * Server.run returns only what was printed since its previous line, so concatenating keeps
     * every line's output in order.
     */
    String run(String... lines) {
        String out = "";
        for (String line : lines) {
            out += server.run(line);
        }
        return out;
    }

    /**
     * Overwrites config.yml with exactly yml, creating the data folder if needed; the plug-in sees
     * it at the next start or "rations reload".
     */
    void config(String yml) throws Exception {
        Path file = Files.createDirectories(dir.resolve("plugins/RationTeleport")).resolve("config.yml");
        Files.writeString(file, yml);
    }

    /**
     * The name is whoever receives the message, as the Player stub prefixes it. The trailing GREEN
     * keeps count("Steve", 1) from matching a count of 12.
     */
    static String count(String player, int rations) {
        return player + ": You have " + ChatColor.BLUE + rations + ChatColor.GREEN;
    }

    @Test
    void enablingWritesConfigAndLoadsPlayersAlreadyOnline() throws Exception {
        start();
        run("join Steve", "tp Steve", "stop");
        assertEquals("MinutesInRation: 60\nMaxRations: 5\nStartingRations: 2\nFailMessage: Sorry Out of Teleport Rations\n"
                + "CleanupEvery: 5\nOpTeleportFree: false\nMinRations: -2\nStartsWithFree: false\n",
                Files.readString(dir.resolve("plugins/RationTeleport/config.yml")));
        // Both players join before the plug-in loads, so no join handler runs. Steve's 1 comes
        // from the count saved at stop, and Alex's 2 must come from the plug-in taking in players
        // already online when enabled.
        server = new Server(dir.toFile());
        server.run("join Steve");
        server.run("join Alex");
        server.load(new File("target/classes"));
        assertTrue(run("as Steve check").contains(count("Steve", 1)));
        assertTrue(run("as Alex check").contains(count("Alex", 2)));
    }

    @Test
    void joiningGivesStartingRationsOnceAndStartsWithFreeAPass() throws Exception {
        start();
        assertTrue(run("join Steve").contains("Steve: You have been given 2 teleport rations."));
        // Steve spends one of his 2 rations and rejoins; no second "given" and a count of 1 show
        // the starting rations came once.
        String out = run("tp Steve", "quit Steve", "join Steve", "as Steve check");
        assertFalse(out.contains("given"));
        assertTrue(out.contains(count("Steve", 1)));
        config("StartsWithFree: true");
        // Bob's 2 starting rations plus his free pass cover all three teleports, so the last still
        // goes through.
        assertTrue(run("rations reload", "join Bob", "tp Bob", "tp Bob", "tp Bob").endsWith("went through\n"));
    }

    @Test
    void pluginTeleportCostsARationAndIsCancelledWithoutOne() throws Exception {
        start();
        // The COMMAND teleport costs nothing and the two plugin teleports use Steve's 2 rations,
        // so the next one is refused.
        String out = run("join Steve", "tp Steve command", "tp Steve", "tp Steve");
        assertFalse(out.contains("cancelled"));
        assertEquals("Steve: " + ChatColor.RED + "Sorry Out of Teleport Rations\nteleport of Steve was cancelled\n", run("tp Steve"));
    }

    @Test
    void opTeleportsFreeOnlyWithOpTeleportFreeAndStillSpendsAFreePass() throws Exception {
        start();
        // An op with 0 rations is still charged while OpTeleportFree is off.
        assertTrue(run("join Op op", "addRation Op -2", "tp Op").endsWith("cancelled\n"));
        config("OpTeleportFree: true");
        // With OpTeleportFree on, the op's teleport goes through, yet the cancel after turning it
        // off shows the free pass was used up.
        assertTrue(run("rations reload", "freePass Op", "tp Op").endsWith("went through\n"));
        config("OpTeleportFree: false");
        assertTrue(run("rations reload", "tp Op").endsWith("cancelled\n"));
    }

    @Test
    void rationsFreeTeleportsWithoutRations() throws Exception {
        start();
        assertTrue(run("join Al", "perm Al rations.free", "addRation Al -2", "tp Al").endsWith("went through\n"));
    }

    @Test
    void checkShowsOwnCountAndAnOnlinePlayersToConsoleAndAdmins() throws Exception {
        start();
        assertTrue(run("join Steve", "as Steve check").contains(count("Steve", 2) + " teleport ration"
                + ChatColor.WHITE + ", in " + ChatColor.BLUE + "60 minutes"));
        assertTrue(run("RationsCheck Steve").startsWith("You have " + ChatColor.BLUE + 2));
        // The prefix names Ad because Ad receives the message; the number is Steve's 2.
        assertTrue(run("join Ad op", "as Ad check Steve").contains(count("Ad", 2)));
    }

    @Test
    void commandsRefuseBadCalls() throws Exception {
        start();
        run("join Steve");
        for (String line : new String[] {"as Steve check Steve", "as Steve addRation Steve 1", "as Steve freePass Steve",
                "as Steve rations off"}) {
            assertTrue(run(line).startsWith("Steve: " + ChatColor.RED + "you do not have permission"), line);
        }
        assertTrue(run("check").contains("may only be run by a player"));
        assertTrue(run("check Nobody", "addRation Nobody 1", "freePass Nobody").matches("(Sorry couldn't find player.*\n){3}"));
        // Three wrong-argument replies split into four pieces, since the last is followed by its
        // newline.
        assertEquals(4, run("check a b", "addRation Steve", "freePass").split("wrong number of arguments").length);
        assertTrue(run("rations maybe").contains("Unknown Status"));
        // Only plugin.yml's usage line is printed, which the stub does when the command returns
        // false.
        assertEquals("/addRation <player> <amount>\n", run("addRation Steve x"));
        assertTrue(run("as Steve check").contains(count("Steve", 2)));
    }

    @Test
    void addRationAddsBroadcastsAndClamps() throws Exception {
        start();
        assertTrue(run("join Steve", "join Bob", "addRation Steve 1").contains("Bob: " + ChatColor.WHITE + "added "
                + ChatColor.GREEN + 1 + ChatColor.WHITE + " to " + ChatColor.GREEN + "Steve 's"));
        assertTrue(run("as Steve check").contains(count("Steve", 3)));
        // 3 + 10 is capped at MaxRations 5, and 5 - 10 at MinRations -2.
        assertTrue(run("addRation Steve 10", "as Steve check").contains(count("Steve", 5)));
        assertTrue(run("addRation Steve -10", "as Steve check").contains(count("Steve", -2)));
    }

    @Test
    void freePassMakesOneTeleportFree() throws Exception {
        start();
        assertTrue(run("join Steve", "addRation Steve -2", "freePass Steve").contains("Steve got a " + ChatColor.GOLD + " Free Pass"));
        assertTrue(run("tp Steve").endsWith("went through\n"));
        assertTrue(run("tp Steve").endsWith("cancelled\n"));
    }

    @Test
    void rationsOffStopsChargingAndEarningAndReloadTakesTheConfigWithPlayersOffline() throws Exception {
        config("MinutesInRation: 1");
        start();
        // While off, three teleports and 1500 ticks leave Steve's 2 unchanged.
        String out = run("join Steve", "rations off", "tp Steve", "tp Steve", "tp Steve", "tick 1500", "as Steve check");
        assertTrue(out.contains("Ration Teleport has been turned off"));
        assertFalse(out.contains("got another"));
        assertTrue(out.contains(count("Steve", 2)));
        run("join Bob", "addRation Bob 3", "quit Bob");
        config("FailMessage: No more\nMaxRations: 3");
        assertTrue(run("rations ON", "rations reload").endsWith("reloaded config file\n"));
        // Steve's 2 rations cover two teleports, and the third shows the reloaded FailMessage.
        assertTrue(run("tp Steve", "tp Steve", "tp Steve").contains("Steve: " + ChatColor.RED + "No more"));
    }

    @Test
    void minutesOnlineEarnRationsUpToMaxRationsAndOfflinePlayersEarnNone() throws Exception {
        config("MinutesInRation: 2");
        start();
        String out = run("join Steve", "join Bob", "quit Bob", "tick 1500", "as Steve check");
        assertTrue(out.contains("Steve: " + ChatColor.BOLD + ChatColor.BLUE + "got another Teleport Ration."));
        assertTrue(out.contains(count("Steve", 3)));
        // Adding 2 brings Steve to MaxRations 5, so the next earning run reports Maxed out.
        assertTrue(run("addRation Steve 2", "tick 2400").contains("Steve: " + ChatColor.BOLD + ChatColor.BLUE + "Maxed out"));
        assertTrue(run("join Bob", "as Bob check").contains(count("Bob", 2)));
    }

    @Test
    void cleanupSavesOfflinePlayersAndForgetsThem() throws Exception {
        start();
        // Bob reaches 3 and goes offline; 6000 ticks have to cover a cleanup with the default
        // CleanupEvery of 5.
        run("join Bob", "addRation Bob 1", "quit Bob", "tick 6000");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/RationTeleport/RationTeleport.db"));
                ResultSet saved = db.createStatement().executeQuery("select rations from rations")) {
            assertEquals(3, saved.getInt(1));
            // Changing the saved row directly shows that Bob's rejoin reads the database, so
            // cleanup dropped him from memory.
            db.createStatement().execute("update rations set rations = 0");
        }
        assertTrue(run("join Bob", "as Bob check").contains(count("Bob", 0)));
    }

    @Test
    void stoppingSavesEveryCountForARestart() throws Exception {
        start();
        // The apostrophe in O'Hara checks that a name with a quote survives saving and loading.
        run("join Steve", "join O'Hara", "addRation O'Hara 1", "tp Steve", "stop");
        start();
        String out = run("join Steve", "join O'Hara", "as Steve check", "as O'Hara check");
        assertFalse(out.contains("given"));
        assertTrue(out.contains(count("Steve", 1)) && out.contains(count("O'Hara", 3)));
    }
}
