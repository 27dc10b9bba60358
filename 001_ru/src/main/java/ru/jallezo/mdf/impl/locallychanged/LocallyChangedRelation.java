package ru.jallezo.mdf.impl.locallychanged;

public class LocallyChangedRelation {
}
