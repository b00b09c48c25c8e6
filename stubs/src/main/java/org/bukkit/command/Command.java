// Stand-in for the Bukkit server API: a command from a plugin's plugin.yml, run by the executor the plugin sets.
package org.bukkit.command;

public class Command {

    /**
     * Null until set, unlike Bukkit, where it starts as the owning plugin.
     */
    private TabExecutor executor;

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public TabExecutor getExecutor() {
        return executor;
    }
}
