package com.galrera.common;

/**
 * The type NativePlugin.setListener takes. Nothing calls one, so it has no members.
 */
public interface NativeMessageListener {
}
