/*
 * Greets each joining player from the plugin config. It teleports them to the configured spawn and
 * broadcasts a first-join message only for players the server has never seen. It then sends them
 * four MOTD lines privately and replaces the server's join and quit broadcasts with configured
 * text. Every value is read from main's shared config when the event fires, and the constructor
 * registers the listener, so creating it once in onEnable is the only setup it needs.
 */
package bukkit.kingo.hub;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinSystem implements Listener {
    
    public JoinSystem(main plugin)
    {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }


    @EventHandler
    public void onJoin(PlayerJoinEvent e){

        FileConfiguration config = main.getInstance().getConfig();
        
        // Coordinates are whole numbers from the config, and the Location constructor widens yaw
        // and pitch to float, so spawnYaw 90 becomes 90.0.
        int spawnX = config.getInt("spawnX");
        int spawnY = config.getInt("spawnY");
        int spawnZ = config.getInt("spawnZ");
        int spawnYaw = config.getInt("spawnYaw");
        int spawnPitch = config.getInt("spawnPitch");
        String world = config.getString("world");

        Player p = e.getPlayer();
        // Both branches teleport to the same spot; the only extra step for a new player is the
        // server-wide first-join broadcast.
        if(!p.hasPlayedBefore())
        {
           Location spawnLoc = new Location (Bukkit.getWorld(world), spawnX, spawnY, spawnZ, spawnYaw, spawnPitch);
           p.teleport(spawnLoc);

            String firstjoin = main.getInstance().getConfig().getString("first-join-message");
            main.getInstance().getServer().broadcastMessage(ChatColor.translateAlternateColorCodes('&', firstjoin.replace("%player%", p.getName())));
        }
        else
        {
            Location spawnLoc = new Location (Bukkit.getWorld(world), spawnX, spawnY, spawnZ, spawnYaw, spawnPitch);
            p.teleport(spawnLoc);
        }
        
        // These four lines go out on every join, without the motd-Bool check that the motd command
        // applies.
        String motdline1 = main.getInstance().getConfig().getString("motd1");
          p.sendMessage(ChatColor.translateAlternateColorCodes('&', motdline1));
      
          String motdline2 = main.getInstance().getConfig().getString("motd2");
          p.sendMessage(ChatColor.translateAlternateColorCodes('&', motdline2));
      
          String motdline3 = main.getInstance().getConfig().getString("motd3");
          p.sendMessage(ChatColor.translateAlternateColorCodes('&', motdline3));
      
          String motdline4 = main.getInstance().getConfig().getString("motd4");
          p.sendMessage(ChatColor.translateAlternateColorCodes('&', motdline4));
          
        String joinMessage = config.getString("join-message");
        // %player% becomes the joining player's name, so a join-message of "&e%player% joined" for
        // Steve shows a yellow "Steve joined".
        e.setJoinMessage(ChatColor.translateAlternateColorCodes('&', joinMessage.replace("%player%", p.getName())));
        e.getJoinMessage();

    }
    @EventHandler
    public void onQuit(PlayerQuitEvent e)
    {
        FileConfiguration config = main.getInstance().getConfig();
        Player p = e.getPlayer();
        String quitMessage = config.getString("quit-message");
        e.setQuitMessage(ChatColor.translateAlternateColorCodes('&', quitMessage.replace("%player%", p.getName())));
        e.getQuitMessage();
    }
}
