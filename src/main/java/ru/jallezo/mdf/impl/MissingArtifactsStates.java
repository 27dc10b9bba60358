package ru.jallezo.mdf.impl;

import java.util.EnumSet;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObjectWrapper;
import vellavex.mdf.modification.ModifiableState;

/**
 * The modifiable states each artifact lacks for the changes made while check-in states and locks
 * were ignored.
 */
public interface MissingArtifactsStates extends Map<MDFObjectWrapper, EnumSet<ModifiableState>> {
}
