// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: one admin's app list.
package android.app.enterprise;

import java.util.List;

public class AppControlInfo {
    public String adminPackageName;
    public List<String> entries;
}
