// Stand-in for the Bukkit server API: a world of the stand-in server, its clock and its weather.
package org.bukkit;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class World {

    private final Server server;
    private final String name;
    private final long seed;
    private long fullTime;
    private boolean storm;
    private boolean thundering;

    public World(Server server, String name, long seed) {
        this.server = server;
        this.name = name;
        this.seed = seed;
    }

    public String getName() {
        return name;
    }

    /** The time of day, 0 to 23999 ticks. */
    public long getTime() {
        // A negative full time gives a negative result here, whereas Bukkit adds 24000 to bring it
        // into range.
        return fullTime % 24000;
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long fullTime) {
        this.fullTime = fullTime;
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
    }

    public boolean hasStorm() {
        return storm;
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public long getSeed() {
        return seed;
    }
}
