/*
 * Implements a server picker for a proxy network. Clicking while holding the configured selector
 * item opens an 18-slot menu listing three configured servers. Clicking one of them sends a
 * Connect request through the BungeeCord plugin channel, which main registers in onEnable.
 * onInteract places the items at slots 3, 4 and 5, and onClick recognizes the menu only by its
 * translated title and those same slot numbers, so the two methods must change together.
 */
package bukkit.kingo.hub;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ServerSelector implements Listener {
    
    /**
     * Read once, when the listener is constructed, so later prefix values reach these messages
     * only through a newly constructed ServerSelector.
     */
    public String prefix = main.getInstance().getConfig().getString("prefix");
    
    public ServerSelector(main plugin)
    {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
	@EventHandler
	public void onInteract(PlayerInteractEvent e)
	{
        FileConfiguration config = main.getInstance().getConfig();
        
        String selectorMenuName = config.getString("selector-menu-name");
        // These config values must name Material constants, for example DIAMOND_SWORD.
        Material joinRight = Material.getMaterial(main.getInstance().getConfig().getString("join-right-item"));
        Material joinMiddle = Material.getMaterial(main.getInstance().getConfig().getString("join-middle-item"));
        Material joinLeft = Material.getMaterial(main.getInstance().getConfig().getString("join-left-item"));

        // Every click action counts, left or right, on air or on a block; only the PHYSICAL
        // action, such as stepping on a pressure plate, is left out.
        if (e.getAction() == Action.LEFT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_AIR || 
              e.getAction() == Action.LEFT_CLICK_BLOCK || e.getAction() == Action.RIGHT_CLICK_BLOCK) 
        {

    
            // The menu and its items are rebuilt on each qualifying interaction, before the held
            // item is checked, so changes to the loaded config show the next time the menu opens.
            ItemStack right = new ItemStack(joinRight);
            ItemMeta rightMeta = right.getItemMeta();
            rightMeta.setDisplayName(ChatColor.GRAY + main.getInstance().getConfig().getString("join-right"));
            rightMeta.setLore(Arrays.asList(ChatColor.DARK_GRAY + "PVP", ChatColor.GREEN + "Click to join " + main.getInstance().getConfig().getString("join-right")));
            right.setItemMeta(rightMeta);

            ItemStack middle = new ItemStack(joinMiddle);
            ItemMeta middleMeta = middle.getItemMeta();
            middleMeta.setDisplayName(ChatColor.GREEN + main.getInstance().getConfig().getString("join-middle"));
            middleMeta.setLore(Arrays.asList(ChatColor.DARK_GRAY + "SURVIVAL", ChatColor.GREEN + "Click to join " + main.getInstance().getConfig().getString("join-middle")));
            middle.setItemMeta(middleMeta);

            ItemStack left = new ItemStack(joinLeft);
            ItemMeta leftMeta = left.getItemMeta();
            leftMeta.setDisplayName(ChatColor.BLUE + main.getInstance().getConfig().getString("join-left"));
            leftMeta.setLore(Arrays.asList(ChatColor.DARK_GRAY + "SURVIVAL/PVP", ChatColor.GREEN + "Click to join " + main.getInstance().getConfig().getString("join-left")));
            left.setItemMeta(leftMeta);

            Inventory selector = Bukkit.createInventory(null, 18, 
                    ChatColor.translateAlternateColorCodes('&', selectorMenuName));

            // Slots 3, 4 and 5 are the middle of the top row, from left to right: left server,
            // middle server, right server.
            selector.setItem(4, middle);
            selector.setItem(3, left);
            selector.setItem(5, right);

            

        Player p = e.getPlayer();
        // The held item is compared by type only, against the same selector-icon material that
        // main gives each player on join.
        if(p.getItemInHand().getType().equals(Material.valueOf(main.getInstance().getConfig().getString("selector-icon"))))
            e.getPlayer().openInventory(selector);
       
        }
    }
    
    @EventHandler
    public void onClick(InventoryClickEvent e)
    {

        Player p = (Player)e.getWhoClicked();
        
        String joinMiddle = main.getInstance().getConfig().getString("join-middle");
        String joinLeft = main.getInstance().getConfig().getString("join-left");
        String joinRight = main.getInstance().getConfig().getString("join-right");

        String selectorMenuName = ChatColor.translateAlternateColorCodes('&', main.getInstance().getConfig().getString("selector-menu-name"));
        // Any inventory whose title equals the translated menu name is treated as the selector;
        // clicks outside slots 3 to 5 are not cancelled.
        if(e.getInventory().getTitle().equals(selectorMenuName)){
            // Raw slot numbers, which count the menu's own slots first, must match the setItem
            // positions in onInteract: 4 middle, 3 left, 5 right.
            if(e.getRawSlot() == 4){
                // Cancelling keeps the clicked display item from being picked up before the menu
                // closes.
                e.setCancelled(true);
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix) + ChatColor.BLUE + "Sending you to " + ChatColor.GOLD + joinMiddle);
                p.closeInventory();
                
                // A BungeeCord Connect request is two UTF strings, the subchannel and then the
                // target server, so join-middle must match a server name the proxy knows.
                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                out.writeUTF("Connect");
                out.writeUTF(joinMiddle);
                p.sendPluginMessage(main.getInstance(), "BungeeCord", out.toByteArray());
                
            }
            if(e.getRawSlot() == 3){
                e.setCancelled(true);
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix) + ChatColor.BLUE + "Sending you to " + ChatColor.GOLD + joinLeft);
                p.closeInventory();
                
                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                out.writeUTF("Connect");
                out.writeUTF(joinLeft);
                p.sendPluginMessage(main.getInstance(), "BungeeCord", out.toByteArray());
                
            }
            if(e.getRawSlot() == 5){
                e.setCancelled(true);
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix) + ChatColor.BLUE + "Sending you to " + ChatColor.GOLD + joinRight);
                p.closeInventory();
                
                ByteArrayDataOutput out = ByteStreams.newDataOutput();
                out.writeUTF("Connect");
                out.writeUTF(joinRight);
                p.sendPluginMessage(main.getInstance(), "BungeeCord", out.toByteArray());

            }
        }
    }
}
