/*
 * Finds Jetpack Compose layout nodes inside visible host views by fingerprint and collapses them
 * by wrapping the modifier chain of each uniquely matched node. The outer element of the new chain
 * is a proxy whose measure result reports zero for every int-returning method. Layout discovers
 * everything by reflection: how to read and write the chain, how pairs of modifiers are built, and
 * which interface a layout element implements, falling back to a scan of the app's dex files when
 * that interface cannot be loaded by name. apply keeps one Applied record per rule id so the
 * original chain can be put back later, and it is throttled unless called dirty. retain restores
 * records for rules no longer wanted and clears the throttle.
 */
package com.rallavan.jxyn.hook;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.rallavan.jxyn.Rule;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

final class ComposeRules {
  /**
   * Cache of layout element interfaces keyed by modifier type; a miss is stored as null, so
   * containsKey rather than get tells a cached miss from no lookup.
   */
  private static final Map<Class<?>, Class<?>> ELEMENTS = new HashMap<>();

  /**
   * Remembers the node, the chain it held before collapsing, the collapsed chain that was
   * installed and the accessor used, so the change can be checked and undone.
   */
  private record Applied(Object node, Object original, Object collapsed, Layout layout) {
    boolean intact() throws ReflectiveOperationException {
      // Compares by identity, so once Compose installs any other chain object on the node the
      // record no longer counts as intact.
      return layout.current(node) == collapsed;
    }

    void restore() throws ReflectiveOperationException {
      // Writing back only while intact avoids replacing a chain Compose has since set with the
      // stale original.
      if (intact()) layout.set(node, original);
    }
  }

  /**
   * Active collapses keyed by rule id; at most one node per rule.
   */
  private final Map<String, Applied> applied = new HashMap<>();
  /**
   * Uptime in milliseconds before which a non-dirty apply does nothing; zero lets the next call
   * run at once.
   */
  private long nextScan;

  static boolean supported(ComposeSelection.Pick pick) {
    // A pick needs a layout node, a non-empty fingerprint and non-empty bounds before reflection
    // is attempted.
    if (pick.layout() == null || pick.fingerprint().isEmpty() || pick.bounds().isEmpty()) return false;
    try {
      // Layout.of is called only for its checks; any reflective, runtime or linkage failure makes
      // the pick unsupported.
      Layout.of(pick.host(), pick.layout());
      return true;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
      return false;
    }
  }

  /** Returns up to two visible Compose nodes under the root whose fingerprint matches. */
  static List<ComposeSelection.Pick> matches(View root, String fingerprint) {
    var snapshot = ViewIdentity.snapshot(root);
    // An incomplete snapshot yields no matches rather than a partial list.
    if (!snapshot.complete()) return Collections.emptyList();
    return matches(nodes(snapshot.views()), fingerprint);
  }

  private static List<ComposeSelection.Pick> matches(
          List<ComposeSelection.Pick> nodes, String fingerprint) {
    // Two results are enough for callers to tell a unique match from an ambiguous one.
    return nodes.stream()
            .filter(node -> fingerprint.equals(node.fingerprint()))
            .limit(2)
            .toList();
  }

  private static List<ComposeSelection.Pick> nodes(
          List<View> roots) {
    // Only shown Compose hosts contribute nodes, so hidden windows never match.
    return roots.stream()
            .filter(View::isShown)
            .filter(ComposeSelection::isHost)
            .flatMap(host -> ComposeSelection.snapshot(host).stream())
            .toList();
  }

  void retain(Set<String> ids) {
    // Iterates over a copy of the keys because entries are removed from the map inside the loop.
    for (var id : new ArrayList<>(applied.keySet())) {
      if (!ids.contains(id)) restore(applied.remove(id));
    }
    // Resetting the throttle makes the next apply rescan even when it is not dirty.
    nextScan = 0;
  }

