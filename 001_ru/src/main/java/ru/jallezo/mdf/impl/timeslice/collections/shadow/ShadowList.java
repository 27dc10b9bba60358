package ru.jallezo.mdf.impl.timeslice.collections.shadow;

public class ShadowList<T> {
}
