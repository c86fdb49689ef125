// Import only: the interface is hand-written Java (src/main/java/.../plugin/IRevivalPluginManager.java)
package se.selmerex.revival.plugin;

interface IRevivalPluginManager {
    List getPlugins();
    boolean isReadonly();
}
