/*
 * Integration tests that load the built hub plug-in jar through a real SimplePluginManager and
 * JavaPluginLoader, then fire Bukkit events and command dispatches at it and check what it does to
 * mocked players. loadPlugin runs once and builds state that every test shares: the mocked server,
 * the command map, the plugin manager, the messenger and a list of SEVERE log records. Before each
 * test the plugin's config is reloaded and the server and scheduler mocks forget their calls;
 * after each test any collected SEVERE record fails it. The helpers player, join, openMenu and
 * click build the mocks and events the tests reuse, and click takes the inventory that openMenu
 * captured.
 */
package bukkit.kingo.hub;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_8_R3.DispenserRegistry;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.PacketDataSerializer;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerListHeaderFooter;
import net.minecraft.server.v1_8_R3.PacketPlayOutTitle;
import net.minecraft.server.v1_8_R3.PacketPlayOutTitle.EnumTitleAction;
import net.minecraft.server.v1_8_R3.PlayerConnection;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryCustom;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.v1_8_R3.scoreboard.CraftScoreboard;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

/**
 * Loads the built plug-in jar the way the server does and drives it through real CraftBukkit
 * 1.8.8 events, commands and packets; only the server, world, players, scheduler and scoreboard
 * manager are mocks.
 */
class HubTest {

    /**
     * Prefix the plug-in puts in front of its command and menu replies; the expected messages
     * below are built from it plus ChatColor values.
     */
    static final String PREFIX = "§8[§bHub§8] ";

    /**
     * JUnit creates this directory once for the class, so the copied jar and the config.yml the
     * plug-in writes stay out of the working tree.
     */
    @TempDir
    static Path folder;

    static Server server = mock(Server.class);
    static World world = mock(World.class);
    /**
     * Spawn point the plug-in is expected to teleport to; verify matches it through
     * Location.equals, so world, coordinates, yaw and pitch must all match what the plug-in builds
     * from server.getWorld("world").
     */
    static final Location SPAWN = new Location(world, 0, 72, 0, 0, 0);
    static BukkitScheduler scheduler = mock(BukkitScheduler.class);
    static ScoreboardManager scoreboards = mock(ScoreboardManager.class);
    static SimpleCommandMap commands;
    static SimplePluginManager plugins;
    /**
     * A real messenger rather than a mock, so the test can ask afterwards whether the plug-in
     * registered its channels.
     */
    static StandardMessenger messenger = new StandardMessenger();
    static Plugin plugin;
    /**
     * Filled by the log handler below and emptied after each test by noErrors.
     */
    static List<LogRecord> errors = new ArrayList<>();

