// Stand-in for the LuckPerms plug-in behind the real LuckPerms API jar (part of the stand-in server
// in stubs/): a LuckPerms instance registered with LuckPermsProvider, users with a node map, and the
// meta and prefix node builders. Interfaces are java.lang.reflect.Proxy objects: the members
// listed in the switches work, default methods run as written, any other member throws
// UnsupportedOperationException.
package standin.plugins;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;

import standin.StandInServer;

public final class StandInLuckPerms {
    private static final Object NO = new Object();
    private static StandInLuckPerms current;

    private final StandInServer server;
    /** Each user's nodes, in the order they were added. */
    private final Map<UUID, Set<Node>> users = new HashMap<>();

    private StandInLuckPerms(StandInServer server) { this.server = server; }

    static void install(StandInServer server) {
        current = new StandInLuckPerms(server);
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, current.api());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register the LuckPerms stand-in", e);
        }
    }

    private static StandInLuckPerms require() {
        if (current == null || current.server != StandInServer.get())
            throw new IllegalStateException("the LuckPerms stand-in is not switched on");
        return current;
    }

    /** The keys of a user's nodes, e.g. "meta.teamx-team.Alpha" or "prefix.150.[A] "; empty for unknown users. */
    public static List<String> nodes(UUID uuid) {
        List<String> keys = new ArrayList<>();
        for (Node n : require().users.getOrDefault(uuid, Set.of())) keys.add(n.toString());
        return keys;
    }

    /** A user's nodes as plain lines for the console. */
    public static String describe(UUID uuid) {
        List<String> keys = nodes(uuid);
        return keys.isEmpty() ? "no nodes" : String.join("\n", keys);
    }

    private LuckPerms api() {
        UserManager userManager = proxy(UserManager.class, (name, a) -> switch (name) {
            case "modifyUser" -> {
                User user = user((UUID) a[0]);
                ((Consumer<? super User>) a[1]).accept(user);
                // This stub runs the action at once on the calling thread and saves nothing,
                // whereas LuckPerms loads the user, applies the action and then saves the user's
                // data back to its storage.
                yield CompletableFuture.completedFuture(null);
            }
            // An unknown UUID gets a new empty user in this stub rather than being loaded from
            // LuckPerms storage.
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) a[0]));
            // Ignores the user and writes nothing, unlike LuckPerms, which saves the user's data
            // to its storage.
            case "saveUser" -> CompletableFuture.completedFuture(null);
            case "getUser" -> a[0] instanceof UUID id && users.containsKey(id) ? user(id) : a[0] instanceof UUID ? null : NO;
            default -> NO;
        });
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (name, a) -> switch (name) {
            case "forMeta" -> builder(MetaNode.Builder.class, NodeType.META);
            case "forPrefix" -> builder(PrefixNode.Builder.class, NodeType.PREFIX);
            default -> NO;
        });
        return proxy(LuckPerms.class, (name, a) -> switch (name) {
            case "getUserManager" -> userManager;
            case "getNodeBuilderRegistry" -> builders;
            default -> NO;
        });
    }

    private User user(UUID uuid) {
        Set<Node> nodes = users.computeIfAbsent(uuid, k -> new LinkedHashSet<>());
        NodeMap data = proxy(NodeMap.class, (name, a) -> switch (name) {
            case "add" -> a.length != 1 ? NO : nodes.add((Node) a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS;
            case "remove" -> nodes.remove((Node) a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
            case "clear" -> {
                if (a.length == 0) nodes.clear();
                else if (a.length == 1 && a[0] instanceof Predicate<?> p) nodes.removeIf(n -> ((Predicate<Object>) p).test(n));
                else yield NO;
                yield null;
            }
            case "toCollection" -> List.copyOf(nodes);
            default -> NO;
        });
        // Every call builds a new User proxy and proxy equality is identity, so two Users for the
        // same UUID are not equal in this stub, whereas LuckPerms keeps one loaded User object per
        // UUID.
        return proxy(User.class, (name, a) -> switch (name) {
            case "getUniqueId" -> uuid;
            case "data" -> data;
            case "getNodes" -> a.length == 0 ? List.copyOf(nodes) : NO;
            default -> NO;
        });
    }

    /** A node builder; build() makes a node whose key follows LuckPerms' "meta.key.value" / "prefix.priority.prefix". */
    private static Object builder(Class<?> type, NodeType<?> nodeType) {
        Map<String, Object> f = new HashMap<>(Map.of("value", true, "priority", 0));
        Object[] self = new Object[1];
        self[0] = proxy(type, (name, a) -> switch (name) {
            case "key", "prefix", "priority" -> { f.put(name, a[0]); yield self[0]; }
            case "value" -> { f.put(a[0] instanceof Boolean ? "value" : "metaValue", a[0]); yield self[0]; }
            case "build" -> {
                boolean meta = nodeType == NodeType.META;
                String value = (String) Objects.requireNonNull(f.get(meta ? "metaValue" : "prefix"), "value");
                String key = meta ? (String) Objects.requireNonNull(f.get("key"), "key") : null;
                int priority = (Integer) f.get("priority");
                NodeData d = new NodeData(nodeType, meta ? "meta." + key + "." + value : "prefix." + priority + "." + value,
                        (Boolean) f.get("value"), key, value, priority);
                yield Proxy.newProxyInstance(StandInLuckPerms.class.getClassLoader(),
                        new Class<?>[] {meta ? MetaNode.class : PrefixNode.class}, d);
            }
            default -> NO;
        });
        return self[0];
    }

    /** The data of one node; nodes are equal when type, key and value are. */
    record NodeData(NodeType<?> type, String key, boolean value, String metaKey, String metaValue, int priority)
            implements InvocationHandler {
        @Override public Object invoke(Object p, Method m, Object[] args) throws Throwable {
            Object[] a = args == null ? new Object[0] : args;
            return switch (m.getName() + "/" + a.length) {
                case "getType/0" -> type;
                case "getKey/0" -> key;
                case "getValue/0" -> value;
                case "getMetaKey/0" -> metaKey;
                case "getMetaValue/0" -> metaValue;
                case "getPriority/0" -> priority;
                case "equals/1" -> a[0] != null && Proxy.isProxyClass(a[0].getClass())
                        && equals(Proxy.getInvocationHandler(a[0]));
                case "hashCode/0" -> hashCode();
                case "toString/0" -> value ? key : key + "=false";
                default -> call(p, m, a, "Node");
            };
        }
    }

    interface Calls { Object call(String name, Object[] args) throws Exception; }

    private static <T> T proxy(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(StandInLuckPerms.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            if (m.getDeclaringClass() == Object.class) {
                return switch (m.getName()) {
                    case "equals" -> p == a[0];
                    case "hashCode" -> System.identityHashCode(p);
                    default -> "stand-in " + type.getSimpleName();
                };
            }
            Object r = calls.call(m.getName(), a);
            return r != NO ? r : call(p, m, a, type.getSimpleName());
        }));
    }

    /** Runs a default method as written; any other member is not part of the stand-in. */
    private static Object call(Object p, Method m, Object[] a, String type) throws Throwable {
        if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, a);
        throw new UnsupportedOperationException("LuckPerms stand-in: " + type + "." + m.getName());
    }
}
