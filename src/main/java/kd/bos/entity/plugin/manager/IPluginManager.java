package kd.bos.entity.plugin.manager;

/**
 * Manager of an operation's plugins.
 */
public interface IPluginManager {
}
