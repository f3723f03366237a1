package bukkit.kingo.hub;

import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Builds a separate sidebar per joining player from the sb-line entries and reapplies it on a
 * timer.
 */
public class Scoreboard implements Listener {
         
    // The repeating task of each online player, cancelled when that player quits.
    private final Map<Player, Integer> tasks = new HashMap<Player, Integer>();

    public Scoreboard(main plugin)
    {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
        
    @EventHandler
    public void playerJoin(PlayerJoinEvent e)
    {

    final Player p = e.getPlayer();
    FileConfiguration config = main.getInstance().getConfig();

    // Read once at join; changing the config later does not affect timers that are already
    // running.
    final Boolean sbBoolean = config.getBoolean("sb-Bool");

    String sbTitle = config.getString("sb-Title");
    // Each line is a score entry keyed by its text, so two lines with identical text would merge
    // into one; %blank% expands to a different number of spaces per line to keep empty lines
    // distinct.
    String sbLine16 = config.getString("sb-line16").replace("%blank%", "                ").replace("%player%", p.getName());
    String sbLine15 = config.getString("sb-line15").replace("%blank%", "               ").replace("%player%", p.getName());
    String sbLine14 = config.getString("sb-line14").replace("%blank%", "              ").replace("%player%", p.getName());
    String sbLine13 = config.getString("sb-line13").replace("%blank%", "             ").replace("%player%", p.getName());
    String sbLine12 = config.getString("sb-line12").replace("%blank%", "            ").replace("%player%", p.getName());
    String sbLine11 = config.getString("sb-line11").replace("%blank%", "           ").replace("%player%", p.getName());
    String sbLine10 = config.getString("sb-line10").replace("%blank%", "          ").replace("%player%", p.getName());
    // Line N expands %blank% to N spaces, so no two lines that use only %blank% collapse into one
    // entry.
    String sbLine9 = config.getString("sb-line9").replace("%blank%", "         ").replace("%player%", p.getName());
    String sbLine8 = config.getString("sb-line8").replace("%blank%", "        ").replace("%player%", p.getName());
    String sbLine7 = config.getString("sb-line7").replace("%blank%", "       ").replace("%player%", p.getName());
    String sbLine6 = config.getString("sb-line6").replace("%blank%", "      ").replace("%player%", p.getName());
    String sbLine5 = config.getString("sb-line5").replace("%blank%", "     ").replace("%player%", p.getName());
    String sbLine4 = config.getString("sb-line4").replace("%blank%", "    ").replace("%player%", p.getName());
    String sbLine3 = config.getString("sb-line3").replace("%blank%", "   ").replace("%player%", p.getName());
    String sbLine2 = config.getString("sb-line2").replace("%blank%", "  ").replace("%player%", p.getName());
    String sbLine1 = config.getString("sb-line1").replace("%blank%", " ").replace("%player%", p.getName());
    // Line 0 turns %blank% into an empty string, so it cannot serve as a blank spacer like the
    // other lines.
    String sbLine0 = config.getString("sb-line0").replace("%blank%", ""). replace("%player%", p.getName());

    ScoreboardManager manager = Bukkit.getScoreboardManager();
    // A fresh scoreboard per player keeps the %player% substitutions separate for each viewer.
    final org.bukkit.scoreboard.Scoreboard sBoard = manager.getNewScoreboard();

        // Objective names must be unique only within a scoreboard, so the fixed name "test" works
        // because every player has a new board.
        Objective obj = sBoard.registerNewObjective("test", "dummy");
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);
        obj.setDisplayName(ChatColor.translateAlternateColorCodes('&', sbTitle));
    
        // Seventeen entries, scores 16 down to 0, are registered; the sidebar shows them ordered
        // by score, highest at the top.
        Score score = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine16));
        score.setScore(16);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score1 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine15));
        score1.setScore(15);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score2 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine14));
        score2.setScore(14);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score3 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine13));
        score3.setScore(13);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score4 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine12));
        score4.setScore(12);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score5 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine11));
        score5.setScore(11);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score6 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine10));
        score6.setScore(10);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score7 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine9));
        score7.setScore(9);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score8 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine8));
        score8.setScore(8);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score9 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine7));
        score9.setScore(7);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score10 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine6));
        score10.setScore(6);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score11 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine5));
        score11.setScore(5);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score12 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine4));
        score12.setScore(4);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score13 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine3));
        score13.setScore(3);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score14 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine2));
        score14.setScore(2);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score15 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine1));
        score15.setScore(1);//1 will be at the bottom of the list, 2 next, etc.
    
        Score score16 = obj.getScore(ChatColor.translateAlternateColorCodes('&', sbLine0));
        score16.setScore(0);//1 will be at the bottom of the list, 2 next, etc.

    // Starts right away (delay 0) and repeats every 200 ticks, about 10 seconds, until the player
    // quits.
    tasks.put(p, Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(main.plugin, 
    new Runnable()
{
    @Override
    public void run()
    {
        if(sbBoolean)
            p.setScoreboard(sBoard);
    }
}, 0L, 200L));
           
    }

    @EventHandler
    public void playerQuit(PlayerQuitEvent e)
    {
        Integer task = tasks.remove(e.getPlayer());
        if(task != null)
            Bukkit.getServer().getScheduler().cancelTask(task);
    }
}
