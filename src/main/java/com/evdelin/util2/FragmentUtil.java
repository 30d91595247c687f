/*
 * Empties a fragment back stack by popping each named entry, newest first. It does nothing once
 * the manager's state has been saved.
 */
package com.evdelin.util2;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class FragmentUtil {

  public static void popAllBackStack(FragmentManager manager) {
    // Popping after state is saved makes FragmentManager throw, so the method logs and leaves the
    // stack untouched.
    if (manager.isStateSaved()) {
      Logger2.error("FU", "FU[17]");
      return;
    }
    int count = manager.getBackStackEntryCount();
    int toPop = count;
    List<String> names = new ArrayList<>(toPop);
    // Walks from the top entry down, so names are collected newest first. Unnamed entries are
    // skipped, and they go only when a named entry below them is popped inclusively.
    for (int i = toPop - 1; i >= 0; i--) {
      FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(i);
      if (entry == null) {
        continue;
      }
      String name = entry.getName();
      if (name == null) {
        continue;
      }
      names.add(name);
    }

    for (String name : names) {
      try {
        // 1: pop inclusive of the named entry
        manager.popBackStack(name, 1);
      }
      catch (Exception e) {
        // Log and stop at the first failure.
        Logger2.error("FU", "FU[40]: " + e.toString());
        return;
      }
    }
  }
}
