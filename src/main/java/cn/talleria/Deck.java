/*
 * Lays out keyed tiles as pixel rectangles for a wide or narrow screen, with or without scrolling,
 * and then answers directional navigation between them. The constructor places the fixed tiles,
 * drops any optional ones listed as hidden, and appends one tile per app. next() reads only the
 * resulting slots map, so the layout must be finished before navigation starts.
 */
package cn.talleria;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

final class Deck {
  /**
   * These values match Android's D-pad key codes, so a key event's code can be passed straight to
   * next().
   */
  static final int UP = 19, DOWN = 20, LEFT = 21, RIGHT = 22;
  static final String[] OPTIONAL = {"home", "video", "music", "memory", "record", "history", "book", "rank"};
  /**
   * The map keeps insertion order, so a tie in next() goes to the tile placed first, since only a
   * strictly lower score replaces the best.
   */
  final LinkedHashMap<String, Slot> slots = new LinkedHashMap<String, Slot>();
  private final Set<String> hidden;
  final int clockY, secondRow;

  static final class Slot {
    final String key; final int x, y, w, h;
    Slot(String key, int x, int y, int w, int h) { this.key = key; this.x = x; this.y = y; this.w = w; this.h = h; }
    int cx() { return x + w / 2; }
    int cy() { return y + h / 2; }
  }

  Deck(boolean wide, boolean scroll, List<String> hiddenTiles, List<String> apps) {
    // Only keys from OPTIONAL can be hidden, so add, swap, hint, apps and every app tile are
    // always placed; next() relies on swap existing as its fallback.
    hidden = new HashSet<String>(hiddenTiles); hidden.retainAll(Arrays.asList(OPTIONAL));
    int rail = wide ? 40 : 288, gap = 20, col = wide ? 400 : 321, r2 = col + gap, big = wide ? 190 : 151, huge = wide ? 210 : 170;
    int left = wide ? 44 : 96, qy = wide ? 54 : 43, qs = wide ? 136 : 111;
    tile("add", left, qy, qs, qs); tile("swap", left + qs + 19, qy, qs, qs); clockY = wide ? (scroll ? 285 : 310) : (scroll ? 108 : 115);
    int hintY = wide ? (scroll ? 455 : 517) : clockY + (scroll ? 167 : 171); tile("hint", wide ? 99 : 701, hintY, wide ? 702 : 518, wide ? 100 : 78);
    int topY = wide ? (scroll ? 600 : 676) : hintY + (scroll ? 112 : 145); tile("home", rail, topY, col, col); tile("video", rail + r2, topY, col, col);
    // In the wide layout the music/apps/memory/record block moves below the first row.
    int block = wide ? rail : rail + 2 * r2, row2 = wide ? topY + r2 : topY, memY = row2 + huge;
    tile("music", block, row2, col, big); tile("apps", block, memY, big, big); tile("memory", block + huge, memY, big, big); tile("record", block + r2, row2, col, col);
    secondRow = row2 + r2; tile("history", rail, secondRow, col, wide ? 242 : 248); tile("book", rail + r2, secondRow, col, wide ? 242 : 248);
    tile("rank", block, secondRow + (wide ? 262 : 0), 2 * col + gap, wide ? 310 : 248);
    // Empty and repeated app names get no tile. For example, the narrow layout's sixth app (n = 5)
    // lands at x = 288 + 1·341 = 629 and y = 1100 + 1·230 = 1330.
    int perRow = wide ? 2 : 4, n = 0; for (String app : apps) if (!app.isEmpty() && !slots.containsKey("app:" + app)) {
      tile("app:" + app, rail + n % perRow * r2, (wide ? secondRow + 592 : 1100) + n / perRow * (wide ? 274 : 230), col, wide ? 254 : 210); n++;
    }
  }

  private void tile(String key, int x, int y, int w, int h) { if (!hidden.contains(key)) slots.put(key, new Slot(key, x, y, w, h)); }

  // Picks the closest tile in the given direction, weighting off-axis distance and lack of overlap.
  String next(String key, int direction) {
    // An unknown key falls back to swap. The top row and the hint tile jump to each other
    // directly, before any scoring.
    Slot from = slots.get(key); if (from == null) return "swap";
    if (direction == DOWN && (key.equals("swap") || key.equals("add"))) return "hint";
    if (direction == UP && key.equals("hint")) return "swap";
    boolean vertical = direction == UP || direction == DOWN; int sign = direction == LEFT || direction == UP ? -1 : 1;
    String best = key; double score = Double.MAX_VALUE;
    for (Slot to : slots.values()) { if (to == from) continue;
      int dx = to.cx() - from.cx(), dy = to.cy() - from.cy(), major = (vertical ? dy : dx) * sign, minor = Math.abs(vertical ? dx : dy);
      // A major value below 1 drops tiles that are level with or behind the start. For left/right
      // a target must overlap the start's row band; for up/down it must lie fully past the start's
      // edge.
      if (major < 1) continue; int room = (vertical ? to.w + from.w : to.h + from.h) / 2;
      if ((!vertical && minor >= room) || (vertical && Math.abs(dy) < (from.h + to.h) * .5f)) continue;
      // For example, moving right with dx 341 and dy 0 scores 341; an offset of 100 within room
      // adds 40, giving 381.
      double s = major + minor * .4 + Math.max(0, minor - room) * .38; if (s < score) { score = s; best = to.key; }
    }
    return best;
  }
}
