// Stand-in for the Bukkit API's block states (part of the stand-in server in stubs/): plain states,
// signs with two sides of four lines, containers and chests (two chests side by side make a
// double chest).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;

public class StandInBlockState implements BlockState {
    protected final StandInBlock block;

    public StandInBlockState(StandInBlock block) {
        this.block = block;
    }

    @Override public Block getBlock() { return block; }
    @Override public Material getType() { return block.getType(); }

    public static final class SignState extends StandInBlockState implements Sign {
        public SignState(StandInBlock block) {
            super(block);
        }

        @Override
        public SignSide getSide(Side side) {
            Component[][] lines = block.world().blockEntity(block.getX(), block.getY(), block.getZ(), () -> {
                Component[][] l = new Component[2][4];
                for (Component[] s : l) Arrays.fill(s, Component.empty());
                return l;
            });
            Component[] sideLines = lines[side.ordinal()];
            return new SignSide() {
                @Override public Component line(int index) { return sideLines[index]; }
                @Override public void line(int index, Component line) { sideLines[index] = line; }
                @Override public List<Component> lines() { return new ArrayList<>(Arrays.asList(sideLines)); }
            };
        }
    }

    public static class ContainerState extends StandInBlockState implements Container {
        static final Map<Material, Integer> SIZES = Map.of(Material.CHEST, 27, Material.TRAPPED_CHEST, 27,
                Material.BARREL, 27, Material.SHULKER_BOX, 27, Material.FURNACE, 3, Material.BLAST_FURNACE, 3,
                Material.SMOKER, 3);

        public ContainerState(StandInBlock block) {
            super(block);
        }

        /** This block's own inventory, kept in the world. */
        protected Inventory blockInventory() {
            Material t = block.getType();
            return block.world().blockEntity(block.getX(), block.getY(), block.getZ(),
                    () -> new StandInInventory(this, SIZES.get(t), Component.text(title(t))));
        }

        @Override
        public Inventory getInventory() { return blockInventory(); }

        private static String title(Material t) {
            StringBuilder sb = new StringBuilder();
            for (String w : t.name().toLowerCase(Locale.ROOT).replace("trapped_", "").split("_")) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
            return sb.toString();
        }
    }

    public static final class ChestState extends ContainerState implements Chest {
        public ChestState(StandInBlock block) {
            super(block);
        }

        /** With a chest of the same type on a horizontal side, the inventory of both halves. */
        @Override
        public Inventory getInventory() {
            // Here, any chest of the same type on any horizontal side makes a double chest, and
            // only the direction of that side orders the halves. In Bukkit, the chest's own block
            // data, its chest type and facing, decides whether it joins a neighbour and which half
            // is left.
            for (BlockFace face : new BlockFace[] {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                Block other = block.getRelative(face);
                if (other.getType() != block.getType()) continue;
                Inventory mine = blockInventory();
                Inventory theirs = ((ChestState) other.getState(false)).blockInventory();
                boolean mineLeft = face == BlockFace.EAST || face == BlockFace.SOUTH;
                return new StandInDoubleChestInventory(mineLeft ? mine : theirs, mineLeft ? theirs : mine);
            }
            return blockInventory();
        }
    }
}
