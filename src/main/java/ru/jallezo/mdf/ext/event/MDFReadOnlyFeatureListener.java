package ru.jallezo.mdf.ext.event;

/**
 * Ein Listener, der das Modell nicht aendert; er wird im Nur-Lese-Modus benachrichtigt.
 */
public interface MDFReadOnlyFeatureListener extends MDFFeatureListener {
}
