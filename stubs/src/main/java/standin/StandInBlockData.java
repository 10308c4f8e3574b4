// Stand-in for the Bukkit API's BlockData and Ageable crop data (part of the stand-in server in stubs/).
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;

/**
 * Equality here is by identity, since equals is not overridden. Bukkit's block data compares the
 * material and its properties.
 */
public class StandInBlockData implements BlockData {
    private final Material material;

    public StandInBlockData(Material material) {
        this.material = material;
    }

    @Override public Material getMaterial() { return material; }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    public static final class Age extends StandInBlockData implements Ageable {
        private int age;
        private final int max;

        public Age(Material material, int age, int max) {
            super(material);
            this.age = age;
            this.max = max;
        }

        @Override public int getAge() { return age; }
        @Override public int getMaximumAge() { return max; }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > max) throw new IllegalArgumentException("age " + age + " not in 0.." + max);
            this.age = age;
        }
    }
}
