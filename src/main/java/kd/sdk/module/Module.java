package kd.sdk.module;

/**
 * A module of the SDK; its class carries an SdkModule annotation.
 */
public interface Module {
}
