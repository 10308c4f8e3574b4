// Stand-in for an online player behind the Bukkit API's Player (part of the stand-in server in
// stubs/). Everything the player gets (messages, action bars, boss bars, sounds, opened
// inventories) is printed as "[name] text" through the server and kept in received(). Helper
// methods let a test or the console act as the player.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandInPlayer extends StandInEntity.Mob implements Player {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final StandInServer server;
    private final String name;
    private final List<String> received = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory crafting = new StandInInventory(this, 5, Component.text("Crafting"));
    private InventoryView openView;
    private Component playerListName;
    private boolean op;

    public StandInPlayer(StandInServer server, String name, UUID id, Location spawn) {
        super(id, spawn, 1.62);
        this.server = server;
        this.name = name;
    }

    // --- output ---

    private void receive(String text) {
        received.add(text);
        server.out("[" + name + "] " + text);
    }

    private static String plain(Component c) {
        return c == null ? "" : PLAIN.serialize(c);
    }

    /** Everything this player got, in order, as printed without the "[name] " prefix. */
    public List<String> received() { return received; }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        receive(plain(message));
    }

    @Override
    public void sendMessage(String message) {
        receive(plain(LegacyComponentSerializer.legacySection().deserialize(message)));
    }

    @Override
    public void sendActionBar(Component message) { receive("(action bar) " + plain(message)); }

    @Override
    public void showBossBar(BossBar bar) { receive("(boss bar) " + plain(bar.name())); }

    @Override
    public void hideBossBar(BossBar bar) { receive("(boss bar hidden) " + plain(bar.name())); }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        receive("(sound) " + sound.name());
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        receive("(sound) " + sound.name());
    }

    // --- identity, permissions ---

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    @Override public boolean hasPlayedBefore() { return server.hasPlayedBefore(getUniqueId()); }

    @Override public Component playerListName() { return playerListName != null ? playerListName : Component.text(name); }
    @Override public void playerListName(Component name) { playerListName = name; }
    @Override public boolean isOp() { return op; }
    @Override public void setOp(boolean value) { op = value; }

    /** An explicit grant or denial; it wins over the plugin.yml default. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission.toLowerCase(Locale.ROOT));
        return set != null ? set : server.getPluginManager().permissionDefault(permission, op);
    }

    // --- position ---

    /** Moves the player; a change of world fires PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) call(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    // --- inventories ---

    @Override public PlayerInventory getInventory() { return inventory; }

    /** The open view; with nothing open, the player's own crafting view. */
    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new StandInInventoryView(crafting, inventory, this);
    }

    /** Closes an open view first (InventoryCloseEvent), then prints the title and the filled slots. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        if (openView != null) closeInventory();
        openView = new StandInInventoryView(inv, inventory, this);
        receive("(inventory) " + (inv instanceof StandInInventory s ? plain(s.title()) : ""));
        for (String line : slotLines(inv)) receive("(inventory)   " + line);
        return openView;
    }

    /** Fires InventoryCloseEvent for an open view, then closes it. */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        call(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
    }

    /** The open inventory's filled slots, one line each: {@code slot: MATERIAL [xN] "name"}. */
    public String describeOpenInventory() {
        return openView == null ? "" : String.join("\n", slotLines(openView.getTopInventory()));
    }

    private static List<String> slotLines(Inventory inv) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null || it.getType().isAir()) continue;
            String line = i + ": " + it.getType() + (it.getAmount() != 1 ? " x" + it.getAmount() : "");
            if (it.hasItemMeta() && it.getItemMeta().hasDisplayName()) {
                line += " \"" + plain(it.getItemMeta().displayName()) + "\"";
            }
            lines.add(line);
        }
        return lines;
    }

    // --- acting as the player (tests and console) ---

    private <E extends Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** Says something in chat (AsyncChatEvent through the server). */
    public void chat(String message) { server.chat(this, message); }

    /** Clicks a raw slot of the open view (InventoryClickEvent); true when cancelled. */
    public boolean click(int rawSlot) {
        return call(new InventoryClickEvent(getOpenInventory(), rawSlot)).isCancelled();
    }

    /**
     * Puts an item into a raw slot of the open view, as a click with it on the cursor would
     * (InventoryClickEvent); it lands unless the click is cancelled. True when cancelled.
     */
    public boolean place(int rawSlot, ItemStack item) {
        InventoryClickEvent e = call(new InventoryClickEvent(getOpenInventory(), rawSlot));
        if (!e.isCancelled() && e.getClickedInventory() != null) e.getClickedInventory().setItem(e.getSlot(), item);
        return e.isCancelled();
    }

    /** Walks to a location (PlayerMoveEvent) and stays put when cancelled; true when cancelled. */
    public boolean moveTo(Location to) {
        PlayerMoveEvent e = call(new PlayerMoveEvent(this, getLocation(), to.clone()));
        if (!e.isCancelled()) teleport(e.getTo());
        return e.isCancelled();
    }

    /** Hits an entity by hand (EntityDamageByEntityEvent); true when cancelled. */
    public boolean attack(Entity victim) {
        return call(new EntityDamageByEntityEvent(this, victim, DamageCause.ENTITY_ATTACK, 1.0)).isCancelled();
    }

    /** Hits an entity with an arrow this player shot; true when cancelled. */
    public boolean shoot(Entity victim) {
        StandInEntity.ArrowImpl arrow = new StandInEntity.ArrowImpl(getEyeLocation(), this);
        return call(new EntityDamageByEntityEvent(arrow, victim, DamageCause.PROJECTILE, 2.0)).isCancelled();
    }

    /**
     * Throws a splash potion of poison that hits the given entities (PotionSplashEvent); those left
     * with an intensity above 0 get the effect. True when cancelled.
     */
    public boolean splash(Collection<LivingEntity> hit) {
        PotionEffect poison = new PotionEffect(PotionEffectType.POISON, 900, 0);
        StandInEntity.Potion potion = new StandInEntity.Potion(getEyeLocation(), this, List.of(poison));
        Map<LivingEntity, Double> affected = new LinkedHashMap<>();
        for (LivingEntity e : hit) affected.put(e, 1.0);
        PotionSplashEvent e = call(new PotionSplashEvent(potion, affected));
        if (e.isCancelled()) return true;
        for (LivingEntity target : e.getAffectedEntities()) target.addPotionEffect(poison);
        return false;
    }

    /** Breaks a block (BlockBreakEvent); it turns to air unless cancelled. True when cancelled. */
    public boolean breakBlock(Block block) {
        boolean cancelled = call(new BlockBreakEvent(block, this)).isCancelled();
        if (!cancelled) block.setType(Material.AIR);
        return cancelled;
    }

    /** Places a block (BlockPlaceEvent after the type is set; put back when cancelled). True when cancelled. */
    public boolean placeBlock(Block block, Material type) {
        Material before = block.getType();
        block.setType(type);
        boolean cancelled = call(new BlockPlaceEvent(block, this)).isCancelled();
        if (cancelled) block.setType(before);
        return cancelled;
    }

    /**
     * Clicks with the main hand (PlayerInteractEvent); the block counts only for the *_BLOCK
     * actions. A right click on a container that is not cancelled opens its inventory. True when
     * cancelled (air clicks start out cancelled, as in Bukkit).
     */
    public boolean interact(Action action, Block block) {
        boolean onBlock = action == Action.LEFT_CLICK_BLOCK || action == Action.RIGHT_CLICK_BLOCK;
        ItemStack held = inventory.getItemInMainHand();
        PlayerInteractEvent e = call(new PlayerInteractEvent(this, action, held.getType().isAir() ? null : held,
                onBlock ? block : null, EquipmentSlot.HAND));
        if (!e.isCancelled() && action == Action.RIGHT_CLICK_BLOCK && block.getState() instanceof Container c) {
            openInventory(c.getInventory());
        }
        return e.isCancelled();
    }

    /** Writes the front of a sign (SignChangeEvent); the event's lines are kept unless cancelled. True when cancelled. */
    public boolean editSign(Block sign, String... lines) {
        List<Component> text = new ArrayList<>();
        for (int i = 0; i < 4; i++) text.add(i < lines.length ? Component.text(lines[i]) : Component.empty());
        SignChangeEvent e = call(new SignChangeEvent(sign, this, text, Side.FRONT));
        if (!e.isCancelled() && sign.getState() instanceof Sign s) {
            SignSide front = s.getSide(Side.FRONT);
            for (int i = 0; i < 4; i++) front.line(i, e.line(i));
        }
        return e.isCancelled();
    }

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }
}
