package com.evdelin.util2;

import android.support.v4.app.n;

import java.util.ArrayList;
import java.util.List;

public class FragmentUtil {

  public static void popAllBackStack(n manager) {
    if (manager.h()) {
      Logger2.error("FU", "FU[17]");
      return;
    }
    int count = manager.e();
    int toPop = count;
    List<String> names = new ArrayList<>(toPop);
    for (int i = toPop - 1; i >= 0; i--) {
      n.a_2 entry = manager.b(i);
      if (entry == null) {
        continue;
      }
      String name = entry.j();
      if (name == null) {
        continue;
      }
      names.add(name);
    }

    for (String name : names) {
      try {
        // 1: pop inclusive of the named entry
        manager.a(name, 1);
      }
      catch (Exception e) {
        // Log and stop at the first failure.
        Logger2.error("FU", "FU[40]: " + e.toString());
        return;
      }
    }
  }
}
