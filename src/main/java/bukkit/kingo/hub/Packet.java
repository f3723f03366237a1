/*
 * On each join, sends the player a welcome title and subtitle and sets their tab-list header and
 * footer. It writes raw 1.8 server packets straight to the player's connection. All text comes
 * from the config with & color codes translated, and %player% is replaced in the title lines. Each
 * string is wrapped as the text of a one-field JSON chat component before the packets are built.
 */
package bukkit.kingo.hub;

import java.lang.reflect.Field;

import net.md_5.bungee.api.ChatColor;
import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.PacketPlayOutPlayerListHeaderFooter;
import net.minecraft.server.v1_8_R3.PacketPlayOutTitle;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class Packet implements Listener {
    
    public Packet(main plugin)
    {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e)
    {
        Player p = e.getPlayer();
        
        FileConfiguration config = main.getInstance().getConfig();
        
        // For example, titlestay 3 gives 60 ticks, since the server runs 20 ticks a second.
        int titleIn = config.getInt("titlefadein") * 20; // fade-in time, seconds converted to ticks
		int titleStay = config.getInt("titlestay") * 20; // stay time, seconds converted to ticks
		int titleOut = config.getInt("titlefadeout") * 20; // fade-out time, seconds converted to ticks
        
        String getTitle = config.getString("welcome-title");
		String getSub = config.getString("subtitle");
		
		
		// The translated text is placed between the quotes of {"text": "..."} and parsed by the
		// serializer, so the color codes travel inside the text value itself.
		IChatBaseComponent titleMessage = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + ChatColor.translateAlternateColorCodes('&', getTitle.replace("%player%", p.getName())) + "\"}");
		IChatBaseComponent subTitle = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + ChatColor.translateAlternateColorCodes('&', getSub.replace("%player%", p.getName())) + "\"}");
		
		// The 1.8.8 server writes the three timings only into a TIMES packet, so they are sent in one
		// of their own before the title and subtitle, which then appear and fade together.
		PacketPlayOutTitle times = new PacketPlayOutTitle(titleIn, titleStay, titleOut);
		PacketPlayOutTitle title = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, titleMessage, titleIn, titleStay, titleOut);
		PacketPlayOutTitle subtitle = new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.SUBTITLE, subTitle, titleIn, titleStay, titleOut);
		
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(times);
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(title);
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(subtitle);

		
		String header = config.getString("tablist-header");
		String footer = config.getString("tablist-footer");
		
		// Header and footer get no %player% replacement, so every player sees the same tab-list
		// text.
		IChatBaseComponent top = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + ChatColor.translateAlternateColorCodes('&', header) + "\"}");
		IChatBaseComponent bottom = IChatBaseComponent.ChatSerializer.a("{\"text\": \"" + ChatColor.translateAlternateColorCodes('&', footer) + "\"}");
		
		PacketPlayOutPlayerListHeaderFooter tablist = new PacketPlayOutPlayerListHeaderFooter();
		
		try 
		{
			// The packet is built empty, and its declared fields a and b are set by reflection to
			// the header and footer components. If a lookup or set throws, the trace is printed
			// and the packet below is still sent with whatever fields were filled.
			Field headerField = tablist.getClass().getDeclaredField("a"); 
			headerField.setAccessible(true);
			headerField.set(tablist, top);
			headerField.setAccessible(!headerField.isAccessible());
			
			Field footerField = tablist.getClass().getDeclaredField("b"); 
			footerField.setAccessible(true);
			footerField.set(tablist, bottom);
			footerField.setAccessible(!footerField.isAccessible());
		}
		
		catch (Exception ev)
		{
			ev.printStackTrace();
		}
		
		((CraftPlayer)p).getHandle().playerConnection.sendPacket(tablist);
		
    }
}