  /**
   * Returns true when any node was collapsed or any stale record was removed with a restore call
   * that did not throw.
   */
  boolean apply(List<Rule> rules, List<View> roots, boolean dirty) {
    if (rules.isEmpty()) return false;
    var now = SystemClock.uptimeMillis();
    // Example: a call at uptime 1000 sets nextScan to 1300; a non-dirty call at 1200 returns false
    // at once, while a dirty one still scans.
    if (!dirty && now < nextScan) return false;
    nextScan = now + 300;
    boolean restored = false;
    var nodes = nodes(roots);
    for (var rule : rules) {
      var matches = matches(nodes, rule.fingerprint());
      var current = applied.get(rule.id());
      // Zero or two matches give no target, so an existing collapse for the rule is undone and
      // nothing new is applied.
      var target = matches.size() == 1 ? matches.get(0) : null;
      try {
        // Nothing to do when the rule still targets the same node and the collapsed chain is still
        // installed.
        if (current != null && target != null && current.node() == target.layout() && current.intact())
          continue;
        if (current != null) {
          applied.remove(rule.id());
          // The old record is dropped and restored before the rule may be applied to a different
          // node.
          restored |= restore(current);
        }
        if (target == null || !supported(target)) continue;
        var node = target.layout();
        var layout = Layout.of(target.host(), node);
        // The original chain is captured before collapsing so restore can put it back.
        var original = layout.current(node);
        var collapsed = layout.collapse(original);
        var record = new Applied(node, original, collapsed, layout);
        try {
          layout.set(node, collapsed);
          applied.put(rule.id(), record);
          restored = true;
        } catch (ReflectiveOperationException | RuntimeException error) {
          // Restore only reverts if the collapsed chain is what the node now holds; the failure is
          // then rethrown to the outer handler.
          restore(record);
          throw error;
        }
      } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
        // A failure affects only this rule; the loop goes on with the next one.
        Log.w("JieYin", "Compose \u7ec4\u4ef6\u65e0\u6cd5\u8c03\u6574\u5e03\u5c40", error);
      }
    }
    return restored;
  }

  /**
   * Returns true even when the chain was no longer intact and nothing was written; false only when
   * restoring threw.
   */
  private static boolean restore(Applied value) {
    try {
      value.restore();
      return true;
    } catch (ReflectiveOperationException | RuntimeException error) {
      Log.w("JieYin", "Compose \u7ec4\u4ef6\u65e0\u6cd5\u6062\u590d\u5e03\u5c40", error);
      return false;
    }
  }

  /**
   * Exactly one of get and field is set; combine builds a pair of modifiers with the element as
   * outer, and result is the return type of the measure method.
   */
  private record Layout(
      Method get,
      Field field,
      List<Method> setters,
      Class<?> modifier,
      Class<?> element,
      ConstructorBridge combine,
      Class<?> result) {
    static Layout of(View context, Object node) throws ReflectiveOperationException {
      var nodeType = node.getClass();
      Method get;
      try {
        // The getter path also requires a public setModifier taking the getter's return type.
        get = nodeType.getMethod("getModifier");
      } catch (NoSuchMethodException ignored) {
        get = null;
      }
      final Field field;
      final List<Method> setters;
      final Class<?> modifier;
      if (get != null) {
        field = null;
        modifier = get.getReturnType();
        setters = List.of(nodeType.getMethod("setModifier", modifier));
      } else {
        // Fallback: instance fields whose type looks like a modifier chain; of these, only the one
        // holding a non-null value on this node is used, and zero or several throw.
        var fields =
            Arrays.stream(nodeType.getDeclaredFields())
                .filter(item -> !Modifier.isStatic(item.getModifiers()))
                .filter(item -> isModifier(item.getType()))
                .toList();
        var values = new ArrayList<Field>();
        for (var item : fields) {
          item.setAccessible(true);
          if (item.get(node) != null) values.add(item);
        }
        if (values.size() != 1) throw new NoSuchFieldException("Compose modifier chain");
        field = values.get(0);
        modifier = field.getType();
        // Candidate setters are public void instance methods taking exactly the modifier type; one
        // or two are accepted and set tries them in order.
        setters =
            Arrays.stream(nodeType.getMethods())
                .filter(item -> !Modifier.isStatic(item.getModifiers()))
                .filter(item -> item.getReturnType() == void.class)
                .filter(item -> Arrays.equals(item.getParameterTypes(), new Class<?>[] {modifier}))
                .toList();
        if (setters.isEmpty() || setters.size() > 2)
          throw new NoSuchMethodException("Compose setModifier");
      }
      var seed =
          (get == null ? field.get(node) : get.invoke(node));
      // The first public method on the modifier type that takes one modifier and returns the
      // modifier type serves as the join used on the seed.
      var combine =
          Arrays.stream(modifier.getMethods())
              .filter(item -> item.getReturnType() == modifier)
              .filter(
                  item ->
                      Arrays.equals(item.getParameterTypes(), new Class<?>[] {modifier}))
              .findFirst()
              .orElseThrow(NoSuchMethodException::new);
      Class<?> element;
      try {
        // The class is looked up without initializing it, using the node's class loader.
        element =
            Class.forName(
                "androidx.compose.ui.layout.LayoutModifier",
                false,
                nodeType.getClassLoader());
      } catch (ClassNotFoundException unused) {
        element = layoutElement(context, modifier);
      }
      // The element must be a modifier subtype with a measure method, whose return type later
      // shapes the proxy measure result.
      if (element == null || !modifier.isAssignableFrom(element))
        throw new NoSuchMethodException("Compose layout modifier");
      var measure = measureMethod(element);
      if (measure == null) throw new NoSuchMethodException("Compose layout modifier measure");
      // Combining the seed with itself reveals the pair class. Its (outer, inner) constructor then
      // builds chains directly. The empty chain combines to itself, so the pair class is then
      // Compose's own, loaded by name.
      var joined = combine.invoke(seed, seed);
      var pair =
          (joined == seed
                  ? Class.forName("androidx.compose.ui.CombinedModifier", false, modifier.getClassLoader())
                  : joined.getClass())
              .getDeclaredConstructor(modifier, modifier);
      // The pair constructor may be non-public, so access is forced.
      pair.setAccessible(true);
      return new Layout(
          get,
          field,
          setters,
          modifier,
          element,
          (outer, inner) -> pair.newInstance(outer, inner),
          measure.getReturnType());
    }

    Object current(Object node) throws ReflectiveOperationException {
      // Reads through the getter when one was found, otherwise through the field.
      return get == null ? field.get(node) : get.invoke(node);
    }

    void set(Object node, Object value) throws ReflectiveOperationException {
      for (var setter : setters) {
        setter.invoke(node, value);
        // Stops at the first setter after which the node holds exactly this value; if no setter
        // takes effect, the state exception follows.
        if (current(node) == value) return;
      }
      throw new IllegalStateException("Compose did not update modifier chain");
    }

    Object collapse(Object seed) throws ReflectiveOperationException {
      var measureResult =
          Proxy.newProxyInstance(
              result.getClassLoader(),
              new Class<?>[] {result},
              (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                if (method.getReturnType() == int.class) return 0;
                if (Map.class.isAssignableFrom(method.getReturnType()))
                  return Collections.emptyMap();
                return null;
              });
      var proxy =
          Proxy.newProxyInstance(
              element.getClassLoader(),
              new Class<?>[] {element},
              (self, method, args) -> {
                if (method.getDeclaringClass() == Object.class)
                  return objectMethod(self, method, args);
                // The measure call returns the shared zero result; other int-returning methods
                // also answer zero.
                if (method.getReturnType() == result) return measureResult;
                if (method.getReturnType() == int.class) return 0;
                // Joining another modifier pairs this proxy as outer with the argument as inner.
                if (method.getReturnType() == modifier) return combine.make(self, args[0]);
                // Boolean methods evaluate the supplied predicate on this element alone.
                if (method.getReturnType() == boolean.class) return call(args[0], self);
                if (method.getReturnType() == Object.class
                    && args != null
                    && args.length == 2) {
                  // If the first parameter type is an interface the operation is args[0] and the
                  // accumulator args[1]; otherwise the reverse. Example: parameters (Object,
                  // Function) give receiver 1.
                  var receiver =
                      method.getParameterTypes()[0].isInterface() ? 0 : 1;
                  // foldOut hands the operation this element first and the accumulator second.
                  return "foldOut".equals(method.getName())
                      ? call(args[receiver], self, args[1 - receiver])
                      : call(args[receiver], args[1 - receiver], self);
                }
                // Any other element method is refused so unexpected calls surface as errors.
                throw new UnsupportedOperationException(method.getName());
              });
      // The proxy is placed outside the original chain, so it is reached first.
      return combine.make(proxy, seed);
    }
  }

  /**
   * Invokes a function object: the first abstract method with a matching parameter count on an
   * interface its class implements directly, else a public method named invoke with that count.
   */
  private static Object call(Object target, Object... args) throws ReflectiveOperationException {
    for (var iface : target.getClass().getInterfaces()) {
      for (var method : iface.getMethods()) {
        if (Modifier.isAbstract(method.getModifiers())
            && method.getParameterCount() == args.length)
          return method.invoke(target, args);
      }
    }
    var generic =
        Arrays.stream(target.getClass().getMethods())
            .filter(item -> item.getName().equals("invoke"))
            .filter(item -> item.getParameterCount() == args.length)
            .findFirst()
            .orElseThrow(NoSuchMethodException::new);
    // Access is forced because the implementing class itself may not be public.
    generic.setAccessible(true);
    return generic.invoke(target, args);
  }

  private static Object objectMethod(Object proxy, Method method, Object[] args) {
    // Gives proxies identity semantics so each equals only itself.
    return switch (method.getName()) {
      case "equals" -> proxy == args[0];
      case "hashCode" -> System.identityHashCode(proxy);
      case "toString" -> "ViewTrim Compose layout";
      default -> throw new UnsupportedOperationException(method.getName());
    };
  }

  private static boolean isModifier(Class<?> type) {
    // A modifier type is taken to be an interface with a method that takes one value of that type
    // and returns that type.
    return type.isInterface()
        && Arrays.stream(type.getMethods())
            .anyMatch(
                method ->
                    method.getReturnType() == type
                        && Arrays.equals(
                            method.getParameterTypes(), new Class<?>[] {type}));
  }

  private static Method measureMethod(Class<?> element) {
    // Picks the first method with three parameters, a long last, a non-List second, and an
    // interface return type that has a no-argument Map-returning method; null if none.
    return Arrays.stream(element.getMethods())
        .filter(
            method -> {
              var parameters = method.getParameterTypes();
              return parameters.length == 3
                  && parameters[2] == long.class
                  && parameters[1] != List.class
                  && method.getReturnType().isInterface()
                  && Arrays.stream(method.getReturnType().getMethods())
                      .anyMatch(
                          nested ->
                              nested.getParameterCount() == 0
                                  && Map.class.isAssignableFrom(nested.getReturnType()));
            })
        .findFirst()
        .orElse(null);
  }

  /** Looks up the layout modifier interface in the app's dex files; results, misses too, are cached. */
  private static Class<?> layoutElement(View context, Class<?> modifier)
      throws ReflectiveOperationException {
    // Returns cached hits and cached misses alike without rescanning.
    if (ELEMENTS.containsKey(modifier)) return ELEMENTS.get(modifier);
    var application = context.getContext().getApplicationInfo();
    var paths = new ArrayList<String>();
    // Scans the base APK and then any split APKs.
    paths.add(application.sourceDir);
    if (application.splitSourceDirs != null)
      paths.addAll(Arrays.asList(application.splitSourceDirs));
    // JVM-style descriptor used to find the type in dex tables; for a.b.C it is La/b/C;.
    var expected = "L" + modifier.getName().replace('.', '/') + ";";
    for (var path : paths) {
      try (var zip = new ZipFile(path)) {
        for (var entry :
            zip.stream()
                .filter(item -> item.getName().matches("classes[0-9]*\\.dex"))
                .toList()) {
          // Entries of unknown size or over 32 MiB are skipped because each is read fully into
          // memory.
          if (entry.getSize() <= 0 || entry.getSize() > 32 * 1024 * 1024) continue;
          try (var stream = zip.getInputStream(entry)) {
            var found = findElement(ByteBuffer.wrap(stream.readAllBytes())
                .order(ByteOrder.LITTLE_ENDIAN), expected, modifier);
            if (found != null) {
              ELEMENTS.put(modifier, found);
              return found;
            }
          }
        }
      } catch (IOException | RuntimeException ignored) {
      }
    }
    // The miss is cached so later calls do not repeat the scan.
    ELEMENTS.put(modifier, null);
    return null;
  }

  /**
   * Walks the class definitions of a dex image for interfaces that extend the modifier type,
   * directly or transitively, and returns the first loadable one that has a measure method.
   */
  private static Class<?> findElement(
      ByteBuffer image, String descriptor, Class<?> modifier) {
    // The image is rejected unless both header words hold the fixed expected values.
    if (image.getInt(0) != 0x0a786564
        || image.getInt(0x28) != 0x12345678) return null;
    var types = image.getInt(0x40);
    int defs = image.getInt(0x60), offset = image.getInt(0x64);
    var subtypes = new HashSet<Integer>();
    // subtypes holds type indices known to derive from the modifier type and grows with each pass.
    for (int i = 0; i < types; i++) {
      if (descriptor.equals(descriptor(image, i))) {
        subtypes.add(i);
        break;
      }
    }
    if (subtypes.isEmpty()) return null;
    // Repeats passes until one adds nothing, so subtypes of subtypes are found; each type is added
    // at most once, which bounds the loop.
    for (;;) {
      boolean grew = false;
      for (int i = 0; i < defs; i++) {
        // Class definitions are 32 bytes apart; only entries with bit 0x200 set in the flags word
        // at offset 4 are considered.
        int item = offset + i * 32;
        if ((image.getInt(item + 4) & 0x200) == 0) continue;
        int type = image.getInt(item), data = image.getInt(item + 12);
        if (data == 0 || subtypes.contains(type)) continue;
        // The list at data holds an int count followed by unsigned 16-bit type indices.
        int methods = image.getInt(data);
        for (int m = 0, cursor = 4; m < methods; m++, cursor += 2) {
          if (!subtypes.contains(Short.toUnsignedInt(image.getShort(data + cursor)))) continue;
          subtypes.add(type);
          var candidate = descriptor(image, type);
          try {
            var match =
                Class.forName(
                    candidate.substring(1, candidate.length() - 1).replace('/', '.'),
                    false,
                    modifier.getClassLoader());
            // A loadable subtype is returned only if it also has a measure method; otherwise the
            // scan continues.
            if (modifier.isAssignableFrom(match) && measureMethod(match) != null) return match;
          } catch (ClassNotFoundException | LinkageError ignored) {
          }
          grew = true;
          break;
        }
      }
      if (!grew) return null;
    }
  }

  /** Reads the descriptor string of a type id, skipping the ULEB128 length prefix. */
  private static String descriptor(ByteBuffer image, int type) {
    // Two lookups: the type table gives a string index, and the string table gives the offset of
    // that string's data.
    int id = image.getInt(image.getInt(0x44) + type * 4),
        cursor = image.getInt(image.getInt(0x3c) + id * 4);
    // Skips the ULEB128 length bytes, whose high bit marks that another byte follows.
    while ((image.get(cursor++) & 0x80) != 0) {}
    int end = cursor;
    while (image.get(end) != 0) end++;
    // array() is usable because the buffer wraps a byte array; the text runs up to the terminating
    // zero byte.
    return new String(image.array(), cursor, end - cursor, StandardCharsets.UTF_8);
  }

  @FunctionalInterface
  private interface ConstructorBridge {
    /**
     * Returns a pair with element as the outer modifier and next as the inner one.
     */
    Object make(Object element, Object next) throws ReflectiveOperationException;
  }
}