    @BeforeAll
    static void loadPlugin() throws Exception {
        // Only SEVERE records are kept, so exceptions that Bukkit catches and logs while calling
        // the plug-in fail the test instead of passing unnoticed.
        Logger logger = Logger.getLogger("server");
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) { if (r.getLevel() == Level.SEVERE) errors.add(r); }
            public void flush() { }
            public void close() { }
        });
        when(server.getLogger()).thenReturn(logger);
        Bukkit.setServer(server);
        // Runs the server's static bootstrap so the materials, item metas and packets used below
        // resolve against registered blocks and items.
        DispenserRegistry.c();
        commands = new SimpleCommandMap(server);
        plugins = new SimplePluginManager(server, commands);
        plugins.registerInterface(JavaPluginLoader.class);
        when(server.getPluginManager()).thenReturn(plugins);
        when(server.getMessenger()).thenReturn(messenger);
        when(server.getScheduler()).thenReturn(scheduler);
        when(server.getScoreboardManager()).thenReturn(scoreboards);
        when(server.getItemFactory()).thenReturn(CraftItemFactory.instance());
        when(server.getWorld("world")).thenReturn(world);
        // Answers with a real CraftInventoryCustom so the menu the plug-in builds keeps its size,
        // title and items and can be read back.
        when(server.createInventory(any(), anyInt(), anyString()))
                .thenAnswer(i -> new CraftInventoryCustom(i.getArgument(0), (int) i.getArgument(1), i.getArgument(2)));
        // The CraftScoreboard constructor is reached by reflection with setAccessible; each
        // getNewScoreboard call then returns a fresh board over a new server scoreboard.
        Constructor<CraftScoreboard> board = CraftScoreboard.class.getDeclaredConstructor(net.minecraft.server.v1_8_R3.Scoreboard.class);
        board.setAccessible(true);
        when(scoreboards.getNewScoreboard()).thenAnswer(i -> board.newInstance(new net.minecraft.server.v1_8_R3.Scoreboard()));

        // The jar path comes from the plugin.jar system property; copying it into a plugins
        // directory under the temp folder makes the loader place the data folder there too.
        Path jar = Files.createDirectories(folder.resolve("plugins")).resolve("hub.jar");
        Files.copy(Path.of(System.getProperty("plugin.jar")), jar);
        plugin = plugins.loadPlugin(jar.toFile());
        plugins.enablePlugin(plugin);
    }

    @BeforeEach
    void resetConfig() {
        // Reloading from disk drops values earlier tests set in memory, such as sb-Bool, motd-Bool
        // or the sb-line entries.
        plugin.reloadConfig();
        // server and scheduler are static mocks shared by all tests, so calls left from earlier
        // tests would otherwise count toward times() and never() checks.
        clearInvocations(server, scheduler);
    }

    @AfterEach
    void noErrors() {
        // The list is copied and cleared before asserting, so a failure here does not carry its
        // records into the next test.
        List<LogRecord> logged = new ArrayList<>(errors);
        errors.clear();
        assertTrue(logged.isEmpty(), () -> logged.get(0).getMessage() + ": " + logged.get(0).getThrown());
    }

    /**
     * The handle and its playerConnection are mocked so the packets the plug-in sends can be
     * captured; hasPlayedBefore decides whether the first-join broadcast is expected.
     */
    static CraftPlayer player(String name, boolean playedBefore) {
        CraftPlayer p = mock(CraftPlayer.class);
        EntityPlayer handle = mock(EntityPlayer.class);
        handle.playerConnection = mock(PlayerConnection.class);
        when(p.getHandle()).thenReturn(handle);
        when(p.getName()).thenReturn(name);
        when(p.hasPlayedBefore()).thenReturn(playedBefore);
        when(p.getInventory()).thenReturn(mock(PlayerInventory.class));
        return p;
    }

    static PlayerJoinEvent join(CraftPlayer p) {
        PlayerJoinEvent e = new PlayerJoinEvent(p, "joined");
        plugins.callEvent(e);
        return e;
    }

    /**
     * Fires a right-click style interact with no block or face while the given material is held.
     * atMost(1) fails if the menu opened twice; when it never opened the captor is empty and null
     * is returned.
     */
    static Inventory openMenu(CraftPlayer p, Material held, Action action) {
        when(p.getItemInHand()).thenReturn(new ItemStack(held));
        plugins.callEvent(new PlayerInteractEvent(p, action, null, null, null));
        ArgumentCaptor<Inventory> menu = ArgumentCaptor.forClass(Inventory.class);
        verify(p, atMost(1)).openInventory(menu.capture());
        return menu.getAllValues().isEmpty() ? null : menu.getValue();
    }

    /**
     * The view's top is the given inventory and its bottom the player's inventory, so the raw slot
     * may fall in either; the event is a plain left pick-up.
     */
    static InventoryClickEvent click(CraftPlayer p, Inventory inventory, int slot) {
        InventoryClickEvent e = new InventoryClickEvent(new CraftInventoryView(p, inventory, null),
                SlotType.CONTAINER, slot, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        plugins.callEvent(e);
        return e;
    }

    @Test
    void enableRegistersListenersCommandsChannelsAndWritesConfig() {
        assertTrue(plugin.isEnabled());
        assertEquals("bukkit.kingo.hub.main", plugin.getClass().getName());
        // Handler lists are static and the plug-in is loaded once, so these counts are the
        // plug-in's own registrations per event type.
        assertEquals(4, PlayerJoinEvent.getHandlerList().getRegisteredListeners().length);
        assertEquals(2, PlayerQuitEvent.getHandlerList().getRegisteredListeners().length);
        assertEquals(1, PlayerInteractEvent.getHandlerList().getRegisteredListeners().length);
        assertEquals(1, InventoryClickEvent.getHandlerList().getRegisteredListeners().length);
        for (String name : Arrays.asList("spawn", "motd", "kingoversion"))
            assertSame(plugin, ((PluginCommand) commands.getCommand(name)).getPlugin(), name);
        assertTrue(messenger.isOutgoingChannelRegistered(plugin, "BungeeCord"));
        assertTrue(messenger.isIncomingChannelRegistered(plugin, "BungeeCord"));
        // The file only exists if enabling saved the default config into the data folder.
        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
    }

    @Test
    void joinTeleportsBroadcastsFirstJoinSendsMotdAndSetsJoinMessage() {
        CraftPlayer steve = player("Steve", false);
        PlayerJoinEvent e = join(steve);
        verify(steve).teleport(SPAWN);
        verify(server).broadcastMessage("§eSteve §ajoined the hub for the first time!");
        InOrder motd = inOrder(steve);
        motd.verify(steve).sendMessage("§7§m----------------------------------------");
        motd.verify(steve).sendMessage("§bWelcome to the hub!");
        motd.verify(steve).sendMessage("§7Right click the compass to pick a server.");
        motd.verify(steve).sendMessage("§7§m----------------------------------------");
        assertEquals("§8[§a+§8] §7Steve", e.getJoinMessage());

        // Without this the broadcast from Steve's join would make the never() check for Alex fail.
        clearInvocations(server);
        CraftPlayer alex = player("Alex", true);
        join(alex);
        verify(alex).teleport(SPAWN);
        verify(server, never()).broadcastMessage(anyString());
    }

    @Test
    void quitSetsQuitMessage() {
        PlayerQuitEvent e = new PlayerQuitEvent(player("Steve", true), "left");
        plugins.callEvent(e);
        assertEquals("§8[§c-§8] §7Steve", e.getQuitMessage());
    }

    @Test
    void joinSendsTitleTimesSubtitleAndTabList() throws Exception {
        CraftPlayer p = player("Steve", true);
        join(p);
        ArgumentCaptor<net.minecraft.server.v1_8_R3.Packet> sent = ArgumentCaptor.forClass(net.minecraft.server.v1_8_R3.Packet.class);
        // Three title packets (times, title, subtitle) and one tab-list packet, in that order.
        verify(p.getHandle().playerConnection, times(4)).sendPacket(sent.capture());
        List<PacketDataSerializer> wire = new ArrayList<>();
        for (net.minecraft.server.v1_8_R3.Packet<?> packet : sent.getAllValues()) {
            // Each packet is written into a buffer with its serialising method so the fields can
            // be read back in wire order.
            PacketDataSerializer data = new PacketDataSerializer(Unpooled.buffer());
            packet.b(data);
            wire.add(data);
        }
        assertInstanceOf(PacketPlayOutTitle.class, sent.getAllValues().get(0));
        assertEquals(EnumTitleAction.TIMES, wire.get(0).a(EnumTitleAction.class));
        // The three ints are read in the order the TIMES packet writes them: fade in, stay, fade
        // out, in ticks.
        assertEquals(Arrays.asList(20, 60, 20), Arrays.asList(wire.get(0).readInt(), wire.get(0).readInt(), wire.get(0).readInt()));
        assertEquals(EnumTitleAction.TITLE, wire.get(1).a(EnumTitleAction.class));
        assertEquals("§bWelcome, Steve", wire.get(1).d().c());
        assertEquals(EnumTitleAction.SUBTITLE, wire.get(2).a(EnumTitleAction.class));
        assertEquals("§7Pick a server with the compass", wire.get(2).d().c());
        assertInstanceOf(PacketPlayOutPlayerListHeaderFooter.class, sent.getAllValues().get(3));
        // Header and footer come from the same buffer, so the first read is the header and the
        // second the footer.
        assertEquals("§bHub", wire.get(3).d().c());
        assertEquals("§7Use /spawn to get back to the spawn", wire.get(3).d().c());
    }

    @Test
    void joinBuildsSidebarThatTheTaskShowsWhileEnabled() {
        for (int line = 0; line <= 16; line++)
            if (line != 14)
                plugin.getConfig().set("sb-line" + line, "%blank%");
        CraftPlayer p = player("Steve", true);
        // Returning task id 7 lets the quit check below verify that exactly this task is
        // cancelled.
        when(scheduler.scheduleSyncRepeatingTask(same(plugin), any(Runnable.class), eq(0L), eq(200L))).thenReturn(7);
        join(p);
        ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
        verify(scheduler).scheduleSyncRepeatingTask(same(plugin), task.capture(), eq(0L), eq(200L));
        // Running the captured task by hand stands in for the scheduler, which is a mock and never
        // runs it.
        task.getValue().run();
        ArgumentCaptor<Scoreboard> shown = ArgumentCaptor.forClass(Scoreboard.class);
        verify(p).setScoreboard(shown.capture());

        Objective sidebar = shown.getValue().getObjective(DisplaySlot.SIDEBAR);
        assertEquals("§b§lHub", sidebar.getDisplayName());
        assertEquals(17, shown.getValue().getEntries().size());
        for (int line = 0; line <= 16; line++) {
            String entry = line == 14 ? "§fSteve" :  " ".repeat(line);
            // Each line's score equals its index, so for example sb-line3 appears as three spaces
            // with score 3.
            assertEquals(line, sidebar.getScore(entry).getScore(), "sb-line" + line);
        }

        plugin.getConfig().set("sb-Bool", false);
        CraftPlayer hidden = player("Alex", true);
        join(hidden);
        // times(2) counts Steve's join as well, since invocations are only cleared before each
        // test; task.getValue() is the latest capture, Alex's task.
        verify(scheduler, times(2)).scheduleSyncRepeatingTask(same(plugin), task.capture(), eq(0L), eq(200L));
        task.getValue().run();
        // With sb-Bool false the task still runs but never shows a board.
        verify(hidden, never()).setScoreboard(any());

        plugins.callEvent(new PlayerQuitEvent(p, "left"));
        verify(scheduler).cancelTask(7);
    }

    @Test
    void joinClearsInventoryAndGivesSelector() {
        CraftPlayer p = player("Steve", true);
        join(p);
        InOrder order = inOrder(p.getInventory());
        order.verify(p.getInventory()).clear();
        ArgumentCaptor<ItemStack> given = ArgumentCaptor.forClass(ItemStack.class);
        order.verify(p.getInventory()).addItem(given.capture());
        ItemStack selector = given.getValue();
        assertEquals(Material.COMPASS, selector.getType());
        assertEquals("§bServer Selector", selector.getItemMeta().getDisplayName());
        assertEquals(Arrays.asList("§7Right click to pick a server"), selector.getItemMeta().getLore());
    }

    @Test
    void selectorOpensMenuOnlyWhenHeldAndClicked() {
        Inventory menu = openMenu(player("Steve", true), Material.COMPASS, Action.RIGHT_CLICK_AIR);
        assertEquals(18, menu.getSize());
        assertEquals("§8Pick a server", menu.getTitle());
        assertEquals(Material.IRON_SWORD, menu.getItem(3).getType());
        assertEquals("§9factions", menu.getItem(3).getItemMeta().getDisplayName());
        assertEquals(Material.GRASS, menu.getItem(4).getType());
        assertEquals("§asurvival", menu.getItem(4).getItemMeta().getDisplayName());
        assertEquals(Material.DIAMOND_SWORD, menu.getItem(5).getType());
        assertEquals("§7pvp", menu.getItem(5).getItemMeta().getDisplayName());

        assertNull(openMenu(player("Steve", true), Material.STONE, Action.RIGHT_CLICK_AIR));
        assertNull(openMenu(player("Steve", true), Material.COMPASS, Action.PHYSICAL));
    }

    @Test
    void menuClickSendsConnectToThatServer() {
        // Menu slots 3 to 5 map to these names in order, so servers[slot - 3] is the expected
        // target; slot 4 gives survival.
        String[] servers = {"factions", "survival", "pvp"};
        for (int slot = 3; slot <= 5; slot++) {
            CraftPlayer p = player("Steve", true);
            InventoryClickEvent e = click(p, openMenu(p, Material.COMPASS, Action.RIGHT_CLICK_AIR), slot);
            assertTrue(e.isCancelled());
            InOrder order = inOrder(p);
            // The order matters: message first, then the menu closes, then the plug-in message
            // goes out.
            order.verify(p).sendMessage(PREFIX + ChatColor.BLUE + "Sending you to " + ChatColor.GOLD + servers[slot - 3]);
            order.verify(p).closeInventory();
            ArgumentCaptor<byte[]> message = ArgumentCaptor.forClass(byte[].class);
            order.verify(p).sendPluginMessage(same(plugin), eq("BungeeCord"), message.capture());
            // The payload is a BungeeCord Connect request: the UTF string Connect followed by the
            // target server name.
            ByteArrayDataInput in = ByteStreams.newDataInput(message.getValue());
            assertEquals("Connect", in.readUTF());
            assertEquals(servers[slot - 3], in.readUTF());
        }

        CraftPlayer p = player("Steve", true);
        // A chest that is not the plug-in's menu must be left alone even at a slot that holds a
        // server in the menu.
        assertFalse(click(p, Bukkit.createInventory(null, 18, "Chest"), 4).isCancelled());
        Inventory menu = openMenu(p, Material.COMPASS, Action.RIGHT_CLICK_AIR);
        // Slot 0 of the menu is empty, so the click is not cancelled.
        assertFalse(click(p, menu, 0).isCancelled());
        // Raw slot 49 lies past the menu's 18 slots, so it belongs to the player's inventory and
        // is not menu slot 4.
        assertFalse(click(p, menu, 49).isCancelled(), "slot 4 of the player's own hotbar");
        // None of the three clicks above sends a Connect message.
        verify(p, never()).sendPluginMessage(any(), any(), any());
    }

    @Test
    void commandsTeleportShowMotdAndVersion() {
        CraftPlayer p = player("Steve", true);
        commands.dispatch(p, "spawn");
        verify(p).teleport(SPAWN);
        verify(p).sendMessage(PREFIX + ChatColor.BLUE + "You have been teleported to spawn.");

        commands.dispatch(p, "motd");
        verify(p).sendMessage("§bWelcome to the hub!");
        plugin.getConfig().set("motd-Bool", false);
        commands.dispatch(p, "motd");
        // verify defaults to times(1), so this proves the second /motd with the MOTD disabled did
        // not send the welcome line again.
        verify(p).sendMessage("§bWelcome to the hub!");
        verify(p).sendMessage(PREFIX + ChatColor.RED + "You dont have enabled the MOTD in the configs");

        commands.dispatch(p, "kingoversion");
        verify(p).sendMessage(PREFIX + ChatColor.BLUE + "version: " + ChatColor.GOLD + "0.6 - BETA");

        // kingoversion answers any sender, while spawn rejects senders that are not players.
        ConsoleCommandSender console = mock(ConsoleCommandSender.class);
        commands.dispatch(console, "kingoversion");
        verify(console).sendMessage(PREFIX + ChatColor.BLUE + "version: " + ChatColor.GOLD + "0.6 - BETA");
        commands.dispatch(console, "spawn");
        verify(console).sendMessage(PREFIX + ChatColor.RED + "Only players can use this command.");
    }
}
