/*
 * Serves as the plugin entry point, keeping a static instance that the listeners use to reach the
 * shared config. onEnable creates the JoinSystem, ServerSelector, Packet and Scoreboard listeners
 * and opens the BungeeCord plugin channel that ServerSelector sends Connect requests on. On join
 * it clears each player's inventory and gives them the selector item. It also handles the
 * kingoversion, spawn and motd commands.
 */
package bukkit.kingo.hub;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;

import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class main extends JavaPlugin implements Listener, PluginMessageListener{
       
    public String prefix = this.getConfig().getString("prefix");
    /**
     * Set in the constructor, which runs when the server loads the plugin, so getInstance already
     * returns this object by the time onEnable builds the listeners.
     */
    private static main self = null;
	
	//need this for the scoreboard to work
    public static Plugin plugin;
    
    public main() {
        self = this;
    }
    
    //instance
	public static main getInstance()
	{
		return self;
	}

    public void onEnable() {
        
        //register listeners
        new JoinSystem(this);
        // ServerSelector reads its prefix from the config while it is constructed here, so it
        // keeps the value loaded at this point.
        new ServerSelector(this);
        new Packet(this);
        new Scoreboard(this);
        // The outgoing channel has to be registered before ServerSelector calls sendPluginMessage
        // on BungeeCord when a menu slot is clicked.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
		this.getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", this);
        this.getServer().getPluginManager().registerEvents(this, this);
        plugin = this;
        // saveDefaultConfig writes the bundled config.yml to the plugin folder only when no file
        // is there yet, so existing settings are kept.
        this.getConfig().options().copyDefaults(true);
		saveDefaultConfig();
    }
    public void onDisable() {
        
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e){

		//selector item
        Player p = e.getPlayer();
        
        // ServerSelector opens its menu when the held item has this same material type.
        Material selectoricon = Material.getMaterial(getInstance().getConfig().getString("selector-icon"));

    	ItemStack selector = new ItemStack(selectoricon);


    	ItemMeta selectorMeta = selector.getItemMeta();

    	String selectorName = getInstance().getConfig().getString("selector-name");
    	selectorMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', selectorName));
    	String selectorLore = getInstance().getConfig().getString("selector-lore");
		selectorMeta.setLore(Arrays.asList(ChatColor.translateAlternateColorCodes('&', selectorLore)));
		

    	selector.setItemMeta(selectorMeta);


		// Clearing first leaves the selector as the only item a player carries after each join.
		p.getInventory().clear();
        p.getInventory().addItem(selector);

	}
	




    @Override
	public void onPluginMessageReceived(String channel, Player player, byte[] message) {
		if (!channel.equals("BungeeCord")) {
			return;
		}
		ByteArrayDataInput in = ByteStreams.newDataInput(message);
		// The first UTF string of a BungeeCord message is its subchannel name; messages on other
		// channels have already returned above.
		String subchannel = in.readUTF();
		if(subchannel.equals("SomeSubChannel")) {

		}
    }
	
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        
        // The console can ask for the version alone; spawn and motd need a player.
        if (!(sender instanceof Player) && !cmd.getName().equalsIgnoreCase("kingoversion")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix) + ChatColor.RED + "Only players can use this command.");
            return true;
        }
        // p is null only for the console, and the guard above lets the console through for
        // kingoversion alone, so the spawn and motd branches always have a player.
        Player p = sender instanceof Player ? (Player) sender : null;

		FileConfiguration config = main.getInstance().getConfig();
		
		int spawnX = config.getInt("spawnX");
        int spawnY = config.getInt("spawnY");
        int spawnZ = config.getInt("spawnZ");
        int spawnYaw = config.getInt("spawnYaw");
        int spawnPitch = config.getInt("spawnPitch");
		String world = config.getString("world");  

        
        //server version command
       if (cmd.getName().equalsIgnoreCase("kingoversion")){
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix) + ChatColor.BLUE + "version: " + ChatColor.GOLD + "0.6 - BETA");
      	}  

		//spawn command
		if (cmd.getName().equalsIgnoreCase("spawn")){
			Location spawnLoc = new Location (Bukkit.getWorld(world), spawnX, spawnY, spawnZ, spawnYaw, spawnPitch);
			p.teleport(spawnLoc);
			
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix) + ChatColor.BLUE + "You have been teleported to spawn.");
		}
		
		//motd
		if(cmd.getName().equalsIgnoreCase("motd"))
		{
			// Unlike the join-time MOTD in JoinSystem, this command sends the four lines only when
			// motd-Bool is true.
			boolean motd = config.getBoolean("motd-Bool");
			if(motd == true)
			{
				String motdline1 = this.getInstance().getConfig().getString("motd1");
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', motdline1));
			
				String motdline2 = this.getInstance().getConfig().getString("motd2");
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', motdline2));
			
				String motdline3 = this.getInstance().getConfig().getString("motd3");
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', motdline3));
			
				String motdline4 = this.getInstance().getConfig().getString("motd4");
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', motdline4));
			}
			else
			{
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix) + ChatColor.RED + "You dont have enabled the MOTD in the configs");
			}
		}
         // Returning true for every command keeps the server from printing the command's usage
         // text.
         return true;
        
    }   
}
